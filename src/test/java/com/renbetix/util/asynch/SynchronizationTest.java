/*
 * Tests the token manager and the parallel workers. A token is expected to give back its target
 * only once the target reports done, and only once per token. The workers' start is expected to
 * run every Runnable at the same time and return only after all threads end.
 */
package com.renbetix.util.asynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SynchronizationTest {

	/**
	 * A minimal token target whose completion the test flips by hand; volatile so a write from the
	 * test thread is seen by any reader.
	 */
	static class Target implements SynchronizationPointManager.SynchronizationTokenTarget {
		volatile boolean done;
		public String getValue() { return "value"; }
		public boolean isDone() { return done; }
		public String getReturnMessage() { return null; }
		public boolean isException() { return false; }
	}

	@Test
	public void tokenGivesItsTargetOnceAndOnlyWhenDone() {
		SynchronizationPointManager manager = SynchronizationPointManager.getManager();
		Target target = new Target();
		String token = manager.issueSynchToken(target);
		assertNull(manager.synchronizeTarget(token));
		target.done = true;
		assertSame(target, manager.synchronizeTarget(token));
		assertNull(manager.synchronizeTarget(token));
		assertNull(manager.synchronizeTarget("unknown"));
	}

	@Test
	public void workersRunInParallelAndAreJoined() throws Exception {
		AtomicInteger running = new AtomicInteger();
		AtomicInteger peak = new AtomicInteger();
		Runnable work = () -> {
			peak.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			running.decrementAndGet();
		};
		// start must return only after joining: three overlapping 300 ms sleeps push the peak to
		// 3, and the running count is back at 0.
		SynchronizedParallelWorkers workers = SynchronizedParallelWorkers.start(work, work, work);
		assertEquals(3, peak.get());
		assertEquals(0, running.get());
		for (Thread t : workers.getThreadTeam()) {
			assertEquals(Thread.State.TERMINATED, t.getState());
		}
	}
}
