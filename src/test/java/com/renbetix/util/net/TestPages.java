/*
 * Acts as the page class the HTTP server tests register for form.html, and holds the client
 * helpers those tests share. Render and Response write a fixed 200 answer that echoes the path,
 * query and body, so a test can see which call handled a request. The helpers find a free port,
 * wait until a server accepts, and send raw requests. Others check the login setting and build a
 * file outside the served folder, a fake non-loopback socket and a one-shot HTTP server that sends
 * its body in two parts.
 */
package com.renbetix.util.net;

import static org.junit.Assert.assertTrue;

import com.renbetix.util.net.web.IHTMLPostResponder;
import com.renbetix.util.net.web.IHTMLRenderer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * A page class registered as setting http.&lt;page&gt;, and the HTTP client helpers the server
 * tests share.
 */
public class TestPages implements IHTMLRenderer, IHTMLPostResponder {

	@Override
	public int Render(String strMethod, String strPath, String strQuery, DataInputStream in, PrintStream out) {
		// Only a status line precedes the blank line, so the page text is the rest of the answer.
		out.print("HTTP/1.0 200 OK\r\n\r\nrendered " + strPath + " " + strQuery);
		return 0;
	}

	@Override
	public int Response(String strQueryPath, String strQueryString, String strBody, InputStream in, PrintStream out) {
		out.print("HTTP/1.0 200 OK\r\n\r\nposted " + strQueryString + " " + strBody);
		return 0;
	}

	static int freePort() throws Exception {
		// Binding to port 0 lets the system choose; the socket is closed before the number is
		// returned, so a server can bind it next.
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	static void awaitListening(int port) throws Exception {
		// Tries up to 100 times, 50 ms apart; a refused connection is retried, and the first one
		// that connects writes a bare line end and closes.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getOutputStream().write("\r\n".getBytes());
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	static String send(int port, String request) throws Exception {
		return send(port, request, false);
	}

	/**
	 * Sends the request, ends the output when asked, and reads the answer until the server
	 * closes the connection.
	 */
	static String send(int port, String request, boolean endOutput) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// Requests and answers are both UTF-8, and the 10 s timeout makes a server that never
			// closes fail the test.
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			if (endOutput)
				s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * With the login on, the command page answers the configured credentials and refuses others.
	 */
	static void assertLoginTakesOnlyTheConfiguredCredentials(int port) throws Exception {
		System.setProperty("web.security.login", "true");
		System.setProperty("web.security.credentials", "ann:secret");
		// The finally clears both properties, so later requests to the shared server run without
		// login even when an assertion fails.
		try {
			String request = "GET /command.html?action=gc HTTP/1.0\r\nAuthorization: Basic x!abcd";
			assertTrue(send(port, request + Base64.getEncoder().encodeToString("ann:secret".getBytes()) + "\r\n\r\n")
					.contains("[action=gc] Complete"));
			assertTrue(send(port, request + Base64.getEncoder().encodeToString("ann:guess".getBytes()) + "\r\n\r\n")
					.startsWith("HTTP/1.0 401"));
		} finally {
			System.clearProperty("web.security.login");
			System.clearProperty("web.security.credentials");
		}
	}

	/**
	 * A file outside every test's environment path.
	 */
	public static File outsideFile() throws Exception {
		File outside = File.createTempFile("outside", ".txt");
		// The file is created in the default temporary folder, not in a test's folder, and is
		// deleted when the JVM exits.
		outside.deleteOnExit();
		Files.write(outside.toPath(), "not served".getBytes());
		return outside;
	}

	/**
	 * A connection from another machine: its peer is not a loopback address.
	 */
	public static Socket remotePeer(String input) {
		return new Socket() {
			public InetAddress getInetAddress() {
				// new InetSocketAddress(0) holds the wildcard address, which is not a loopback
				// address, so the code under test sees a remote peer.
				return new InetSocketAddress(0).getAddress();
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(input.getBytes());
			}

			public OutputStream getOutputStream() {
				// Each call gives a new buffer, so anything written is discarded.
				return new ByteArrayOutputStream();
			}
		};
	}

	/**
	 * Answers one HTTP request with the body sent in two parts a moment apart; returns the URL.
	 */
	public static String answerInTwoParts(String body) throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(10000);
		new Thread(() -> {
			// Both sockets are closed when the thread ends; any exception, such as an accept
			// timeout after 10 s, is ignored.
			try (ServerSocket server = ss; Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads header lines up to the blank one that ends the request; the request itself
				// is not examined.
				while (!in.readLine().isEmpty()) {
				}
				int half = body.length() / 2;
				OutputStream out = s.getOutputStream();
				// Content-Length is the full length, so a reader must wait for the second part:
				// for a 20 character body half is 10, so 0123456789 goes first and abcdefghij
				// follows 500 ms later.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, half)).getBytes());
				out.flush();
				Thread.sleep(500);
				out.write(body.substring(half).getBytes());
			} catch (Exception e) {
			}
		}).start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/";
	}
}
