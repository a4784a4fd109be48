/*
 * Serves application settings from a static two-level map: the outer key is the application name,
 * the inner map holds that application's keys. The static initializer fills one group,
 * "bpm.config", once. Each typed getter goes through getValue and converts the raw string. A
 * getter returns the caller's default only when the group or key is missing.
 */
package com.renbetix.util.configuration;

import java.util.HashMap;
import java.util.Map;

public class AppConfigH2Impl implements ApplicationConfig {

	public AppConfigH2Impl() {
	}
	
	/**
	 * Table layout for settings. Each row is a section, name and value triple, and the UQ_NMTUPLE
	 * constraint allows one row per section and name pair.
	 */
	private static final String CONST_CREATE_APPCONFIG = "CREATE TABLE H_APPCONFIG\r\n" + 
			                                             "( \r\n" +
			                                             "APP_CFG_ID IDENTITY , \r\n" + 
			                                             "APP_CFG_SECTION VARCHAR(255), \r\n" + 
			                                             "APP_CFG_NAME VARCHAR(255), \r\n" +
			                                             "APP_CFG_VALUE LONGTEXT,\r\n" + 
			                                             "APP_CFG_COMMENT VARCHAR(255),\r\n" +
			                                             "CONSTRAINT PK_CFGID PRIMARY KEY (APP_CFG_ID),\r\n" +
			                                             "CONSTRAINT UQ_NMTUPLE UNIQUE (APP_CFG_SECTION,APP_CFG_NAME)\r\n" +
			                                             ")";
	/**
	 * Static, so every instance of this class reads the same map.
	 */
	static Map<String, Map<String, String>> staticStore = new HashMap<String, Map<String, String>>();

	static {


			if (staticStore != null) {
				Map<String, String> bpmConfig = new HashMap<String, String>();
				if (bpmConfig != null) {
					// how often the manger looks for new instances
					bpmConfig.put("engine.manager.interval", "30000");				
					// Such as invoke,terminate,eval,assign
					bpmConfig.put("engine.action.definitions", "invoke,terminate,assign,process,updatevar,dumpvar");
					// defs for each
					bpmConfig.put("engine.action.invoke", "com.haddentech.sdk.server.servlet.actions.InvokeActionHandlerImpl");
					bpmConfig.put("engine.action.terminate", "com.haddentech.sdk.server.servlet.actions.TerminateActionHandlerImpl");
					bpmConfig.put("engine.action.assign", "com.haddentech.sdk.server.servlet.actions.AssignActionHandlerImpl");
					bpmConfig.put("engine.action.process", "com.haddentech.sdk.server.servlet.actions.ProcessActionHandlerImpl");
					bpmConfig.put("engine.action.updatevar", "com.haddentech.sdk.server.servlet.actions.UpdateActionHandlerImpl");
					staticStore.put("bpm.config", bpmConfig);
				}
		} 
	}


	protected String getValue(String applName, String key) {
		String value = null;

		// An unknown application name returns null and prints nothing. A known name always prints
		// the lookup, showing "null" when the key is absent.
		Map<String, String> values = staticStore.get(applName);
		if (values != null) {
			value = values.get(key);
			System.out.println("ApplicationConfig[" + applName + "," + key + "] = " + value);
		}

		return value;
	}

	@Override
	public String getApplicationSetting(String AppName, String key) {
		return getValue(AppName, key);
	}

	@Override
	public Integer getApplicationSettingAsInteger(String AppName, String key, Integer defaultValue) {
		Integer retVal = defaultValue;

		String val = getValue(AppName, key);
		if (val != null) {
			// A present but non-numeric value throws NumberFormatException instead of falling back
			// to the default. For example, "30000" gives 30000, but "abc" throws.
			retVal = Integer.parseInt(val);
		}

		return retVal;
	}

	@Override
	public String getApplicationSettingAsString(String AppName, String key, String defaultValue) {
		String retVal = defaultValue;

		String val = getValue(AppName, key);
		if (val != null) {
			retVal = val;
		}

		return retVal;
	}

	@Override
	public Boolean getApplicationSettingAsBoolean(String AppName, String key, Boolean defaultValue) {
		Boolean retVal = defaultValue;

		String val = getValue(AppName, key);
		if (val != null) {
			// Any stored value other than "true" (case ignored) becomes false. A stored "yes"
			// therefore returns false, not the default.
			retVal = Boolean.parseBoolean(val);
		}

		return retVal;
	}

	@Override
	public String[] getApplicationSettingAsArray(String AppName, String key, String[] defaultValue) {
		String[] retVal = defaultValue;

		String val = getValue(AppName, key);
		// A value without a comma gives a one-element array, e.g. "a,b" gives [a, b] and "a" gives
		// [a].
		if (val != null) {
			retVal = val.split(",");
		}

		return retVal;
	}

	@Override
	public Map<String, String> getApplicationSettings(String AppName) {
		return null;
	}

}
