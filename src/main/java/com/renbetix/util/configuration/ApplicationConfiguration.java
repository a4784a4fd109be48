/*
 * Static entry point that returns the configuration obtained from ConfigurationFactory.factory().
 */
package com.renbetix.util.configuration;

public class ApplicationConfiguration {

	public ApplicationConfiguration() {
	}

	public static ApplicationConfig getConfiguration() {
		return ConfigurationFactory.factory().getConfiguration();
	}
}
