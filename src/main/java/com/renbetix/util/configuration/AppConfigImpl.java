/*
 * Answers settings lookups from a static in-memory map grouped by application name, filled once
 * when the class loads. All typed getters go through getValue, which logs each lookup in a known
 * group to standard output. A getter substitutes the caller's default only for a null lookup
 * result.
 */
package com.renbetix.util.configuration;

import java.util.HashMap;
import java.util.Map;

public class AppConfigImpl implements ApplicationConfig {

	public AppConfigImpl() {
	}


	/**
	 * Outer key is the AppName argument of the getters; "bpm.config" is the only group put here.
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

		// If the application group is missing, the lookup returns null and nothing is printed.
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
			// A non-numeric stored value throws NumberFormatException rather than returning
			// defaultValue.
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
			// Boolean.parseBoolean accepts only "true" in any case; every other stored string
			// yields false.
			retVal = Boolean.parseBoolean(val);
		}

		return retVal;
	}

	@Override
	public String[] getApplicationSettingAsArray(String AppName, String key, String[] defaultValue) {
		String[] retVal = defaultValue;

		String val = getValue(AppName, key);
		// A single value "x" with no comma gives [x]; "x,y" splits into [x, y].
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
