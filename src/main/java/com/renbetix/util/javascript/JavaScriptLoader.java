/*
 * Creates JavaScriptInstance objects from script text, given directly or read from a file, both
 * backed by DefaultJavaScriptInstanceImpl.
 */
package com.renbetix.util.javascript;

import com.renbetix.util.javascript.impl.DefaultJavaScriptInstanceImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class JavaScriptLoader {
	public static JavaScriptInstance loadScriptString(String scriptText) {
		return	new DefaultJavaScriptInstanceImpl(scriptText);
	}
	
	/**
	 * Reads the whole file as UTF-8 text; any exception, such as a missing file, is swallowed and
	 * null is returned.
	 */
	public static JavaScriptInstance loadScriptFile(String scriptFileName) {
		
		JavaScriptInstance instance = null;
		
		try {
			FileInputStream in = new FileInputStream(scriptFileName);
			
			if (in != null) {
				try {
					int read = -1;
					byte[] buffer = new byte[8092];
					
					ByteArrayOutputStream out = new ByteArrayOutputStream(8092);

					if (out != null && buffer != null) {
						// Copies in 8092-byte chunks until read returns -1 at end of file.
						while ((read = in.read(buffer)) > -1) {
							out.write(buffer, 0, read);
						}
						
						String scriptText = new String(out.toByteArray(),"utf-8");
						instance = new DefaultJavaScriptInstanceImpl(scriptText);
						
					}
				}
				finally {
					// Closes the stream even when reading or decoding fails.
					in.close();
				}				
			}
		}
		catch (Exception e) {
		}
		return instance;
	}
}
