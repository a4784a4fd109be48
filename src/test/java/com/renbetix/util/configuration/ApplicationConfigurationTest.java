package com.renbetix.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultConfigurationReadsThePropertyFile() throws Exception {
		File file = tmp.newFile("app.properties");
		Files.write(file.toPath(), "shop@color=blue\nshop@size=7\nother@color=red\n".getBytes());
		System.setProperty("PropertyFileConfigImpl.fileName", file.getPath());

		ApplicationConfig config = ApplicationConfiguration.getConfiguration();
		assertTrue(config instanceof PropertyFileConfigImpl);
		assertSame(config, ApplicationConfiguration.getConfiguration());
		assertEquals("blue", config.getApplicationSetting("shop", "color"));
		assertEquals(Integer.valueOf(7), config.getApplicationSettingAsInteger("shop", "size", 1));
		assertEquals("none", config.getApplicationSettingAsString("shop", "missing", "none"));
		assertEquals(2, config.getApplicationSettings("shop").size());
	}
}
