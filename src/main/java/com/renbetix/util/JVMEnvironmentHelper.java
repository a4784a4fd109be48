package com.renbetix.util;

import java.io.PrintWriter;
import java.net.InetAddress;

/**
 * JVM environment helper. The setting lookups answer from JVM system properties;
 * the other lookups are stubs that return null or do nothing.
 * 
 */
public class JVMEnvironmentHelper {
	/**
	 * Starts at 0; any code may reassign it, since it is public, static and not final.
	 */
	static public int RUNTIME_OPTIMIZATION_LEVEL = 0;
	
	/**
	 * The system property of that name.
	 * 
	 * @param param
	 * @return the value, or null when unset
	 */
	public static String getAEDIBSetting(String param){
		// Callers get null for an unset setting, so they must apply their own defaults.
		return System.getProperty(param);
	}
	
	/**
	 * The system property of that name, else the default value.
	 *  
	 * @param param - string parameter to be obtained
	 * @param defaultValue - default value
	 * @return the value or defaultValue
	 */
	public static String getDefaultAEDIBSettingString(String param, String defaultValue){
		return System.getProperty(param, defaultValue);
	}
	
	/**
	 * Stub, always returns null.
	 *  
	 * @return null
	 */
	public static String getJVMAeDibVersion(){
		return null;
	}
	
	/**
	 * The system property of that name as a number, else the default value.
	 * 
	 * @return the value or defaultValue
	 */
	public static int getDefaultAEDIBSettingLong(String param, int defaultValue){
		return Integer.getInteger(param, defaultValue);
	}
	
	/**
	 * System property jvm.environment.path, by default the working directory.
	 * 
	 * @return the environment path
	 */
	public static  String getJVMEFEnvironmentPath(){
		return System.getProperty("jvm.environment.path", System.getProperty("user.dir"));
	}
	
	/**
	 * Stub, always returns null.
	 * 
	 * @return null
	 */
	public static String getJVMDebugLocation(){
		return null;
	}
	
	/**
	 * Stub, always returns null.
	 * 
	 * @return null
	 */
	public static String getPrefixTypeExtension(){
		return null;
	}
	
	/**
	 * This host's address, the loopback address when the host name does not resolve.
	 * 
	 * @return the address
	 */
	public static String getSystemIPAddress(){
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
	
	/**
	 * System property jvm.net.config.port, by default 1029 (NetworkListener's default port).
	 * 
	 * @return the port
	 */
	public static int getJVMNetConfigPort(){
		return Integer.getInteger("jvm.net.config.port", 1029);
	}
	
	/**
	 * Stub, does nothing.
	 * 
	 * @param enable
	 */
	public static void setBuildEnvironment(boolean enable){
		return;
	}
	
	/**
	 * Stub, does nothing; output still goes to System.out.
	 * 
	 * @param writer
	 */
	public static void setDbgOutWriter(PrintWriter writer){
		return;
	}
	
	/**
	 * The system property of that name.
	 * 
	 * @param paramName
	 * @return the value, or null when unset
	 */
	public static String getEnvInstanceProperty(String paramName){
		return System.getProperty(paramName);
	}
	
	/**
	 * Method to simply print the debug out to the system application console/server
	 * 
	 * @param strMessage
	 */
	public static void DbgOut(String strMessage){
		// PrintStream.println reports I/O problems through its error flag rather than throwing, so
		// this catch only sees runtime exceptions.
		try{
			System.out.println(strMessage);				
		}catch(Exception e){
			// The fallback repeats the original message together with the exception text.
			System.out.println("JVMEnvironmentHelper::DbgOut:Exception:" + e.toString() + "\nMessage:"  + strMessage);
		}
	}
}
