package com.renbetix.util.net.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sessionObjectsArePersistedAndLoadedBack() throws Exception {
		System.setProperty("http.session.path", tmp.getRoot().getPath());
		String id = (String) HTTPUtil.getHTTPSessionId();
		HTTPUtil.putHTTPSessionObject(id, "cart", "3 apples");
		assertTrue(new File(tmp.getRoot(), id).exists());
		assertTrue(HTTPUtil.persistHTTPSessionObjects(id, null));

		synchronized (HTTPUtil.g_hashSessionData) {
			HTTPUtil.g_hashSessionData.clear();
		}
		assertEquals("3 apples", HTTPUtil.getHTTPSessionObject(id, "cart"));
	}
}
