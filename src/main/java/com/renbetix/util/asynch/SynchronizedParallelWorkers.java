package com.renbetix.util.asynch;

import java.util.Date;

/**
 * This is a dynamic class that will enable a user to manage multiple workers at the
 * same time, blocking the main thread. This class will be used in most cases like
 * maintaining an async pool. You start the workers and wait till completion and 
 * restart the pool.
 * 
 *
 */

public class SynchronizedParallelWorkers {
	
	/**
	 * Set only after every thread has been started.
	 */
	private Thread[] threadTeam = null;
	
	/**
	 * Private, so instances come only from start().
	 */
	private SynchronizedParallelWorkers(){
		
	}
	
	/**
	 * Threads passed will be started and then blocked. Thread objects
	 * passed will be synchronized against. Use this call in situations 
	 * where you have already spawned a list of threads that need to run
	 * in parallel, when completed.
	 * 
	 * @param threads should not be null or nil length.
	 * @return
	 * @throws InterruptedException When any of the threads are interrupted.
	 */
	public Thread[] syncThreads(Thread... threads) throws InterruptedException{
		// Every thread starts before any join, so they run in parallel. A null array or element
		// throws NullPointerException, and an already started thread throws
		// IllegalThreadStateException.
		for(Thread t : threads){
			t.start();
		}
		threadTeam = threads;
		// Joins in array order, so the call returns only after the slowest thread has ended.
		for(Thread t : threads){
			t.join();
		}
		return threads;
	}
	/**
	 * This synch call will manage the creation of threads and the execution
	 * of the runnables. Since the workers maintain the state of the threads
	 * created, they can be inspected later on. In short -
	 * 
	 * SynchronizedParallelWorkers workers = SynchronizedParallelWorkers.start(Runnable t, ...)
	 * Thread[] team = workers.getThreadTeam();
	 * 
	 * 
	 * @param runs list of runnables.
	 * @throws InterruptedException If any of the threads are interrupted.
	 */
	public Thread[] syncThreads(Runnable... runs) throws InterruptedException{
		Thread[] threads = new Thread[runs.length];
		int ti = 0;
		for(final Runnable r : runs){
			// Wraps each runnable to log its wall-clock time. dif/1000 is whole seconds, e.g. 2500
			// ms prints 2.
			Thread t = new Thread(){
				@Override
				public void run() {

					long start = new Date().getTime();
					// If r throws, the thread ends before the FINISHED line is printed.
					r.run();
					long dif = (new Date().getTime() - start) ;
					
					System.out.println("FINISHED " + Thread.currentThread().getName() + ":" + dif/1000);
				}
			};
			// Started inside the loop, so earlier workers run while later ones are still being
			// created.
			t.start();
			threads[ti++] = t;
		}
		threadTeam = threads;
		for(Thread t : threads){
			t.join();
		}
		return threads;
	}
	
	/**
	 * Will return a array of the threads that are running.
	 * 
	 * @return Array of the threads that are currently running.
	 */
	public Thread[] getThreadTeam(){
		return threadTeam;
	}
	
	/**
	 * Will return the instance of a class that holds the threads and all the 
	 * executors. Will use the same logic as syncThreads.
	 * The dot habit is best suited here then anywhere else.
	 * 
	 * SynchWP exec = SynchronizedParallelWorkers.start(Runnables)
	 * 
	 * @param runs runs to create threads for.
	 * @return
	 */
	public static SynchronizedParallelWorkers start(Runnable... runs) throws InterruptedException{
		// Blocks until every runnable has finished, so getThreadTeam then returns threads that
		// have already ended.
		SynchronizedParallelWorkers swp = new SynchronizedParallelWorkers();
		if(swp != null){
			swp.syncThreads(runs);
		}
		return swp;
	}
	
}
