package com.renbetix.util.net.providers;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTMLRendererProviderTest {

	@Test
	public void configPageIsRendered() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				Socket server = ss.accept()) {
			client.setSoTimeout(10000);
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
}
