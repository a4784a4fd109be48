/*
 * Sets up a file logger and a console logger through a property file. Messages then go in through
 * three entry points, and the test checks the resulting lines.
 */
package com.renbetix.util.logging;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogProcessingServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configuredProvidersReceiveEveryMessage() throws Exception {
		File log = new File(tmp.getRoot(), "logs/app.log");
		File config = tmp.newFile("log.properties");
		String prefix = LogProcessingService.class.getName() + "@";
		// Each key is the service's class name, '@' and a provider class. The value is that
		// provider's setting: the log path for the file logger, empty for the console logger.
		Files.write(config.toPath(), (prefix + FileOutLoggerImpl.class.getName() + "=" + log.getPath() + "\n"
				+ prefix + SystemOutLoggerImpl.class.getName() + "=\n").getBytes());
		System.setProperty("PropertyFileConfigImpl.fileName", config.getPath());

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is swapped before the first log call so the console provider's output is
		// captured; finally restores it even if logging throws.
		System.setOut(new PrintStream(console, true));
		try {
			LogProcessingService.service().log("one");
			LogProcessingService.service(LogProcessingServiceTest.class).log(LogProcessingService.MsgLevel.WARNING, "two");
			LogProcessingService.logMessage("three");
			LogProcessingService.service().stop();
		} finally {
			System.setOut(out);
		}

		String text = new String(Files.readAllBytes(log.toPath()));
		// Lines read time:LEVEL:source[thread]>text, and NOSRC stands in the source slot for calls
		// made without a source class.
		assertTrue(text, text.contains(":INFO:NOSRC[main]>one"));
		assertTrue(text, text.contains(":WARNING:LogProcessingServiceTest[main]>two"));
		assertTrue(text, text.contains(":INFO:NOSRC[main]>three"));
		assertTrue(console.toString(), console.toString().contains(":WARNING:LogProcessingServiceTest[main]>two"));
	}
}
