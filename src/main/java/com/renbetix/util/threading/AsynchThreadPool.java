package com.renbetix.util.threading;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * AsynchThreadPool is a thread pool that completes asynchronous
 * distributed tasks and should not be waited on for results. Each task that
 * is added to the pool is keyed by its hashcode. This hashcode-based key
 * is used as a GUID that must be used to retrieve the results from the thread
 * pool.
 * </p>
 * <p>
 * Results stored in hashcode GUID at this time
 * 	<ul>
 * 	<li>Runnable execute()</li>
 * 	</ul>
 * </p>
 * 
 * @see Runnable
 * @see ObjectFIFO
 * @see ThreadPoolWorker
 */
public class AsynchThreadPool
{
    // ***************************
    // private member variables
    // ***************************

    private ObjectFIFO idleWorkers;
    private ThreadPoolWorker[] workerList;
    private Map m_hmReturnObjects = Collections.synchronizedMap(new HashMap());
    private ThreadGroup threadGroup = null;
    private static AsynchThreadPool thisInstance = null;


	/**
	 * <p>
	 * Retrieves the static instance of the pool (Singleton pattern).
	 * If the AsynchThreadPool exists already it will return immediately.
	 * </p>
	 * @return Static AsynchThreadPool instance.
	 */
    public static synchronized AsynchThreadPool getInstance()
    {
        // The pool is built once, on the first call, with 25 workers in a group named
        // HTTPAsyncProcessPool under the managed thread group. Later calls return that same pool.
        if (thisInstance == null)
        {
            int cPoolFactor = 25;
            String strName = "HTTPAsyncProcessPool";
            System.out.println("AsynchThreadPool::getInstance:size:" + cPoolFactor);
            System.out.println("AsynchThreadPool::getInstance:name:" + strName);            
	        thisInstance = new AsynchThreadPool(new ThreadGroup(
	                        ThreadManagement.manager().getManagedThreadGroup(),
	                        strName), 
	                                            cPoolFactor);
        }
        return thisInstance;
    }
    // END getInstance
    

	/**
	 * <p>
	 * Constructor creates the pool objects and starts the threads.
	 * </p>
	 * 
	 * @param numberOfThreads number of worker threads in this pool
	 */
    private AsynchThreadPool(ThreadGroup tg, int numberOfThreads)
    {
        // Make sure that it's at least one
        this.threadGroup = tg;
        // A zero or negative count still yields one worker, so 0 becomes 1.
        numberOfThreads = Math.max(1, numberOfThreads);
        this.idleWorkers = new ObjectFIFO(numberOfThreads);
        this.workerList = new ThreadPoolWorker[numberOfThreads];

        for (int i = 0; i < workerList.length; i++)
        {
	        if (this.threadGroup != null)	    
	            workerList[i] =
	                new ThreadPoolWorker(this.threadGroup, this.idleWorkers);
	        else
	            workerList[i] =
	                new ThreadPoolWorker(this.idleWorkers);
        }
    }
    // END AsynchThreadPool

    
	/**
	 * <p>
	 * Allocates a thread from the pool and executes the target object.
	 * Blocks until a worker is idle.
	 * </p>
	 * 
	 * @param target runnable object that should be executed
	 * @return GUID under which the target is stored, or null if no worker was obtained
	 * @throws InterruptedException if interrupted while waiting for an idle worker
	 */
    public String execute(Runnable target) throws InterruptedException
    {
    	String strGUID = null;
        // This will block if no worker is available
        ThreadPoolWorker worker = (ThreadPoolWorker)idleWorkers.remove();

        // If no worker comes back, nothing is stored and null is returned.
        if (worker != null)
        {
        	// The key is "@ASP:" plus the target's hash code, so a hash of 42 gives "@ASP:42".
        	// Targets with equal hash codes share a key, and the later put replaces the earlier
        	// entry.
        	strGUID = "@ASP:" + target.hashCode();
        	// The target is stored before it is handed to the worker, so it can be looked up as
        	// soon as execute returns.
        	m_hmReturnObjects.put(strGUID, target);
            worker.process(target);
            
        }
        return strGUID;
        
    }
    // END execute

    
	/**
	 * <p>
	 * Requests worker threads to stop processing and exit, frees up resources.
	 * This will not stop worker threads that are currently working on a task.
	 * </p>
	 * @see ThreadPoolWorker#stopRequest()
	 */
    public void stopRequestIdleWorkers()
    {
        try
        {
            Object[] idle = idleWorkers.removeAll();
            for (int i = 0; i < idle.length; i++)
            {
                ((ThreadPoolWorker)idle[i]).stopRequest();
            }

        } catch (InterruptedException x)
        {
            Thread.currentThread().interrupt(); // re-assert
        }
    }
    // END stopRequestIdleWorkers


	/**
	 * <p>
	 * Requests all worker threads to stop processing, even if
	 * some are working on a task, and exit, frees up resources.
	 * </p>
	 * @see ThreadPoolWorker#stopRequest()
	 */
    public void stopRequestAllWorkers()
    {
        // Idle workers are stopped first. The 250 ms pause gives them time to exit, so the loop
        // below only signals workers that are still alive.
        stopRequestIdleWorkers();
        try {
            // An interrupt during the pause is re-asserted, and the loop still runs.
            Thread.sleep(250);
        } catch (InterruptedException ix){
            Thread.currentThread().interrupt(); // re-assert
        }

        // Make sure they're all dead
        for (int i = 0; i < workerList.length; i++)
        {
            if (workerList[i].isAlive())
            {
                workerList[i].stopRequest();
            }
        }
    }    

    /**
     * Counts the workers whose threads are alive. Any exception during the scan gives 0.
     */
    public int getLiveWorkerCount()
    {
        int cWorkers = 0;
        try
        {
            for (int i = 0; i < workerList.length; i++)
            {
                if (workerList[i].isAlive())
                {
                    cWorkers++;
                }
            } 
        }
        catch (Exception e)
        {
            cWorkers = 0;
        }
        return cWorkers;        
    }


    /**
     * This removes the entry, so a second call with the same GUID returns null. checkReturnObject
     * looks without removing.
     */
    public Object getReturnObject(String strGUID)
    {
        Object retObj = null; 
        try 
        {
            if (m_hmReturnObjects != null)
                retObj = m_hmReturnObjects.remove(strGUID);
        }
        catch (Exception e)
        {
            retObj = null;
        }
        return retObj;        
    }
    // END getReturnObject
    
    
    public Object checkReturnObject(String strGUID)
    {
        // This reads without removing. It returns null for an unknown or already retrieved GUID.
        Object retObj = null; 
        try 
        {
            if (m_hmReturnObjects != null)
                retObj = m_hmReturnObjects.get(strGUID);
        }
        catch (Exception e)
        {
            retObj = null;
        }
        return retObj;        
    }
    // END checkReturnObject
    
    
} // END AsynchThreadPool
