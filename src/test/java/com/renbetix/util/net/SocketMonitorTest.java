/*
 * Tests SocketMonitor, which opens the connection itself: each test listens on a loopback
 * ServerSocket and plays the remote peer for the connection monitorForSocket starts. The first
 * test loads a script whose sending, receiving and response hooks rewrite the prolog, the data
 * read and the acknowledgement. It checks both what the peer gets and what the log records. The
 * second test checks that an end marker ends the read and that a failing log namer still closes
 * the connection.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketMonitorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void monitorSendsPrologReadsAndAcknowledges() throws Exception {
		File scripts = tmp.newFolder("scripts");
		File logs = tmp.newFolder("logs");
		// s turns a script string into bytes, and each hook marks its output, so the log shows
		// which hook ran on which data.
		Files.write(new File(scripts, "mon.js").toPath(), ("function s(t) { return new java.lang.String(t).getBytes(); }\n"
				+ "function sending(b) { return s('[' + new java.lang.String(b) + ']'); }\n"
				+ "function receiving(b) { return s('R:' + new java.lang.String(b)); }\n"
				+ "function response(b) { return s(new java.lang.String(b) + '!'); }").getBytes());
		System.setProperty("renbetix.scripts", scripts.getPath());

		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Properties p = new Properties();
			p.setProperty("name", "mon");
			p.setProperty("address", "127.0.0.1");
			p.setProperty("port", String.valueOf(ss.getLocalPort()));
			p.setProperty("script", "mon.js");
			p.setProperty("prolog", "\"HI\"");
			p.setProperty("response", "\"ACK\"");
			p.setProperty("interval", "3600");
			new SocketMonitor(p, name -> new File(logs, name + ".log").getPath()).monitorForSocket();

			ss.setSoTimeout(10000);
			try (Socket s = ss.accept()) {
				s.setSoTimeout(5000);
				assertEquals("[HI]", new String(s.getInputStream().readNBytes(4)));
				s.getOutputStream().write("DATA".getBytes());
				// Shutting the output gives the monitor end of stream, the only end of input here
				// since no end marker is set.
				s.shutdownOutput();
				assertEquals("ACK!", new String(s.getInputStream().readAllBytes()));
			}
		}
		File log = logs.listFiles()[0];
		String text = "";
		// Polls up to 100 times, 50 ms apart, until the acknowledgement has been logged.
		for (int i = 0; i < 100 && !text.contains("SEND ACK"); i++) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(log.toPath()));
		}
		// READ[6] counts the six bytes of R:DATA, the receiving hook's output, not the four bytes
		// the peer sent.
		assertTrue(text, text.contains("SEND PROLOG:\r\n[HI]\r\nREAD[6]:\r\nR:DATA\r\nSEND ACK:\r\nACK!"));
	}

	@Test
	public void monitorEndsEachConnection() throws Exception {
		// A backlog of 2 holds the connections of both monitors this test starts.
		try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(10000);
			Properties p = new Properties();
			p.setProperty("name", "ends");
			p.setProperty("address", "127.0.0.1");
			p.setProperty("port", String.valueOf(ss.getLocalPort()));
			p.setProperty("endmarker", "13,10");
			p.setProperty("response", "\"ACK\"");
			p.setProperty("interval", "3600");
			// the peer waits for the acknowledgement without closing: the end marker ends the reading
			Thread t = new SocketMonitor(p, null).monitorForSocket();
			try (Socket s = ss.accept()) {
				s.setSoTimeout(3000);
				s.getOutputStream().write("DATA\r\n".getBytes());
				assertEquals("ACK", new String(s.getInputStream().readAllBytes()));
			}
			// a log that cannot be named still closes the connection
			Thread failing = new SocketMonitor(p, name -> { throw new IllegalStateException("no log folder"); }).monitorForSocket();
			try (Socket s = ss.accept()) {
				s.setSoTimeout(3000);
				assertEquals("", new String(s.getInputStream().readAllBytes()));
			}
			// Both monitor threads are interrupted and joined so neither outlives the test.
			t.interrupt();
			failing.interrupt();
			t.join(10000);
			failing.join(10000);
		}
	}
}
