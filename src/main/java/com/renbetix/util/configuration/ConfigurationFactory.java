package com.renbetix.util.configuration;

/**
 * Hands out one shared ApplicationConfig: an instance of the class named by system property
 * ConfigurationFactory.className, by default PropertyFileConfigImpl.
 */
public class ConfigurationFactory {

	private static final ConfigurationFactory factory = new ConfigurationFactory();

	private ApplicationConfig configuration = null;

	private ConfigurationFactory() {
	}

	public static ConfigurationFactory factory() {
		return factory;
	}

	/**
	 * Null when the named class cannot be built.
	 */
	public synchronized ApplicationConfig getConfiguration() {
		if (configuration == null) {
			String className = System.getProperty("ConfigurationFactory.className", PropertyFileConfigImpl.class.getName());
			try {
				configuration = (ApplicationConfig) Class.forName(className).getConstructor().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return configuration;
	}
}
