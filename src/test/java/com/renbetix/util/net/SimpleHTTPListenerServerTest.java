/*
 * Runs one SimpleHTTPListenerServer through main for the whole class and sends raw HTTP/1.0
 * requests to it. Before the start, a stylesheet goes into a class-wide temporary folder and that
 * folder becomes the environment path. TestPages is registered for form.html, so requests for that
 * page come back as the "rendered" or "posted" text it writes. The tests cover static files, POST
 * bodies with odd lengths, idle connections, commands, the file route, login and directory
 * listings, and stop checks that the server thread has finished.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renbetix.util.net.providers.HTTPHTMLProvider2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleHTTPListenerServerTest {
	@ClassRule
	public static TemporaryFolder www = new TemporaryFolder();

	private static int port;
	private static Thread server;

	@BeforeClass
	public static void start() throws Exception {
		port = TestPages.freePort();
		Files.write(www.newFile("style.css").toPath(), "p{}".getBytes());
		System.setProperty("jvm.environment.path", www.getRoot().getPath());
		// The property name is http. plus the page name, and its value names the class whose
		// Render and Response answer GET and POST for that page.
		System.setProperty("http.form.html", TestPages.class.getName());
		server = new Thread(() -> SimpleHTTPListenerServer.main(new String[] { String.valueOf(port) }));
		server.start();
		TestPages.awaitListening(port);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The join waits up to 10 s, and the thread must then be dead, so endStaticServer has to
		// end the loop main runs.
		SimpleHTTPListenerServer.endStaticServer(0);
		server.join(10000);
		assertFalse(server.isAlive());
	}

	@Test
	public void servesStaticFilesAndPages() throws Exception {
		String css = TestPages.send(port, "GET /style.css HTTP/1.0\r\n\r\n");
		assertTrue(css.contains("Content-Type: text/css") && css.endsWith("p{}"));
		assertTrue(TestPages.send(port, "GET /form.html?q=2 HTTP/1.0\r\n\r\n").endsWith("rendered /form.html q=2"));
		assertTrue(TestPages.send(port, "GET / HTTP/1.0\r\n\r\n").contains("Memory Information"));
	}

	@Test
	public void postsReachTheRegisteredResponder() throws Exception {
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: 7\r\n\r\nname=al")
				.endsWith("posted /form.html name=al"));
		String echo = TestPages.send(port, "POST /x HTTP/1.0\r\nContent-Length: 2\r\n\r\nab");
		assertTrue(echo.contains("POST Test"));
	}

	@Test
	public void postWithANegativeOrTooLargeLengthIsAnswered() throws Exception {
		// With a length of -1 the body is empty, so TestPages prints the path followed only by a
		// space.
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: -1\r\n\r\n")
				.endsWith("posted /form.html "));
		// The stated length can never be filled, so the output is shut down; the answer must still
		// carry the three bytes that did arrive.
		assertTrue(TestPages.send(port, "POST /form.html HTTP/1.0\r\nContent-Length: 2147483647\r\n\r\nx=1", true)
				.endsWith("posted /form.html x=1"));
	}

	@Test(timeout = 30000)
	public void idleConnectionIsClosed() throws Exception {
		try (Socket idle = new Socket("127.0.0.1", port)) {
			// The server must close an idle connection on its own: read returns -1 at end of
			// stream before the 25 s socket timeout, and the test timeout caps the wait at 30 s.
			idle.setSoTimeout(25000);
			assertEquals(-1, idle.getInputStream().read());
		}
	}

	@Test
	public void remoteBinaryIsReadWhole() throws Exception {
		String body = "0123456789abcdefghij";
		assertEquals(body, new String(HTTPHTMLProvider2.processRemoteHTTPBinary(TestPages.answerInTwoParts(body))));
	}

	@Test
	public void commandsAnswerOnce() throws Exception {
		String gc = TestPages.send(port, "GET /command.html?action=gc HTTP/1.0\r\n\r\n");
		assertTrue(gc.contains("[action=gc] Complete"));
		assertFalse(gc.contains("Requested Resource Not Found"));
		assertTrue(TestPages.send(port, "GET /command.html?action=loadclass HTTP/1.0\r\n\r\n")
				.contains("Command [action=loadclass] Exception"));
		// Points the config port at a free port, then asks for shutdown directly with a
		// non-loopback peer; the page must come back as not found.
		System.setProperty("jvm.net.config.port", String.valueOf(TestPages.freePort()));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		new HTTPHTMLProvider2().processGET("GET /command.html?action=shutdown HTTP/1.0",
				new BufferedReader(new StringReader("\r\n")), new PrintStream(page), TestPages.remotePeer(""));
		assertTrue(page.toString().contains("Requested Resource Not Found"));
	}

	@Test
	public void fileRouteReadsOnlyInsideTheEnvironmentPath() throws Exception {
		File inside = new File(www.getRoot(), "style.css");
		assertTrue(TestPages.send(port, "GET /file.txt?path=" + inside.getPath() + " HTTP/1.0\r\n\r\n").endsWith("p{}"));
		File outside = TestPages.outsideFile();
		assertEquals("", TestPages.send(port, "GET /file.txt?path=file://" + outside.getPath() + " HTTP/1.0\r\n\r\n"));
	}

	@Test
	public void loginAcceptsOnlyTheConfiguredCredentials() throws Exception {
		TestPages.assertLoginTakesOnlyTheConfiguredCredentials(port);
	}

	@Test
	public void listsADirectoryWithItsPathEscaped() throws Exception {
		Files.write(www.newFolder("R&D").toPath().resolve("a.txt"), "x".getBytes());
		String listing = TestPages.send(port, "GET /R&D HTTP/1.0\r\n\r\n");
		// The & in the folder name must appear as &amp; both in the title and in each link.
		assertTrue(listing.contains("<title>Directory Listing for /R&amp;D</title>"));
		assertTrue(listing.contains("<a href='/R&amp;D/a.txt' >a.txt</a>"));
	}
}
