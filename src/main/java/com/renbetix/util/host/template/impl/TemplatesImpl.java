/*
 * Builds a template collection from an XML element: each Template child becomes a TemplateImpl,
 * kept both in document order in an array and in a map keyed by template name.
 */
package com.renbetix.util.host.template.impl;

import com.renbetix.util.host.template.Template;
import com.renbetix.util.host.template.Templates;
import com.renbetix.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplatesImpl implements Templates {
	
	private String name = null;
	private Map<String,Template> mapTemplates = new HashMap<String,Template>();
	/**
	 * Stays null when the element has no Template children, so getTemplates then returns null
	 * rather than an empty array.
	 */
	private Template[] templates = null;
	
	public TemplatesImpl(Element el) {
		
		if (el != null) {
			if (el.getAttribute("name") != null) 
				name = el.getAttribute("name");			
					
			TemplateImpl [] ts = XMLHelper.getChildArray(el, "Template", Node.ELEMENT_NODE, TemplateImpl.class);
			
			if (ts != null && ts.length > 0) {
				
				templates = new Template[ts.length];
				
				for(int index=0; index < ts.length; index++) {
					templates[index] = ts[index];	
					// A duplicate name replaces the earlier entry in the map, though both remain
					// in the array.
					mapTemplates.put(templates[index].getName(),templates[index]);
				}
			}
		}		
	}

	@Override
	public Template getTemplate(String key) {
		// Returns null for a name that no template carries.
		return mapTemplates.get(key);
	}

	@Override
	public Template[] getTemplates() {
		return templates;
	}
	
	@Override
	public String getName() {
		return name;
	}
}
