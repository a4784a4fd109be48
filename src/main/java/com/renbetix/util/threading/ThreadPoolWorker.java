package com.renbetix.util.threading;

/**
 * <p>
 * A worker of a thread pool. Its daemon thread starts at construction, puts
 * the worker into the pool's idle FIFO and runs each Runnable handed to
 * <code>process</code>; a task that fails does not end the worker.
 * </p>
 */
public class ThreadPoolWorker
{
    private final ObjectFIFO idleWorkers;
    private final ObjectFIFO handoff = new ObjectFIFO(1);
    private final MonitoredThread internalThread;
    private volatile boolean stopRequested = false;

    public ThreadPoolWorker(ObjectFIFO idleWorkers)
    {
        this(null, idleWorkers);
    }

    public ThreadPoolWorker(ThreadGroup threadGroup, ObjectFIFO idleWorkers)
    {
        this.idleWorkers = idleWorkers;
        internalThread = new MonitoredThread(threadGroup, this::runWork, "ThreadPoolWorker");
        internalThread.setDaemon(true);
        internalThread.start();
    }

    /**
     * Hands the target to this worker's thread.
     */
    public void process(Runnable target) throws InterruptedException
    {
        handoff.add(target);
    }

    private void runWork()
    {
        try
        {
            while (!stopRequested)
            {
                internalThread.setThreadLogicPoint("Idle");
                idleWorkers.add(this);
                Runnable target = (Runnable)handoff.remove();
                internalThread.setThreadLogicPoint("Running");
                try
                {
                    target.run();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // a task's interrupt must not end the worker
                    Thread.interrupted();
                }
            }
        }
        catch (InterruptedException x)
        {
            // stop requested while waiting
        }
    }

    public void stopRequest()
    {
        stopRequested = true;
        internalThread.interrupt();
    }

    public boolean isAlive()
    {
        return internalThread.isAlive();
    }
}
