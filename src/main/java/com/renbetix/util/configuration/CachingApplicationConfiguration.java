/*
 * Creates a single instance on first use that fetches the current ApplicationConfig and starts a
 * ResourceMonitor with one handler. On each interval event, the handler reads one setting through
 * that config. It stores the value in the monitor context under "appName/key", here
 * "CachingApplicationConfiguration/HeartBeat".
 */
package com.renbetix.util.configuration;

import com.renbetix.util.monitoring.ResourceMonitor;

public class CachingApplicationConfiguration {

	protected static CachingApplicationConfiguration instance = null;

	protected ResourceMonitor configurationMonitor = null;
	protected ApplicationConfig appconfig = null;

	private class CACHandler implements ResourceMonitor.ResourceMonitorEventHandler {
		protected String appName = null;
		protected String keyName = null;

		protected String name = "CACHandler";

		public CACHandler(String AppName, String key) {
			appName = AppName;
			keyName = key;

			// name already holds "CACHandler" and is used twice, so the id becomes
			// "CACHandlerCACHandler:CachingApplicationConfiguration/HeartBeat".
			name = name + name + ":" + appName + "/" + keyName;
		}

		@Override
		public String getHandlerId() {
			return name;
		}

		/**
		 * Reads through the outer instance's appconfig, so it needs the constructor to have set
		 * that field.
		 */
		@Override
		public void intervalEvent(ResourceMonitor.ResourceMonitorContext ctx) {
			// Implementation to update on timer event.

			ctx.setContextData(appName + "/" + keyName, appconfig.getApplicationSetting(appName, keyName));
		}

		@Override
		public void errorEvent(Exception e) {
		}

		@Override
		public void initEvent(ResourceMonitor.ResourceMonitorContext ctx) {
		}

		@Override
		public void uninitEvent() {
		}
	}

	private CachingApplicationConfiguration() {

		try {

			// The config is fetched before the monitor starts, so the handler has a config to read
			// when events begin. Any exception is only printed, leaving the fields null.
			appconfig = com.renbetix.util.configuration.ApplicationConfiguration.getConfiguration();
			configurationMonitor = ResourceMonitor.startMonitor("CachingApplicationConfiguration", 300,
					new ResourceMonitor.ResourceMonitorEventHandler[] { new CACHandler("CachingApplicationConfiguration", "HeartBeat") });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ResourceMonitor getMonitor() {
		return configurationMonitor;

	}

	public static CachingApplicationConfiguration getInstance() {
		// Built on the first call; later calls return the same object.
		if (instance == null) {
			instance = new CachingApplicationConfiguration();
		}

		return instance;
	}

}
