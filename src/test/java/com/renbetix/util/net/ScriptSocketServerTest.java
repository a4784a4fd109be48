/*
 * Tests ScriptSocketServer by talking to it over loopback as a client. One test runs a script hook
 * over a prolog, a reply and a final response, then checks the exchange recorded in the log. One
 * starts the server through main with a port and end-marker arguments, and one uses byte lists and
 * a peer that never sends the marker. Each test stops the server by setting the static
 * m_bEndServer flag and then waking its accept, either by closing instanceServerSocket or by
 * connecting once.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptSocketServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptedExchange() throws Exception {
		File scripts = tmp.newFolder("scripts");
		File logs = tmp.newFolder("logs");
		// The script's sending hook wraps the bytes it is given in square brackets, so the
		// assertions show which outgoing data pass through it.
		Files.write(new File(scripts, "hooks.js").toPath(),
				"function sending(b) { return new java.lang.String('[' + new java.lang.String(b) + ']').getBytes(); }".getBytes());
		System.setProperty("renbetix.scripts", scripts.getPath());
		int port = TestPages.freePort();
		Properties p = new Properties();
		p.setProperty("name", "scripted");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("script", "hooks.js");
		p.setProperty("prolog", "\"HELLO\"");
		p.setProperty("replyon", "63");
		p.setProperty("reply", "\"YES\"");
		p.setProperty("endmarker", "13,10");
		p.setProperty("response", "\"BYE\"");
		// The second argument maps a connection name to its log path, here a .log file of that
		// name in the temporary logs folder.
		ScriptSocketServer server = new ScriptSocketServer(p, name -> new File(logs, name + ".log").getPath());
		Thread t = server.startServer();
		TestPages.awaitListening(port);

		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(3000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			// Seven bytes is the bracketed prolog "[HELLO]", which must arrive before the client
			// writes anything.
			assertEquals("[HELLO]", new String(in.readNBytes(7)));
			out.write("ready?".getBytes());
			assertEquals("YES", new String(in.readNBytes(3)));
			out.write("done\r\n".getBytes());
			assertEquals("BYE", new String(in.readAllBytes()));
		}
		String log = SocketListenerServerTest.logs(logs);
		// The expected log shows the hook applied only to the prolog: the reply and the final
		// response are logged and sent unchanged, and input is logged as received, line end
		// included.
		assertTrue(log, log.contains("OUT-PROLOG:[HELLO]IN-DATA:ready?OUT-REPLY:YESIN-DATA:done\r\nOUT-FINAL\r\nBYE"));

		ScriptSocketServer.m_bEndServer = true;
		// Closing the listening socket makes a blocked accept throw, so the server thread can end;
		// the join waits at most 10 s.
		server.instanceServerSocket.close();
		t.join(10000);
	}

	@Test
	public void mainLogsEachConnection() throws Exception {
		System.setProperty("renbetix.temp", tmp.getRoot().getPath());
		int port = TestPages.freePort();
		Thread server = new Thread(() -> ScriptSocketServer.main(new String[] { String.valueOf(port), "13,10" }));
		server.start();
		TestPages.awaitListening(port);

		assertEquals("", SocketListenerServerTest.exchange(port, "ping\r\n"));
		assertTrue(SocketListenerServerTest.logs(tmp.getRoot()).contains("IN-DATA:ping\r\n"));
		// a log file that cannot be opened still closes the connection
		System.setProperty("renbetix.temp", new File(tmp.getRoot(), "missing").getPath());
		assertEquals("", SocketListenerServerTest.exchange(port, "again\r\n"));

		ScriptSocketServer.m_bEndServer = true;
		// Once the flag is set, one throwaway connection wakes the accept that main is blocked in.
		new Socket("127.0.0.1", port).close();
		server.join(10000);
	}

	@Test
	public void byteListsAndTimeoutStillAnswer() throws Exception {
		File logs = tmp.newFolder("logs");
		int port = TestPages.freePort();
		Properties p = new Properties();
		p.setProperty("name", "bytes");
		p.setProperty("port", String.valueOf(port));
		// Hex and decimal entries may be mixed and spaced: 0x0D, 0x0A is the same 13,10 used
		// elsewhere, and 0xC8 in the response arrives as the byte 200.
		p.setProperty("endmarker", "0x0D, 0x0A");
		p.setProperty("response", "0xC8, 10");
		ScriptSocketServer server = new ScriptSocketServer(p, name -> new File(logs, name + ".log").getPath());
		Thread t = server.startServer();
		TestPages.awaitListening(port);

		// the first peer sends the marker, the second waits without it and is answered after 10 s
		for (String data : new String[] { "x\r\n", "x" }) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				// The 15 s read timeout leaves room for the 10 s the second peer waits before it
				// is answered.
				s.setSoTimeout(15000);
				s.getOutputStream().write(data.getBytes());
				assertArrayEquals(new byte[] { (byte) 200, 10 }, s.getInputStream().readAllBytes());
			}
		}

		ScriptSocketServer.m_bEndServer = true;
		server.instanceServerSocket.close();
		t.join(10000);
	}
}
