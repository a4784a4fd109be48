/*
 * Tests SocketListenerServer by sending raw bytes to it over loopback. It is started either
 * through main with a port and an end-marker list, or from Properties with a response and an end
 * marker. exchange and logs are shared helpers that ScriptSocketServerTest also uses: one writes
 * data and reads until the server closes, the other waits until every log file records its socket
 * closing. Each test stops the server by setting the static m_bEndServer flag and then waking
 * accept.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketListenerServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends the data and reads until the server closes, which it must do within 3 seconds.
	 */
	static String exchange(int port, String data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The 3 s read timeout makes a server that keeps the connection open fail the test
			// with an exception instead of hanging.
			s.setSoTimeout(3000);
			s.getOutputStream().write(data.getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * The text of all log files in the folder, once each says its socket closed.
	 */
	static String logs(File dir) throws Exception {
		// Polls up to 100 times, 50 ms apart, about 5 s in all; the text is rebuilt on each pass
		// so a file still being written is read again whole.
		for (int i = 0; i < 100; i++) {
			StringBuilder all = new StringBuilder();
			boolean closed = true;
			for (File f : dir.listFiles()) {
				String text = new String(Files.readAllBytes(f.toPath()));
				// With &= the flag stays true only while every file read so far has the marker; a
				// folder with no files counts as closed and yields an empty string.
				closed &= text.contains("CLOSE SOCKET");
				all.append(text);
			}
			if (closed) {
				return all.toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("log files not closed");
	}

	@Test
	public void mainStopsAtTheEndMarkerAndLogs() throws Exception {
		System.setProperty("renbetix.temp", tmp.getRoot().getPath());
		int port = TestPages.freePort();
		Thread server = new Thread(() -> SocketListenerServer.main(new String[] { String.valueOf(port), "13,10" }));
		server.start();
		TestPages.awaitListening(port);

		assertEquals("", exchange(port, "hello\r\n"));
		assertTrue(logs(tmp.getRoot()).contains("hello\r\n"));
		// a log file that cannot be opened still closes the connection
		System.setProperty("renbetix.temp", new File(tmp.getRoot(), "missing").getPath());
		assertEquals("", exchange(port, "again\r\n"));

		SocketListenerServer.m_bEndServer = true;
		new Socket("127.0.0.1", port).close();
		server.join(10000);
	}

	@Test
	public void propertiesServerAnswersAfterTheEndMarker() throws Exception {
		System.setProperty("renbetix.temp", tmp.getRoot().getPath());
		int port = TestPages.freePort();
		Properties p = new Properties();
		p.setProperty("name", "props");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("response", "\"ACK\"");
		p.setProperty("endmarker", "59");
		// With a null log namer the test expects the log in the folder named by renbetix.temp.
		SocketListenerServer server = new SocketListenerServer(p, null);
		Thread t = server.startServer();
		TestPages.awaitListening(port);

		assertEquals("ACK", exchange(port, "data;"));
		// The log must hold the input, a RESPONSE FOLLOWS line and the response, joined by CR LF.
		assertTrue(logs(tmp.getRoot()).contains("data;\r\nRESPONSE FOLLOWS\r\nACK"));
		// a peer that waits without sending the marker gets the response after 5 s
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The 10 s timeout covers the 5 s the server waits before answering a peer that never
			// sends the end marker.
			s.setSoTimeout(10000);
			s.getOutputStream().write("waits".getBytes());
			assertEquals("ACK", new String(s.getInputStream().readAllBytes()));
		}

		SocketListenerServer.m_bEndServer = true;
		server.instanceServerSocket.close();
		t.join(10000);
	}

	@Test
	public void byteListsTakeSpacesAndHighValues() throws Exception {
		System.setProperty("renbetix.temp", tmp.getRoot().getPath());
		int port = TestPages.freePort();
		Properties p = new Properties();
		p.setProperty("name", "bytes");
		p.setProperty("port", String.valueOf(port));
		// Entries may have a space after the comma and go up to 255; 200 and 255 are compared as
		// the signed bytes Java reads them as.
		p.setProperty("response", "65, 255");
		p.setProperty("endmarker", "200, 10");
		SocketListenerServer server = new SocketListenerServer(p, null);
		Thread t = server.startServer();
		TestPages.awaitListening(port);

		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(3000);
			// The x before the two marker bytes is ordinary data; the response is expected once
			// the marker has been read.
			s.getOutputStream().write(new byte[] { 'x', (byte) 200, 10 });
			assertArrayEquals(new byte[] { 65, (byte) 255 }, s.getInputStream().readAllBytes());
		}

		SocketListenerServer.m_bEndServer = true;
		server.instanceServerSocket.close();
		t.join(10000);
	}
}
