/*
 * Tests the singleton AsynchThreadPool, which runs a task on a ThreadPoolWorker and holds it under
 * the returned guid, and a ThreadPool with fewer workers than tasks.
 */
package com.renbetix.util.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	@Test
	public void asynchPoolRunsTaskAndGivesItBackOnce() throws Exception {
		AsynchThreadPool pool = AsynchThreadPool.getInstance();
		CountDownLatch ran = new CountDownLatch(1);
		// A one-element array carries the thread name out of the lambda.
		String[] thread = new String[1];
		Runnable task = () -> {
			thread[0] = Thread.currentThread().getName();
			ran.countDown();
		};
		String guid = pool.execute(task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals("ThreadPoolWorker", thread[0]);
		// checkReturnObject leaves the task in place, while getReturnObject removes it, so a
		// second get gives null.
		assertSame(task, pool.checkReturnObject(guid));
		assertSame(task, pool.getReturnObject(guid));
		assertNull(pool.getReturnObject(guid));
	}

	@Test
	public void poolRunsMoreTasksThanWorkersAndSurvivesFailures() throws Exception {
		ThreadPool pool = new ThreadPool(new ThreadGroup("test"), 2);
		CountDownLatch done = new CountDownLatch(5);
		// The failing task must not stop the two workers from running the five tasks after it.
		pool.execute(() -> { throw new IllegalStateException("task failure"); });
		for (int i = 0; i < 5; i++) {
			pool.execute(done::countDown);
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		pool.stopRequestAllWorkers();
	}

	@Test
	public void stopRequestEndsWorkers() throws Exception {
		ObjectFIFO idle = new ObjectFIFO(1);
		ThreadPoolWorker worker = new ThreadPoolWorker(idle);
		// A new worker puts itself into the idle queue.
		assertSame(worker, idle.remove());
		worker.stopRequest();
		// Waits up to 50 times 20 ms, one second in all, for the thread to end.
		for (int i = 0; i < 50 && worker.isAlive(); i++) {
			Thread.sleep(20);
		}
		assertTrue(!worker.isAlive());
	}
}
