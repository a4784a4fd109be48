/*
 * Returns the last path segment of catalina.base as the instance directory name, or null when that
 * property is unset.
 */
package com.renbetix.util.configuration;

public class TomcatHelper {
	
	
	public static String getInstanceDirectory() {
		String dir = null;
		
		try  {
			
			if(System.getProperty("catalina.base") != null) {
				dir = System.getProperty("catalina.base");
				// Backslashes are turned into slashes so Windows paths split the same way. For
				// example, C:\tomcat\inst1 gives inst1.
				dir = dir.replace('\\','/');
				if (dir.contains("/")) {
					dir = dir.substring(dir.lastIndexOf("/") + 1);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dir;
	} 

}
