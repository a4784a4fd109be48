package com.renbetix.util.threading;

/**
 * <p>
 * ThreadManagement is a singleton class to hold information, and access to static
 * objects, regarding the management of Threads within a single JVM.
 * </p>
 */
public class ThreadManagement
{
    /**
     * Created once when the class loads, as a child of the loading thread's group. Every caller
     * gets this same group.
     */
    private static ThreadGroup g_tgManagedThreads = 
    	new ThreadGroup("ManagedThreads");

    private static ThreadManagement manager = null;

    /**
     * Creates a new ThreadManagement object.
     */
    private ThreadManagement() {}


	
	/**
	 * <p>
	 * Returns the ThreadGroup that should be used to create threads
	 * that should be used in any management algorithms.
	 * </p>
	 * @return ThreadManagement g_tgManagedThreads
	 */
   public ThreadGroup getManagedThreadGroup() {return g_tgManagedThreads;}


    /**
     * Returns an instance of ThreadManagement.
     */
    public static synchronized ThreadManagement manager()
    {
        // Created lazily under the class lock, so every call returns the one instance.
        if (manager == null) manager = new ThreadManagement();
        return manager;
    } // END manager
	
   

}
