/*
 * Exercises HTTPUtil's static helpers: file-backed session storage under the directory named by
 * the http.session.path property, header and expiry date formatting, header and cookie parsing,
 * HTML fragment builders, handler class lookup from a web.properties file or from system
 * properties, and the async task registry. The tests share JVM-wide state, namely system
 * properties, the default locale, the static session map and the task registry, so each test sets
 * or clears what its checks rely on.
 */
package com.renbetix.util.net.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sessionObjectsArePersistedAndLoadedBack() throws Exception {
		// Sessions are stored as files named by their id in this directory, which the existence
		// check below relies on.
		System.setProperty("http.session.path", tmp.getRoot().getPath());
		String id = (String) HTTPUtil.getHTTPSessionId();
		HTTPUtil.putHTTPSessionObject(id, "cart", "3 apples");
		assertTrue(new File(tmp.getRoot(), id).exists());
		assertTrue(HTTPUtil.persistHTTPSessionObjects(id, null));

		// Emptying the in-memory session map, under its own lock, forces the next lookup to load
		// the object back from the persisted file.
		synchronized (HTTPUtil.g_hashSessionData) {
			HTTPUtil.g_hashSessionData.clear();
		}
		assertEquals("3 apples", HTTPUtil.getHTTPSessionObject(id, "cart"));
	}

	@Test
	public void headerDatesAndHeaders() {
		Date epoch = new Date(0);
		// The default-format header is matched loosely: the epoch in the local time zone falls on
		// either 1969 or 1970, so only the shape and a 19xx year are fixed.
		assertTrue(HTTPUtil.getHeaderDate(epoch).matches("Date: \\w{3}, \\d+ \\w{3} 19\\d\\d \\d\\d:\\d\\d:\\d\\d .+\r\n"));
		assertEquals("", HTTPUtil.getHeaderDate(null));
		Locale locale = Locale.getDefault();
		// With German as the default locale, the GMT forms must still use English day and month
		// names.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("Date: Thu, 1-Jan-1970 00:00:00 GMT\r\n", HTTPUtil.getHeaderDateGMT(epoch));
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(epoch);
			// Adding 90 of Calendar.SECOND to the epoch gives 00:01:30, and the day is not
			// zero-padded.
			assertEquals("Thu, 1-Jan-1970 00:01:30 GMT", HTTPUtil.getExpiresHTTPDate(cal, Calendar.SECOND, 90));
		} finally {
			Locale.setDefault(locale);
		}

		Properties header = HTTPUtil.convertHeaderToProperties("Host: a:80\r\nCookie: xsid=7; sid=42; theme=dark\r\n");
		assertEquals("a:80", header.getProperty("Host"));
		// The sid lookup must not match the xsid cookie before it, so cookie names are compared
		// whole.
		assertEquals("42", HTTPUtil.readCookieProperty(header, "sid"));
		assertEquals("dark", HTTPUtil.readCookieProperty(header, "theme"));
		assertNull(HTTPUtil.readCookieProperty(header, "none"));
		// A line without a colon, such as the request line, is dropped, and a value written
		// directly after the colon is still read.
		header = HTTPUtil.convertHeaderToProperties("GET / HTTP/1.0\r\nHost:a\r\n");
		assertEquals("a", header.getProperty("Host"));
		assertEquals(1, header.size());
	}

	@Test
	public void detailBlocksAndPageHeader() {
		// The hidden div holds the content as given, unescaped, right after the link text.
		assertTrue(HTTPUtil.generateDetailBlock("desc", "<b>", "More", true).contains("More</span><div style='display:none;'><b></div>"));
		assertTrue(HTTPUtil.generateDetailBlock("desc", "text").contains("<TEXTAREA rows=10 style='width:100%;margin-top:5px;'>text</TEXTAREA>"));
		assertTrue(HTTPUtil.getDefaultPageHeader("Banner").contains(">Banner</FONT>"));
		// This property replaces the whole header, banner text included; it is cleared so later
		// calls get the built-in header.
		System.setProperty("aedib.tool.html.banner", "<h1>custom</h1>");
		assertEquals("<h1>custom</h1>", HTTPUtil.getDefaultPageHeader("Banner"));
		System.clearProperty("aedib.tool.html.banner");
	}

	@Test
	public void webPropertiesFileAndFallback() throws Exception {
		// web.properties is looked up in this directory, and until it exists handler names come
		// from http.<name> system properties.
		System.setProperty("jvm.environment.path", tmp.getRoot().getPath());
		System.setProperty("http.fallback.html", "from.Setting");
		assertEquals("from.Setting", HTTPUtil.resolveHTTPHandlerClass("fallback.html"));
		// With no file yet, setting a property returns null.
		assertNull(HTTPUtil.setWebProperty("a", "1"));

		Files.write(new File(tmp.getRoot(), "web.properties").toPath(), "jspl.page=x.Page\n".getBytes());
		assertEquals("x.Page", HTTPUtil.resolveJSPLHandlerClass("page"));
		// setWebProperty returns the value it replaces: null the first time, then x.Index.
		assertNull(HTTPUtil.setWebProperty("http.index.html", "x.Index"));
		assertEquals("x.Index", HTTPUtil.setWebProperty("http.index.html", "y.Index"));
		assertEquals("y.Index", HTTPUtil.resolveHTTPHandlerClass("index.html"));
		// Once web.properties exists, the system property fallback is no longer consulted.
		assertNull(HTTPUtil.resolveHTTPHandlerClass("fallback.html"));

		// The cast needs a Unix JVM; 100 reads of the file may add fewer than 50 open descriptors.
		com.sun.management.UnixOperatingSystemMXBean os = (com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 100; i++) {
			HTTPUtil.getWebProperty("http.index.html");
		}
		assertTrue(os.getOpenFileDescriptorCount() - before < 50);
	}

	@Test
	public void asyncTaskRegistry() throws Exception {
		IAsynchHTTPTask task = new IAsynchHTTPTask() {
			public String getHTML() { return "<p/>"; }
			public String getXML() { return "<x/>"; }
		};
		// The key is aio_ followed by the task's hashCode.
		String key = HTTPUtil.registerAsyncTask(task);
		assertEquals("aio_" + task.hashCode(), key);
		assertSame(task, HTTPUtil.getAsyncTask(key));
		// Removal works both by task and by key.
		HTTPUtil.unregisterAsynchTask(task);
		assertNull(HTTPUtil.getAsyncTask(key));
		HTTPUtil.registerAsyncTask(task);
		HTTPUtil.unregisterAsynchTask(key);
		assertNull(HTTPUtil.getAsyncTask(key));

		// Four threads register 20000 tasks each at once, with distinct hash codes 0 to 79999;
		// every key must be found afterwards, so no concurrent registration may be lost.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final int first = t * 20000;
			threads[t] = new Thread(() -> {
				for (int n = first; n < first + 20000; n++) {
					final int hash = n;
					HTTPUtil.registerAsyncTask(new IAsynchHTTPTask() {
						public String getHTML() { return null; }
						public String getXML() { return null; }
						public int hashCode() { return hash; }
					});
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join(10000);
		}
		// Each key is unregistered after it is checked, so these tasks do not stay in the shared
		// registry.
		for (int n = 0; n < threads.length * 20000; n++) {
			assertTrue(HTTPUtil.getAsyncTask("aio_" + n) != null);
			HTTPUtil.unregisterAsynchTask("aio_" + n);
		}
	}
}
