/*
 * Tests ResourceMonitor, which calls named handlers on its own thread at an interval and gives
 * them a context, and SystemResourceMonitor, which prints a heap line. The checks cover the event
 * order init, interval and uninit; errors sent to errorEvent; keys starting with _ that stay
 * readable through getResourceValue; a handler added during a round; and refusal of an interval
 * below one.
 */
package com.renbetix.util.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ResourceMonitorTest {

	@Test
	public void handlersGetTheirEventsAndShareContext() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		CountDownLatch failed = new CountDownLatch(1);
		BaseResourceMonitorEventHandler recorder = new BaseResourceMonitorEventHandler() {
			public String getHandlerId() { return "recorder"; }
			public void initEvent(ResourceMonitor.ResourceMonitorContext ctx) { events.add("init " + ctx.getInterval()); }
			public void intervalEvent(ResourceMonitor.ResourceMonitorContext ctx) {
				// Keys that start with an underscore are expected to stay readable JVM-wide
				// through getResourceValue after the monitor stops, while other keys are not.
				ctx.setContextData("_shared", "jvm-wide");
				ctx.setContextData("local", "mine");
				events.add("interval " + ctx.getContextData("local"));
			}
			public void uninitEvent() { events.add("uninit"); }
		};
		BaseResourceMonitorEventHandler failing = new BaseResourceMonitorEventHandler() {
			public String getHandlerId() { return "failing"; }
			// This exception is expected to reach errorEvent without stopping the monitor; the
			// latch lets the test wait up to 5 s for it.
			public void intervalEvent(ResourceMonitor.ResourceMonitorContext ctx) { throw new IllegalStateException(); }
			public void errorEvent(Exception e) { failed.countDown(); }
		};
		ResourceMonitor monitor = ResourceMonitor.startMonitor("test", 1, recorder, failing);
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		monitor.stopMonitor(5000);

		// init reports the interval 1 and comes before the first interval event; uninit is the
		// last event once stopMonitor returns.
		assertEquals(List.of("init 1", "interval mine"), events.subList(0, 2));
		assertEquals("uninit", events.get(events.size() - 1));
		assertEquals("jvm-wide", ResourceMonitor.getResourceValue("_shared"));
		assertEquals(null, ResourceMonitor.getResourceValue("local"));
	}

	@Test
	public void handlerAddedDuringARoundKeepsTheMonitorRunning() throws Exception {
		CountDownLatch inRound = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch rounds = new CountDownLatch(2);
		BaseResourceMonitorEventHandler first = new BaseResourceMonitorEventHandler() {
			public String getHandlerId() { return "a"; }
			public void intervalEvent(ResourceMonitor.ResourceMonitorContext ctx) {
				inRound.countDown();
				try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				rounds.countDown();
			}
		};
		BaseResourceMonitorEventHandler second = new BaseResourceMonitorEventHandler() {
			public String getHandlerId() { return "b"; }
		};
		// first holds the monitor inside a round until release, so the adder thread's addHandler
		// call finds the round still under way.
		ResourceMonitor monitor = ResourceMonitor.startMonitor("adding", 1, first, second);
		assertTrue(inRound.await(5, TimeUnit.SECONDS));
		Thread adder = new Thread(() -> monitor.addHandler(new BaseResourceMonitorEventHandler()));
		adder.start();
		// Waits until the adder is BLOCKED on a lock, or has ended, before releasing the round. A
		// second round counting down shows the monitor kept running after the add.
		while (adder.isAlive() && adder.getState() != Thread.State.BLOCKED) {
			Thread.sleep(10);
		}
		release.countDown();
		assertTrue(rounds.await(5, TimeUnit.SECONDS));
		monitor.stopMonitor(5000);
		adder.join(5000);
	}

	@Test(expected = IllegalArgumentException.class)
	public void intervalBelowOneIsRefused() throws Exception {
		ResourceMonitor.startMonitor(0);
	}

	@Test
	public void systemMonitorPrintsItsHeapLine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			SystemResourceMonitor monitor = SystemResourceMonitor.startMonitor("heap", 1, "cache", java.util.Map.of("k", "v"), false);
			for (int i = 0; i < 100 && !captured.toString().contains("VM Heap Monitor"); i++) {
				Thread.sleep(50);
			}
			monitor.stopMonitor();
		} finally {
			System.setOut(out);
		}
		// The output must hold '**** heap VM Heap Monitor: cache [Elements:1] :', then a whole
		// number of MB and a Time field; the element count is the one-entry map's size.
		assertTrue(captured.toString(), captured.toString().matches("(?s).* \\*\\*\\*\\* heap VM Heap Monitor: cache \\[Elements:1\\] :\\d+MB Time:.*"));
		assertThrows(IllegalArgumentException.class, () -> SystemResourceMonitor.startMonitor(0));
	}
}
