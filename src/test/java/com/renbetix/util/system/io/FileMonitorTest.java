/*
 * Checks that a FileMonitor notifies its observers when the watched file's modification time
 * changes.
 */
package com.renbetix.util.system.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void observersHearOfAChange() throws Exception {
		File file = tmp.newFile("watched.txt");
		FileMonitor monitor = new FileMonitor(file.getPath());
		CountDownLatch changed = new CountDownLatch(1);
		monitor.addObserver((o, arg) -> changed.countDown());
		Thread.sleep(700);
		// Moving the timestamp a minute back still counts as a change, so any difference triggers
		// the observers, not only a later time.
		file.setLastModified(file.lastModified() - 60000);
		assertTrue(changed.await(5, TimeUnit.SECONDS));
	}
}
