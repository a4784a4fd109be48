/*
 * Runs one NetworkListener for the whole class on a free port, with a temporary web root and
 * TestPages as page and form handler, and drives it over raw sockets. The tests cover command
 * pages, static files, monikers, login, refusal of remote end and shutdown, POST bodies, remote
 * binary reads and device sessions. Afterwards the class shuts the server down through the command
 * page.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbetix.util.net.providers.HTTPHTMLProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkListenerTest {
	@ClassRule
	public static TemporaryFolder www = new TemporaryFolder();

	private static int port;
	private static Thread server;

	@BeforeClass
	public static void start() throws Exception {
		// These system properties are set before the server thread starts, so they are in place
		// for its first request.
		port = TestPages.freePort();
		Files.write(www.newFile("doc.xml").toPath(), "<doc/>".getBytes());
		Files.write(www.newFile("notes.txt").toPath(), "plain notes".getBytes());
		www.newFolder("sub");
		System.setProperty("jvm.environment.path", www.getRoot().getPath());
		System.setProperty("jvm.net.config.port", String.valueOf(port));
		System.setProperty("http.page.html", TestPages.class.getName());
		System.setProperty("http.form.html", TestPages.class.getName());
		server = new Thread(() -> NetworkListener.main(new String[] { String.valueOf(port) }));
		server.start();
		TestPages.awaitListening(port);
	}

	@AfterClass
	public static void shutdownCommandEndsTheProgram() throws Exception {
		// Shutdown is expected to end NetworkListener.main, so the server thread finishes within
		// the 10 s join.
		TestPages.send(port, "GET /command.html?action=shutdown HTTP/1.0\r\n\r\n");
		server.join(10000);
		assertFalse(server.isAlive());
	}

	@Test
	public void infoPageAnswersAndTheConnectionCloses() throws Exception {
		String page = TestPages.send(port, "GET / HTTP/1.0\r\nHost: localhost\r\n\r\n");
		assertTrue(page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page.contains("Memory Information"));
		assertTrue(page.contains(www.getRoot().getPath()));
		assertTrue(TestPages.send(port, "GET /command.html?action=gc HTTP/1.0\r\n\r\n").contains("[action=gc] Complete"));
	}

	@Test
	public void staticFilesDirectoriesAndMissingFiles() throws Exception {
		String xml = TestPages.send(port, "GET /doc.xml HTTP/1.0\r\n\r\n");
		assertTrue(xml.contains("Content-Type: text/xml"));
		// An XML file is sent as text/xml, with its bytes right after the blank line. A directory
		// gives a listing, and a missing file gives a 302.
		assertTrue(xml.endsWith("\r\n\r\n<doc/>"));
		assertTrue(TestPages.send(port, "GET /sub HTTP/1.0\r\n\r\n").contains("Directory Listing for /sub"));
		assertTrue(TestPages.send(port, "GET /nothing.gif HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 302"));
	}

	@Test
	public void fileRouteReadsAMoniker() throws Exception {
		File notes = new File(www.getRoot(), "notes.txt");
		assertTrue(TestPages.send(port, "GET /file.txt?path=file://" + notes.getPath() + " HTTP/1.0\r\n\r\n")
				.endsWith("plain notes"));
		assertTrue(TestPages.send(port, "GET /file.out?path=" + notes.getPath() + " HTTP/1.0\r\n\r\n")
				.contains("<TEXTAREA style='width=100%;height=100%;'>plain notes</TEXTAREA>"));
		File outside = TestPages.outsideFile();
		assertEquals("", TestPages.send(port, "GET /file.txt?path=" + outside.getPath() + " HTTP/1.0\r\n\r\n"));
	}

	@Test
	public void loginAcceptsOnlyTheConfiguredCredentials() throws Exception {
		TestPages.assertLoginTakesOnlyTheConfiguredCredentials(port);
	}

	@Test
	public void endAndShutdownAreRefusedFromAnotherMachine() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// run serves one connection from a peer that TestPages presents as another machine.
			// Its end leaves the socket open, and its shutdown gets the not-found page.
			new NetworkListener(ss, TestPages.remotePeer("end\r\n")).run();
			assertFalse(ss.isClosed());
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		new HTTPHTMLProvider().processGET("GET /command.html?action=shutdown HTTP/1.0",
				new DataInputStream(new ByteArrayInputStream("\r\n".getBytes())), new PrintStream(page), TestPages.remotePeer(""));
		assertTrue(page.toString().contains("Requested Resource Not Found"));
	}

	@Test
	public void registeredPagesRenderAndPostsAreAnswered() throws Exception {
		assertTrue(TestPages.send(port, "GET /page.html?a=1 HTTP/1.0\r\n\r\n").endsWith("rendered /page.html a=1"));
		// TestPages renders registered pages for both GET and POST, with the POST body read by
		// Content-Length: 3 bytes for x=1. Other POST paths echo their headers, and OPTIONS gets a
		// 404.
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: 3\r\n\r\nx=1")
				.endsWith("posted /form.html x=1"));
		String echo = TestPages.send(port, "POST /other HTTP/1.0\r\nX-Test: echo-me\r\nContent-Length: 0\r\n\r\n");
		assertTrue(echo.contains("POST Test") && echo.contains("X-Test: echo-me"));
		assertTrue(TestPages.send(port, "OPTIONS / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 Not Found"));
	}

	@Test
	public void postWithANegativeOrTooLargeLengthIsAnswered() throws Exception {
		// A negative length gives an empty body, and a length of Integer.MAX_VALUE still gives
		// only the 3 bytes actually sent.
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: -1\r\n\r\n")
				.endsWith("posted /form.html "));
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: 2147483647\r\n\r\nx=1", true)
				.endsWith("posted /form.html x=1"));
	}

	@Test
	public void remoteBinaryIsReadWhole() throws Exception {
		String body = "0123456789abcdefghij";
		// The body comes in two parts and must be joined into all 20 bytes.
		assertEquals(body, new String(HTTPHTMLProvider.processRemoteHTTPBinary(TestPages.answerInTwoParts(body))));
	}

	@Test
	public void terminateForASharedDeviceDropsOnlyThatSession() throws Exception {
		NetworkListener api = new NetworkListener();
		String terminate = "<Message processor='ILATCPListener.Terminate'/>";
		try (Socket device = new Socket("127.0.0.1", port)) {
			device.setSoTimeout(10000);
			// Sending device=NAME registers the connection as a device, and the registration is
			// polled because the server thread handles it.
			device.getOutputStream().write("device=DEV30\r\n".getBytes());
			for (int i = 0; i < 100 && api.getJobDeviceObjectWS("DEV30") == null; i++) {
				Thread.sleep(50);
			}
			NetworkListener.setDeviceAssociation("S30A", "DEV30");
			NetworkListener.setDeviceAssociation("S30B", "DEV30");
			// Two sessions share DEV30: terminating S30A drops only its own link, and S30B still
			// maps to the device. When the last one ends, the terminate message reaches the device
			// socket.
			NetworkListener.SendJobDeviceMessage("S30A", terminate);
			assertNull(api.getJobDeviceObjectWS("S30A"));
			assertEquals("[S30B]", api.getJobDeviceObjectWS("S30B"));
			NetworkListener.SendJobDeviceMessage("S30B", terminate);
			assertEquals(terminate, new String(device.getInputStream().readNBytes(terminate.length())));
		}
	}

	@Test
	public void deviceConnectionReceivesMessages() throws Exception {
		NetworkListener api = new NetworkListener();
		try (Socket device = new Socket("127.0.0.1", port)) {
			device.setSoTimeout(10000);
			device.getOutputStream().write("workstationinfo=WS-7\r\ndevice=DEV1\r\n".getBytes());
			for (int i = 0; i < 100 && api.getJobDeviceObjectWS("DEV1") == null; i++) {
				Thread.sleep(50);
			}
			assertEquals("[DEV1]", api.getJobDeviceObjectWS("DEV1"));
			assertEquals("WS-7", api.getWorkstationInfoWS(null, "DEV1"));
			// Returns 1 for the registered device and 0 for an unknown id; the text reaches the
			// device socket unchanged.
			assertEquals(1, api.SendJobDeviceMessageWS("DEV1", "hello"));
			InputStream in = device.getInputStream();
			assertEquals("hello", new String(in.readNBytes(5)));
			assertEquals(0, api.SendJobDeviceMessageWS("NOBODY", "x"));
			try (Socket sender = new Socket("127.0.0.1", port)) {
				// message=DEV1 from a second connection makes the listener push an empty
				// internalmessage followed by two newlines to DEV1.
				sender.getOutputStream().write("message=DEV1\r\n".getBytes());
				String message = "<internalmessage></internalmessage>\n\n";
				assertEquals(message, new String(in.readNBytes(message.length())));
			}
			device.getOutputStream().write("undevice=DEV1\r\n".getBytes());
			for (int i = 0; i < 100 && api.getJobDeviceObjectWS("DEV1") != null; i++) {
				Thread.sleep(50);
			}
			assertNull(api.getJobDeviceObjectWS("DEV1"));
		}
	}
}
