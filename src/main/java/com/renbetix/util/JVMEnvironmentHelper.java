package com.renbetix.util;

import java.io.PrintWriter;

/**
 * JVM environment helper. The setting lookups in this class are stubs that
 * return null or zero; only DbgOut does actual work.
 * 
 */
public class JVMEnvironmentHelper {
	/**
	 * Starts at 0; any code may reassign it, since it is public, static and not final.
	 */
	static public int RUNTIME_OPTIMIZATION_LEVEL = 0;
	
	/**
	 * Stub, always returns null.
	 * 
	 * @param param
	 * @return null
	 */
	public static String getAEDIBSetting(String param){
		// Callers get null for every setting, so they must apply their own defaults.
		return null;
	}
	
	/**
	 * Stub, always returns null; the default value is ignored.
	 *  
	 * @param param - string parameter to be obtained
	 * @param defaultValue - default value
	 * @return null
	 */
	public static String getDefaultAEDIBSettingString(String param, String defaultValue){
		return null;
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
	 * Stub, always returns 0; the default value is ignored.
	 * 
	 * @return 0
	 */
	public static int getDefaultAEDIBSettingLong(String param, int defaultValue){
		// The int result is 0 for every param, even when defaultValue is non-zero.
		return 0;
	}
	
	/**
	 * Stub, always returns null.
	 * 
	 * @return null
	 */
	public static  String getJVMEFEnvironmentPath(){
		return null;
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
	 * Stub, always returns null.
	 * 
	 * @return null
	 */
	public static String getSystemIPAddress(){
		return null;
	}
	
	/**
	 * Stub, always returns 0.
	 * 
	 * @return 0
	 */
	public static int getJVMNetConfigPort(){
		return 0;		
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
	 * Stub, always returns null.
	 * 
	 * @param paramName
	 * @return null
	 */
	public static String getEnvInstanceProperty(String paramName){
		return null;		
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
