/*
 * Contract for reading settings by application name and key. It has typed getters that fall back
 * to a caller-supplied default, and one call that returns all of an application's settings as a
 * map.
 */
package com.renbetix.util.configuration;

import java.util.Map;

public interface ApplicationConfig {

	String getApplicationSetting(String AppName, String key);

	Integer getApplicationSettingAsInteger(String AppName, String key, Integer defaultValue);

	String getApplicationSettingAsString(String AppName, String key, String defaultValue);

	Boolean getApplicationSettingAsBoolean(String AppName, String key, Boolean defaultValue);

	String[] getApplicationSettingAsArray(String AppName, String key, String[] defaultValue);

	Map<String, String> getApplicationSettings(String AppName);

}
