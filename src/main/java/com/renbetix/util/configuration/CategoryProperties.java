/*
 * Properties scoped to one category. After the copying constructor and after every load call,
 * filterProperties keeps only keys that start with the category name and a dot, stored without
 * that prefix. The category name itself is then stored under "name".
 */
package com.renbetix.util.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class CategoryProperties extends Properties {

	private static final long serialVersionUID = -7583436346155920451L;

	
	protected String categoryName = null;
	
	public CategoryProperties(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public CategoryProperties(String categoryName, Properties properties) {
		this.categoryName = categoryName;
		this.putAll(properties);
		filterProperties(this.categoryName);
	}
	
	/**
	 * Keeps only the keys prefixed with the category name plus a dot, stored
	 * without that prefix, and adds the category as "name".
	 */
	protected void filterProperties(String cn) {
		
		// The loop walks this snapshot so that entries can be removed from this map while
		// iterating.
		Properties temp = new Properties();
		if(temp != null) {
			temp.putAll(this);
			
			for(Object keyObj : temp.keySet() ) {
				String key = (String)keyObj;
				
				String check = cn + ".";
				
				if(key.startsWith(check)) {
					key = key.substring(check.length());
					put(key, get(keyObj));
				}
				
				// Every original key is removed, including matched ones, whose values were just
				// re-added under the short key. For example, category "db" turns "db.url" into
				// "url" and drops "app.x".
				remove(keyObj);
			}
			
			// Overwrites any filtered "name" entry, such as one that came from "db.name".
			put("name", categoryName);
		}
		
	}

	@Override
	public synchronized void load(InputStream inputStream) throws IOException {
		super.load(inputStream);
		// Filtering runs again after each load, so keys shortened by an earlier load are dropped
		// unless they still start with the prefix.
		filterProperties(categoryName);
	}

	@Override
	public synchronized void load(Reader reader) throws IOException {
		super.load(reader);
		filterProperties(categoryName);
	}

	@Override
	public synchronized void loadFromXML(InputStream inputStream) throws IOException,
		InvalidPropertiesFormatException {
		super.loadFromXML(inputStream);
		filterProperties(categoryName);
	}

}
