package com.renbetix.util.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptableManager {

	protected static Map<String, ScriptableData> registeredData = new HashMap<String, ScriptableData>();
	
	private ScriptableManager() {
	}
	
	public static ScriptableManager getManager() {
		// Returns a new instance on every call; only the static map is shared.
		return new ScriptableManager();
	}
	
	
	/**
	 * 
	 * Support various templates.
	 * 
	 * 
	 * @param templateName will be part of config query to get template
	 * @return will return null if no configuration is available
	 */
	public ScriptableTemplate getTemplate(String templateName) {
		ScriptableTemplate template = null;
		
		// A null configuration gives a null template.
		if(ApplicationConfiguration.getConfiguration() != null ) {
			
			// Read once from application "ScriptableManagerTemplate" under templateName and
			// captured as is; null if unset.
			String templateData = ApplicationConfiguration.getConfiguration().getApplicationSetting("ScriptableManagerTemplate", templateName);
			
			template = new ScriptableTemplate() {
				
				@Override
				public String processTemplate(List<ScriptableData> variables) {
					// no substitution is done; the stored template is returned as is
					
					return templateData;
				}
			};
			
		}
		
		
		return template;
		
	}
	
	

}
