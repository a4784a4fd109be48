/*
 * Loads settings once, in the constructor, from the file named by the system property
 * PropertyFileConfigImpl.fileName. If the property is unset or the file is missing, the set stays
 * empty; load and close errors are printed. Keys take the form "application@key": getValue joins
 * the two with "@", and getApplicationSettings collects one application's entries with that prefix
 * removed.
 */
package com.renbetix.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertyFileConfigImpl implements ApplicationConfig {
	private Properties properties = null;

	public PropertyFileConfigImpl() {
		properties = new java.util.Properties();

		String propertiesFileName = System.getProperty("PropertyFileConfigImpl.fileName");
		if (propertiesFileName != null) {

			File propertiesFile = new File(propertiesFileName);
			if (propertiesFile != null) {
				if (propertiesFile.exists()) {
					try {
						FileInputStream in = new FileInputStream(propertiesFile);
						if (in != null) {

							try {
								properties.load(in);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}

				}
			}

		}
	}

	@Override
	public String getApplicationSetting(String AppName, String key) {
		return getValue(AppName, key, null);
	}

	@Override
	public Integer getApplicationSettingAsInteger(String AppName, String key, Integer defaultValue) {
		// defaultValue must be non-null because it is turned into a string before the lookup. A
		// stored non-numeric value throws NumberFormatException.
		return Integer.valueOf(getValue(AppName, key, defaultValue.toString()));
	}

	@Override
	public String getApplicationSettingAsString(String AppName, String key, String defaultValue) {
		return getValue(AppName, key, defaultValue);
	}

	@Override
	public Boolean getApplicationSettingAsBoolean(String AppName, String key, Boolean defaultValue) {
		// defaultValue must be non-null. Any stored value other than "true" (case ignored) gives
		// false.
		return Boolean.valueOf(getValue(AppName, key, defaultValue.toString()));
	}

	@Override
	public String[] getApplicationSettingAsArray(String AppName, String key, String[] defaultValue) {
		return null;
	}

	@Override
	public Map<String, String> getApplicationSettings(String AppName) {
		Map<String, String> dictionary = new HashMap<String, String>();
		if (dictionary != null) {
			if (properties != null) {

				Set<Object> keys = properties.keySet();
				for (Object key : keys) {
					String name = (String) key;
					if (name != null) {
						if (name.startsWith(AppName + "@")) {
							// Keeps only the text between the first and second "@". For example,
							// "app@a@b" is stored under key "a".
							String k = name.split("@")[1];							
							String value = properties.getProperty(name);
							dictionary.put(k, value);
						}
					}
				}

			}
		}
		return dictionary;
	}

	/**
	 * If appName or key is null, defaultValue is returned without a lookup.
	 */
	public String getValue(String appName, String key, String defaultValue) {
		String value = defaultValue;
		if (properties != null) {
			if (appName != null) {
				if (key != null) {
					value = properties.getProperty(appName + "@" + key, defaultValue);
				}
			}
		}
		return value;
	}

}
