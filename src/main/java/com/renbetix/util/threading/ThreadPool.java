package com.renbetix.util.threading;

/**
 * <p>
 * ThreadPool runs each Runnable handed to <code>execute</code> on one of a
 * fixed number of worker threads.
 * </p>
 *
 * @see ObjectFIFO
 * @see ThreadPoolWorker
 */
public class ThreadPool
{
    private ObjectFIFO idleWorkers;
    private ThreadPoolWorker[] workerList;

    public ThreadPool(ThreadGroup threadGroup, int numberOfThreads)
    {
        numberOfThreads = Math.max(1, numberOfThreads);
        idleWorkers = new ObjectFIFO(numberOfThreads);
        workerList = new ThreadPoolWorker[numberOfThreads];
        for (int i = 0; i < workerList.length; i++)
        {
            workerList[i] = new ThreadPoolWorker(threadGroup, idleWorkers);
        }
    }

    /**
     * Blocks until a worker is idle, then hands it the target.
     */
    public void execute(Runnable target) throws InterruptedException
    {
        ThreadPoolWorker worker = (ThreadPoolWorker)idleWorkers.remove();
        worker.process(target);
    }

    public void stopRequestIdleWorkers()
    {
        try
        {
            Object[] idle = idleWorkers.removeAll();
            for (int i = 0; i < idle.length; i++)
            {
                ((ThreadPoolWorker)idle[i]).stopRequest();
            }
        }
        catch (InterruptedException x)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the idle workers, then every worker still alive, even one busy with a task.
     */
    public void stopRequestAllWorkers()
    {
        stopRequestIdleWorkers();
        try
        {
            Thread.sleep(250);
        }
        catch (InterruptedException ix) {}

        for (int i = 0; i < workerList.length; i++)
        {
            if (workerList[i].isAlive())
            {
                workerList[i].stopRequest();
            }
        }
    }
}
