/*
 * Tests the configuration layer against one temporary property file whose keys have the form
 * category@name. The file is named through a system property before any test runs. The tests cover
 * the default file-backed configuration and its typed getters, the caching configuration's
 * heartbeat, template lookup, category filtering of a Properties set, two static stores, and the
 * instance name taken from catalina.base.
 */
package com.renbetix.util.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renbetix.util.monitoring.BaseResourceMonitorEventHandler;
import com.renbetix.util.monitoring.ResourceMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationConfigurationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once before every test, so the file name is in place before the first configuration is
	 * built; that first instance is expected to be reused.
	 */
	@BeforeClass
	public static void configure() throws Exception {
		File file = tmp.newFile("app.properties");
		Files.write(file.toPath(), ("shop@color=blue\nshop@size=7\nother@color=red\n"
				+ "CachingApplicationConfiguration@HeartBeat=beat\nScriptableManagerTemplate@greeting=Hello ${name}\n").getBytes());
		System.setProperty("PropertyFileConfigImpl.fileName", file.getPath());
	}

	@Test
	public void defaultConfigurationReadsThePropertyFile() {
		ApplicationConfig config = ApplicationConfiguration.getConfiguration();
		assertTrue(config instanceof PropertyFileConfigImpl);
		assertSame(config, ApplicationConfiguration.getConfiguration());
		assertEquals("blue", config.getApplicationSetting("shop", "color"));
		// The stored text "7" is parsed to 7, so the fallback 1 goes unused;
		// getApplicationSettings("shop") counts shop's two keys and skips other@color.
		assertEquals(Integer.valueOf(7), config.getApplicationSettingAsInteger("shop", "size", 1));
		assertEquals("none", config.getApplicationSettingAsString("shop", "missing", "none"));
		assertEquals(2, config.getApplicationSettings("shop").size());
	}

	@Test
	public void cachingConfigurationHeartBeatReadsTheConfiguration() throws Exception {
		ResourceMonitor.ResourceMonitorContext[] ctx = new ResourceMonitor.ResourceMonitorContext[1];
		CachingApplicationConfiguration.getInstance().getMonitor().addHandler(new BaseResourceMonitorEventHandler() {
			@Override
			public void initEvent(ResourceMonitor.ResourceMonitorContext c) {
				ctx[0] = c;
			}
		});
		// The heartbeat is read on the monitor's own thread, so the test polls every 50 ms, up to
		// 100 times. ctx[0] must already be set by initEvent before the first read.
		Object beat = null;
		for (int i = 0; i < 100 && beat == null; i++) {
			Thread.sleep(50);
			beat = ctx[0].getContextData("CachingApplicationConfiguration/HeartBeat");
		}
		assertEquals("beat", beat);
	}

	@Test
	public void scriptableManagerReturnsTheStoredTemplate() {
		assertEquals("Hello ${name}", ScriptableManager.getManager().getTemplate("greeting").processTemplate(null));
		assertNull(ScriptableManager.getManager().getTemplate("none").processTemplate(null));
	}

	@Test
	public void categoryPropertiesKeepOnlyTheirCategory() {
		Properties all = new Properties();
		all.setProperty("db.url", "jdbc:x");
		all.setProperty("db.name", "ignored");
		all.setProperty("web.port", "80");
		// Only keys with the db. prefix are kept, without the prefix, so web.port is dropped and
		// the size is 2. The name key is expected to give the category "db", not the stored value.
		CategoryProperties db = new CategoryProperties("db", all);
		assertEquals(2, db.size());
		assertEquals("jdbc:x", db.getProperty("url"));
		assertEquals("db", db.getProperty("name"));
	}

	@Test
	public void staticStoresAnswerTypedSettings() {
		// Both stores answer alike: six definitions split into an array, a single value becomes a
		// one-element array, a missing key returns the fallback array, and another category finds
		// nothing.
		for (ApplicationConfig config : new ApplicationConfig[] { new AppConfigImpl(), new AppConfigH2Impl() }) {
			assertEquals(Integer.valueOf(30000), config.getApplicationSettingAsInteger("bpm.config", "engine.manager.interval", 1));
			assertEquals(Boolean.TRUE, config.getApplicationSettingAsBoolean("bpm.config", "missing", true));
			assertEquals(6, config.getApplicationSettingAsArray("bpm.config", "engine.action.definitions", null).length);
			String[] fallback = { "d" };
			assertArrayEquals(new String[] { "30000" }, config.getApplicationSettingAsArray("bpm.config", "engine.manager.interval", fallback));
			assertArrayEquals(fallback, config.getApplicationSettingAsArray("bpm.config", "missing", fallback));
			assertNotNull(config.getApplicationSetting("bpm.config", "engine.action.updatevar"));
			assertNull(config.getApplicationSetting("other", "engine.manager.interval"));
		}
	}

	@Test
	public void tomcatInstanceIsTheLastSegmentOfCatalinaBase() {
		System.setProperty("catalina.base", "C:\\srv\\tomcat1");
		assertEquals("tomcat1", TomcatHelper.getInstanceDirectory());
	}
}
