/*
 * Contract for a named group of variables whose values can be fetched by variable name.
 */
package com.renbetix.util.configuration;

public interface ScriptableData {
	
	
	public String getNamepace();
	
	public String[] getVariables();
	
	public String getVariableValue(String variableName);

}
