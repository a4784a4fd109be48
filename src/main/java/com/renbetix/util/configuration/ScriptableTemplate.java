package com.renbetix.util.configuration;

import java.util.List;

/**
 * Builds output text from the given variable sets.
 */
public interface ScriptableTemplate {
	
	/**
	 * 
	 * 
	 * @param variables
	 * @return will return the fillable data
	 */
	public String processTemplate(List<ScriptableData> variables);

}
