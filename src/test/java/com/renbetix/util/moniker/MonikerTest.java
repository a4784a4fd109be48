package com.renbetix.util.moniker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbetix.util.net.NetworkListener;
import com.renbetix.util.system.io.FileUtil;
import com.renbetix.util.system.io.HTTPMonikerImpl;
import com.renbetix.util.system.io.ZipMonikerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonikerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(String moniker) {
		return FileUtil.initStringFromInputStream(Moniker.helperGetMonikerStream(moniker));
	}

	/**
	 * Redirects System.out while run executes and returns what was printed; finally puts the old
	 * stream back even if run throws.
	 */
	private static String captureOut(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void eachProtocolYieldsItsContent() throws Exception {
		File dir = tmp.newFolder("dir");
		File a = new File(dir, "a.txt");
		Files.write(a.toPath(), "alpha".getBytes());
		// vdir monikers resolve against this root, and a path that climbs out of it with .. reads
		// as null.
		System.setProperty("ila.virtual.directory.root", dir.getPath());

		assertEquals("alpha", read("file://" + a.getPath()));
		assertEquals("alpha", read(a.getPath()));
		assertEquals("alpha", FileUtil.initStringFromMoniker("progid://" + a.getPath()));
		assertEquals("alpha", read("vdir:///a.txt"));
		assertNull(read("vdir:///../outside.txt"));

		// ZipDirectory writes archive.zip into the directory itself. The zip and archive schemes
		// then name an entry after the '!'.
		ZipMonikerImpl.ZipDirectory(dir.getPath());
		assertEquals("alpha", read("zip://" + dir.getPath() + "/archive.zip!a.txt"));
		assertEquals("alpha", read("archive://" + dir.getPath() + "/archive.zip!a.txt"));

		assertNull(Moniker.parseMoniker("nosuch://x"));
		assertNull(Moniker.parseMoniker("jspl://x"));
	}

	@Test
	public void httpMonikerReadsFromTheRunningServer() throws Exception {
		File www = tmp.newFolder("www");
		Files.write(new File(www, "page.txt").toPath(), "served text".getBytes());
		System.setProperty("jvm.environment.path", www.getPath());
		int port;
		// Binding port 0 and closing the socket at once picks a free port for the listener.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Thread server = new Thread(() -> NetworkListener.main(new String[] { String.valueOf(port) }));
		server.start();
		try {
			String url = "http://127.0.0.1:" + port + "/page.txt";
			String body = null;
			// The listener starts on its own thread, so the read is retried every 50 ms until
			// content arrives.
			for (int i = 0; i < 100 && body == null; i++) {
				Thread.sleep(50);
				body = FileUtil.initStringFromMoniker(url);
			}
			assertEquals("served text", body);
			assertEquals("served text", read(url));
			String printed = captureOut(() -> HTTPMonikerImpl.main(new String[] { url }));
			assertTrue(printed, printed.contains("served text"));
		} finally {
			// Sending end over a fresh connection stops the listener so the join can return.
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getOutputStream().write("end\r\n".getBytes());
			}
			server.join(10000);
		}
	}

	@Test
	public void mainPrintsTheDocumentAndZipsTheDirectory() throws Exception {
		File doc = tmp.newFile("case.xml");
		Files.write(doc.toPath(), "<case docControlId='DC-9'/>".getBytes());
		File dir = tmp.newFolder("files");
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());

		// Moniker.main takes a document moniker and a directory. It prints the root element's name
		// and attributes, and zips the directory into archive.zip.
		String printed = captureOut(() -> Moniker.main(new String[] { "file://" + doc.getPath(), dir.getPath() }));
		assertTrue(printed, printed.contains("elDoc:case"));
		assertTrue(printed, printed.contains("docControlId:DC-9"));
		assertTrue(new File(dir, "archive.zip").exists());
	}
}
