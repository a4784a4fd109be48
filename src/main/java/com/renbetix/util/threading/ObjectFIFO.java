package com.renbetix.util.threading;

/**
 * <p>
 * ObjectFIFO is a bounded first-in first-out queue shared between threads.
 * <code>add</code> blocks while the queue is full and <code>remove</code>
 * blocks while it is empty.
 * </p>
 */
public class ObjectFIFO
{
    private final Object[] queue;
    private int head = 0;
    private int size = 0;

    public ObjectFIFO(int capacity)
    {
        queue = new Object[Math.max(1, capacity)];
    }

    public synchronized void add(Object obj) throws InterruptedException
    {
        while (size == queue.length)
        {
            wait();
        }
        queue[(head + size) % queue.length] = obj;
        size++;
        notifyAll();
    }

    public synchronized Object remove() throws InterruptedException
    {
        while (size == 0)
        {
            wait();
        }
        Object obj = queue[head];
        queue[head] = null;
        head = (head + 1) % queue.length;
        size--;
        notifyAll();
        return obj;
    }

    /**
     * Takes every queued object at once, oldest first; an empty queue gives an empty array.
     */
    public synchronized Object[] removeAll() throws InterruptedException
    {
        Object[] all = new Object[size];
        for (int i = 0; i < all.length; i++)
        {
            all[i] = remove();
        }
        return all;
    }
}
