/*
 * Tests HTMLRendererProvider directly, without a listening server. get drives getProcess with a
 * fake remote peer and an input of one blank line, for the routes that refuse such a peer or read
 * files. post and configPageIsRendered build a real loopback connection, call Init, Process and
 * Uninit in that order, and read what the provider wrote. The cases cover POST requests that end
 * early or give odd lengths, a remote body sent in two parts, the config form, the file routes and
 * shutdown from another machine.
 */
package com.renbetix.util.net.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renbetix.util.net.TestPages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTMLRendererProviderTest {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();

	private static String get(String request) {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		new HTMLRendererProvider().getProcess(request, new DataInputStream(new ByteArrayInputStream("\r\n".getBytes())),
				new PrintStream(page), TestPages.remotePeer(""));
		// The provider's whole output is collected in memory and returned as the page text.
		return page.toString();
	}

	@Test(timeout = 20000)
	public void postIsAnsweredWhenTheClientEndsEarlyOrTheLengthIsOdd() throws Exception {
		// closed before the blank line, closed before the whole body, negative and too large lengths
		assertTrue(post("Host: a\r\n").contains("POST Test"));
		assertTrue(post("Content-Length: 10\r\n\r\nabc").contains("POST Test"));
		assertTrue(post("Content-Length: -1\r\n\r\n").contains("POST Test"));
		assertTrue(post("Content-Length: 2147483647\r\n\r\nabc").contains("POST Test"));
	}

	private static String post(String request) throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				Socket server = ss.accept()) {
			client.setSoTimeout(10000);
			client.getOutputStream().write(request.getBytes());
			// Half-closing makes the provider meet end of stream instead of waiting for more body.
			client.shutdownOutput();
			HTMLRendererProvider provider = new HTMLRendererProvider();
			provider.Init(server);
			// The request line is passed as an argument, so the stream holds only the headers and
			// body; the PrintStream flushes automatically.
			provider.Process("POST /x HTTP/1.0", new DataInputStream(server.getInputStream()), new PrintStream(server.getOutputStream(), true));
			provider.Uninit();
			// The read ends only when the server side is closed, so the test depends on the
			// provider closing it by the end of Uninit.
			return new String(client.getInputStream().readAllBytes());
		}
	}

	@Test
	public void remoteBinaryIsReadWhole() throws Exception {
		String body = "0123456789abcdefghij";
		assertEquals(body, new String(HTMLRendererProvider.processRemoteHTTPBinary(TestPages.answerInTwoParts(body))));
	}

	@Test
	public void configPageIsRendered() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				Socket server = ss.accept()) {
			client.setSoTimeout(10000);
			// The Host value, port 99 included, must reappear in the form's ACTION URL.
			client.getOutputStream().write("Host: cfghost:99\r\n\r\n".getBytes());
			HTMLRendererProvider provider = new HTMLRendererProvider();
			provider.Init(server);
			PrintStream out = new PrintStream(server.getOutputStream(), true);
			provider.Process("GET /config.html HTTP/1.0", new DataInputStream(server.getInputStream()), out);
			provider.Uninit();
			String page = new String(client.getInputStream().readAllBytes());
			assertTrue(page.startsWith("HTTP/1.0 200 OK"));
			assertTrue(page.contains("<FORM ACTION='http://cfghost:99/config.html' METHOD='POST'>"));
		}
	}

	@Test
	public void fileRoutesReadOnlyInsideTheEnvironmentPath() throws Exception {
		System.setProperty("jvm.environment.path", www.getRoot().getPath());
		File inside = www.newFile("notes.txt");
		Files.write(inside.toPath(), "plain notes".getBytes());
		assertTrue(get("GET /file.txt?path=" + inside.getPath() + " HTTP/1.0").endsWith("plain notes"));
		File outside = TestPages.outsideFile();
		assertEquals("", get("GET /file.txt?path=" + outside.getPath() + " HTTP/1.0"));
		assertEquals("", get("GET /file.html?path=file://" + outside.getPath() + " HTTP/1.0"));
	}

	@Test
	public void shutdownIsRefusedFromAnotherMachine() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Something listens on the config port, yet the shutdown request from a non-loopback
			// peer still gets the not-found page.
			System.setProperty("jvm.net.config.port", String.valueOf(listener.getLocalPort()));
			assertTrue(get("GET /command.html?action=shutdown HTTP/1.0").contains("Requested Resource Not Found"));
		}
	}
}
