/*
 * Static helpers for an HTTP server. They build response header lines and date strings, parse a
 * raw request head into Properties for readCookieProperty to read, and generate small HTML
 * fragments. Handler class names and other web settings are read from, and written back to, a
 * properties file under the environment path from JVMEnvironmentHelper. Sessions are buckets in a
 * shared map keyed by session id, each mirrored to a serialized file so a missing entry can be
 * reloaded. Asynchronous tasks sit in a second shared map under keys built from their hash codes,
 * and callers keep the returned key to fetch or remove them.
 */
package com.renbetix.util.net.web;

import com.renbetix.util.JVMEnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPUtil
{
	/**
	 * Line terminator appended to each header line built here, as HTTP header lines require.
	 */
	public static final String	CONST_CRLF					= "\r\n";
	/**
	 * Appended to the environment path from JVMEnvironmentHelper to locate the file read by
	 * getWebProperty and rewritten by setWebProperty.
	 */
	public static final String PROPERTIES_WEB = "/web.properties";
  
  	/**
  	 * Returns a fixed Server header line that already ends in CRLF, ready to concatenate into a
  	 * response head.
  	 */
  	public static String getHeaderServer()
  	{
  		return "Server: Microsoft-IIS/5.0\r\n";
  	}
  	
  	/**
  	 * Stamps the current time through getHeaderDate(Date).
  	 */
  	public static String getHeaderDate()
  	{
  	  return getHeaderDate(new Date());  
  	}
  	/**
  	 * Builds a full header line with the "Date: " prefix and CRLF, in the default zone with English
  	 * names. A null date gives "", so callers can concatenate without checks. "HH" prints hours 00
  	 * to 23.
  	 */
  	public static String getHeaderDate(Date dt)
  	{
  		String	strDate = "";
  		try
  		{
  			if (dt != null)
  			{
  			  SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US); 
  			  strDate = "Date: " + df.format(dt) + CONST_CRLF;
  			}
  		}
  		catch (Exception e)
  		{
  		  strDate = "";
  		}
  		return strDate;
  	}
  	/**
  	 * Uses the same pattern and default zone as getHeaderDate, but returns the bare formatted text
  	 * with no "Date: " prefix or CRLF; null gives "".
  	 */
  	public static String getHTTPDate(Date dt)
  	{
  		String	strDate = "";
  		try
  		{
  			if (dt != null)
  			{
  			  SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US); 
  			  strDate = df.format(dt);
  			}
  		}
  		catch (Exception e)
  		{
  		  strDate = "";
  		}
  		return strDate;
  	}
  	
  	public static String getHeaderDateGMT()
  	{
  	  return getHeaderDateGMT(new Date());  
  	}

  	/**
  	 * Puts dashes between day, month and year and forces the GMT zone, so the output does not
  	 * depend on the server's zone; the line carries the "Date: " prefix and CRLF, and null gives
  	 * "".
  	 */
  	public static String getHeaderDateGMT(Date dt)
  	{
  		String	strDate = "";
  		try
  		{
  			if (dt != null)
  			{
  			  SimpleDateFormat df = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss z", Locale.US); 
  			  df.setTimeZone(TimeZone.getTimeZone("GMT"));
  			  strDate = "Date: " + df.format(dt) + CONST_CRLF;  			  
  			}
  		}
  		catch (Exception e)
  		{
  		  strDate = "";
  		}
  		return strDate;
  	}

  	/**
  	 * 
  	 * @param dt - Calendar to modify and format to GMT String
  	 * @param rollField - int (ex) Calendar.SECOND
  	 * @param cIncrement int (ex) 1
  	 * @return GMT formatted string
  	 */
  	public static String getExpiresHTTPDate(Calendar dt, int rollField, int cIncrement)
  	{
  		String	strDate = "";
  		try
  		{
  			if (dt != null)
  			{
  				// This moves the caller's Calendar itself, so the caller sees the shifted time
  				// afterwards; add carries into larger fields, so 59 seconds plus 1 with
  				// Calendar.SECOND lands in the next minute.
  				dt.add(rollField, cIncrement);
  				SimpleDateFormat df = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss z", Locale.US); 
  				df.setTimeZone(TimeZone.getTimeZone("GMT"));
  				strDate = df.format(new Date(dt.getTimeInMillis()));
  			}
  		}
  		catch (Exception e)
  		{
  			strDate = "";
  			System.out.println("HTTPUtil::getExpiresHTTPDate:Exception:"+e.toString());
  		}
  		return strDate;
  	}
  	
  	
  	
	public static Collection parseURLArguments(String strURLArguments) {
		return null;
	}

  
    /**
     * Builds a three-cell banner table with strBannerText in the middle cell, passes it with the
     * key aedib.tool.html.banner to JVMEnvironmentHelper.getDefaultAEDIBSettingString and returns
     * that call's result; any exception gives null.
     */
    public static String getDefaultPageHeader(String strBannerText)
    {
    	String strRet = null;
    	try
    	{
    		StringBuffer sb = new StringBuffer();
    		if (sb != null)
    		{
    			sb.append("<table width=100% border=0 cellpadding=0 cellspacing=0>");
    			sb.append("<tr>");
    			sb.append("<td width=61px height=71px background='./http/images/JVMBasket.JPG'  ></td>");
    			sb.append("<td nowrap background='./http/images/JVMBackground.jpg'><FONT style='color:white;font-family:Arial;font-weight:bold;font-size:20pt;padding-left:10px;'>");
    			sb.append(strBannerText);
    			sb.append("</FONT></td>");
    			sb.append("<td width=145px background='./http/images/JVMLevyLogo.JPG'></td>");
    			sb.append("</tr>");
    			sb.append("</table>");
    		}
    		strRet = JVMEnvironmentHelper.getDefaultAEDIBSettingString("aedib.tool.html.banner",sb.toString());
    	}
    	catch (Exception e) { strRet = null; }
    	return strRet;
    }

    
    /**
     * Splits on CR and LF as single characters, so blank lines are skipped. A line with no name
     * before a ':', such as a request line, is skipped. A repeated header name keeps only the last
     * value.
     */
    public static Properties convertHeaderToProperties(String strHeader)
    {
    	Properties retProps = null;
        try
        {
        	retProps = new Properties();
        	if (retProps != null)
        	{
        		// A null header throws in this constructor, and the catch then returns null
        		// instead of an empty Properties.
        		StringTokenizer stHeaders = new StringTokenizer(strHeader,"\r\n");
        		if (stHeaders != null)
        		{
            		while (stHeaders.hasMoreElements())
            		{
            			String strItem = (String)stHeaders.nextElement();
            			// Only the first ':' splits the line, so "Host: a:80" gives name "Host"
            			// and value "a:80"; spaces around the value are dropped.
            			int cMarker = strItem.indexOf(":");
            			// The name must be non-empty and contain no space, so "GET /a:b HTTP/1.1"
            			// is rejected because spaces come before its colon.
            			if ((cMarker > 0) && (strItem.substring(0, cMarker).indexOf(' ') < 0))
            			{
            				String strPropName = strItem.substring(0, cMarker);
            				String strPropVal = strItem.substring(cMarker + 1).trim();
            				retProps.setProperty(strPropName, strPropVal);
            			}
            		}   				
        		}
     		
        	}
        }
        catch (Exception e) { retProps = null; }
        return retProps;
    }
    
    /**
     * The value runs from after "key=" to the next ";" or to the end. With "a=1; b=2", key "a"
     * gives "1" and key "b" gives "2". The key must start a pair, so key "a" does not match
     * "xa=3". A null key gives null.
     */
    public static String readCookieProperty(Properties propHttpHeader, String strKey) {
    	String strRet = null;
        try
        {
        	if (propHttpHeader != null)
        	{
        		// Header names match exactly, so only a header stored by convertHeaderToProperties
        		// under the spelling "Cookie" is found.
        		String strCookies 	= propHttpHeader.getProperty("Cookie");
        		if (strCookies != null)
        		{
        			String strPropStart = strKey.trim() + "=";
        			int cPropertyStart = strCookies.indexOf(strPropStart);
        			// A match counts only when the text before it, after trimming, ends with ";".
        			// For key "b" in "ab=1; b=2" the first hit at index 1 follows "a", so the
        			// search resumes and stops at index 6 after "; ". A hit at index 0 is accepted
        			// without the check, and -1 ends the loop.
        			while ((cPropertyStart > 0) && !(";" + strCookies.substring(0, cPropertyStart)).trim().endsWith(";"))
        			{ cPropertyStart = strCookies.indexOf(strPropStart, cPropertyStart + 1); }
        			if (cPropertyStart > -1)
        			{
        				// Searching for ";" from the match start ends the value where the next
        				// pair begins, so "a=1; b=2" with key "a" yields "1".
        				int cPropertyEnd = strCookies.indexOf(";",cPropertyStart);
        				if (cPropertyEnd > -1)
        				{
        					strRet = strCookies.substring(cPropertyStart + strPropStart.length(), cPropertyEnd);
        				}
        				else
        				{
        					strRet = strCookies.substring(cPropertyStart + strPropStart.length());
        				}//end if // cPropertyEnd > -1
        			}//end if // cPropertyStart > -1
        		}//end if // strCookies != null 
        	}//end if // propHttpHeader != null
        }//end try
        catch (Exception e) { strRet = null; }
		return strRet;
	}
    
    /**
     * Uses the caption "Details" and wraps the details in a textarea; on failure returns strDesc
     * alone.
     */
    public static String generateDetailBlock(String strDesc, String strDetails)
    {
    	String strHTML	= null;
        try  
        { strHTML = generateDetailBlock(strDesc, strDetails, "Details",false); }
        catch (Exception e) { strHTML = strDesc; }
    	return strHTML;
    }

    /**
     * Writes strDesc, then a clickable caption span, then a hidden div holding the details. The
     * span's onclick calls a page script toggleDetails with itself and the first div inside the
     * outer div, so a div inside strDesc would be targeted instead. With bPreFormatted true,
     * strDetails goes in as markup; with false, it shows as text in a 10-row textarea.
     */
    public static String generateDetailBlock(String strDesc, String strDetails, String strDetailsCaption, boolean bPreFormatted)
    {
    	StringBuffer strHTML	= new StringBuffer();
        try  
        { 
        	strHTML.append("<div class=\"divOuterDetails\">");
        	strHTML.append(strDesc);
        	strHTML.append("<span class=\"spanDetails\" onclick=\"toggleDetails(this,this.parentNode.getElementsByTagName('div').item(0))\" >");
        	strHTML.append("<img src='./http/images/down_arrow.gif' id='imgArrow' />");
        	strHTML.append(strDetailsCaption);
        	strHTML.append("</span>");
        	strHTML.append("<div style='display:none;'>");
        	if (bPreFormatted)
        	{
        	  strHTML.append(strDetails);
        	}
        	else
        	{
            	strHTML.append("<TEXTAREA rows=10 style='width:100%;margin-top:5px;'>");
            	strHTML.append(strDetails);
            	strHTML.append("</TEXTAREA>");
        	}//end if // bPreFormatted
        	strHTML.append("</div></div>");
        }//end try
        catch (Exception e) { strHTML.setLength(0); strHTML.append(strDesc); }
    	return strHTML.toString();
    }

	/**
	 * Maps a moniker to a handler class name through the web property "http." plus the moniker, so
	 * "status" reads http.status. The result is null when the key is absent or the lookup fails.
	 * Debug output appears only above optimization level 14, and errors above level 2.
	 */
	public static String resolveHTTPHandlerClass(String strMoniker) {
    	String	strRetClass	= null;
        try
        {
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass:"+strMoniker); }
    		strRetClass = getWebProperty("http." + strMoniker);
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass("+strMoniker+"):" + strRetClass); }
        }
        catch (Exception e) 
        { 
        	strRetClass	= null; 
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 2) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass:Exception:"+e.toString()); }
        }
		return strRetClass;
	}

	/**
	 * Same lookup with the "jspl." prefix, so "page" reads jspl.page.
	 */
	public static String resolveJSPLHandlerClass(String strMoniker) {
    	String	strRetClass	= null;
        try
        {
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass:"+strMoniker); }
    		strRetClass = getWebProperty("jspl." + strMoniker);
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass("+strMoniker+"):" + strRetClass); }
        }
        catch (Exception e) 
        { 
        	strRetClass	= null; 
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 2) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::resolveHTTPHandlerClass:Exception:"+e.toString()); }
        }
		return strRetClass;
	}

	/**
	 * Reads the properties file again on every call, with no caching. If the file is missing or
	 * cannot be opened, the key comes from JVMEnvironmentHelper.getAEDIBSetting instead. If the
	 * file opens but lacks the key, null is returned with no fallback.
	 */
	public static String getWebProperty(String strProp) {
    	String	strRetValue			= null;
        try
        {
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty:"+strProp); }
    		Properties	props	= new Properties();
    		if (props != null)
    		{
    			FileInputStream	fin	= null;
    			String			strFileName	= JVMEnvironmentHelper.getJVMEFEnvironmentPath() + PROPERTIES_WEB;
    			File f =  new File(strFileName);
    			if (f.exists())
    			{
    				try { fin = new FileInputStream(strFileName); }
    				catch (Exception e) 
    				{
    					fin	= null;
    		    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty:FileError(" + JVMEnvironmentHelper.getJVMEFEnvironmentPath() + PROPERTIES_WEB + "):" + e.toString()); }
    				}//end try ...
    				if (fin == null)
    				{
	    		    	if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
	    		    	{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty:using aedib.properties"); }
	    		    	// try to use the aedib.properties file
	    		    	strRetValue = JVMEnvironmentHelper.getAEDIBSetting(strProp);
    				}
    				else
    				{
    					// load the web properties
    					try { props.load(fin); }
    					finally { fin.close(); }
    					strRetValue = props.getProperty(strProp);
    					props = null;
    				}//end if ...
    			}
    			else
    			{
	    	    	if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
	    	    	{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty:using aedib.properties"); }
	    	    	// try to use the aedib.properties file
	    	    	strRetValue = JVMEnvironmentHelper.getAEDIBSetting(strProp);
    			}//end if ...
        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
        		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty("+strProp+"):" + strRetValue); }
    		}//end if // props
        }
        catch (Exception e) 
        { 
        	strRetValue	= null; 
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 2) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::getWebProperty:Exception:"+e.toString()); }
        }
		return strRetValue;
	}

	/**
	 * Loads the whole file, sets the key and writes all entries back under the fixed header
	 * comment, returning the key's previous value or null if it was new. The file must already
	 * exist: a missing file throws on open and nothing is written. Properties.store writes its own
	 * format, so hand-written comments and the original key order are lost. A null value throws in
	 * setProperty before the write and returns null.
	 */
	public static String setWebProperty(String strProp, String strVal) {
    	String	strRetValue			= null;
        try
        {
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::setWebProperty:"+strProp+"="+strVal); }
    		Properties	props	= new Properties();
    		if (props != null)
    		{
    			String	strFullPath = JVMEnvironmentHelper.getJVMEFEnvironmentPath() + PROPERTIES_WEB;
				FileInputStream fis = new FileInputStream(strFullPath);
				if (fis != null)
				{ 
					try { props.load(fis); }
					finally { fis.close(); }
					strRetValue = (String)props.setProperty(strProp, strVal);
					FileOutputStream fout = new FileOutputStream(strFullPath);
					if (fout != null)
					{
						try { props.store(fout, "This file is system maintained.\r\nDo not manually edit the contents.\r\n"); }
						finally { fout.close(); }
					}
				}
    			props = null;
    		}//end if // props
        }
        catch (Exception e) 
        { 
        	strRetValue	= null; 
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 2) 
    		{ JVMEnvironmentHelper.DbgOut("HTTPUtil::setWebProperty:Exception:"+e.toString()); }
        }
		return strRetValue;
	}

		

	/**
	 * Session buckets by id. A plain HashMap, so each access in this class happens while
	 * synchronized on it.
	 */
	protected static final HashMap	g_hashSessionData	= new HashMap();
	
	/**
	 * Async tasks by their "aio_" key; the concurrent map lets register, lookup and removal run
	 * without a lock.
	 */
	protected static final ConcurrentHashMap  g_hashAsynchData	= new ConcurrentHashMap();
	
	/**
	 * Finds a session in three steps: the in-memory map, then the session file, then a new empty
	 * bucket stored in the map. A bucket read from file is returned without being stored in the
	 * map, so later lookups read the file again. A new bucket reaches its file only when
	 * putHTTPSessionObject or persistHTTPSessionObjects runs. The file read holds the map lock, so
	 * lookups for every session wait on it. A null id gives null.
	 */
	protected static Object __getSessionBucket(String strSessionId)
	{
		HTTPSessionBucket objBucket = null;
		try
		{
			if ((strSessionId != null) && (g_hashSessionData != null))
			{
				synchronized(g_hashSessionData)
				{
					objBucket = (HTTPSessionBucket)g_hashSessionData.get(strSessionId);
					if (objBucket == null)
					{
						// try to load from persisted session
						objBucket = (HTTPSessionBucket)__unpersistHTTPSession(strSessionId);
						if (objBucket == null)
						{
							// new session
							objBucket = new HTTPSessionBucket();
							if (objBucket != null)
							{ g_hashSessionData.put(strSessionId, objBucket); }
						}
					}// reuse 
				}//
			}
		}
		catch (Exception e) { objBucket = null; }
		return objBucket;
		
	}
	
	/**
	 * Returns a random 36-character UUID string with hyphens, typed as Object; no bucket is
	 * created for it here.
	 */
	public static Object getHTTPSessionId()
	{
	  return UUID.randomUUID().toString();
	}

	/**
	 * Looking up an unknown id creates and stores an empty bucket as a side effect; an absent key
	 * gives null.
	 */
	public static Object getHTTPSessionObject(String strSessionId, String strKey)
	{
		Object retObj = null;
		try
		{
			HTTPSessionBucket hmSession = (HTTPSessionBucket)__getSessionBucket(strSessionId);
			if (hmSession != null)
			{
				retObj = hmSession.get(strKey); 
			}
		}
		catch (Exception e) { retObj = null; }
		return retObj;
	}

	public static HTTPSessionBucket getHTTPSessionObjects(String strSessionId)
	{
		HTTPSessionBucket hmSession = null;		
		try
		{
			hmSession = (HTTPSessionBucket)__getSessionBucket(strSessionId);
		}
		catch (Exception e) 
		{ 
		  hmSession = null;
      	  if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) { JVMEnvironmentHelper.DbgOut("HTTPUtil:getHTTPSessionObjects:Exception:" + e.toString()); }
		}
		return hmSession;
	}

	/**
	 * A null bucket falls back to the session's current bucket, which is created empty for an
	 * unknown id. Returns whether serialization to the session file succeeded.
	 */
	public static boolean persistHTTPSessionObjects(String strSessionId, HTTPSessionBucket hsb)
	{
		boolean bRet = false;
		try
		{
			if (hsb == null)
			{
				// fall back to the session's current bucket
				hsb = getHTTPSessionObjects(strSessionId);
			}
			bRet = __persistHTTPSession(strSessionId, hsb);
		}
		catch (Exception e) { bRet = false; }
		return bRet;
	}

	/**
	 * Stores the value, then rewrites the whole bucket to its session file on every call, and
	 * returns the key's previous value. A failed write is ignored and does not change the return
	 * value.
	 */
	public static Object putHTTPSessionObject(String strSessionId, String strKey, Object objSessionData)
	{
		Object retObj = null;
		try
		{
			HTTPSessionBucket hmSession = (HTTPSessionBucket)__getSessionBucket(strSessionId);
			if (hmSession != null)
			{
				retObj = hmSession.put(strKey, objSessionData); 
				__persistHTTPSession(strSessionId,hmSession);
			}
		}
		catch (Exception e) { retObj = null; }
		return retObj;
	}
	/**
	 * Sessions persist as files named by the session id, in the directory of setting
	 * http.session.path (by default java.io.tmpdir).
	 */
	protected static File __getSessionFile(String strSessionId)
	{
		return new File(JVMEnvironmentHelper.getDefaultAEDIBSettingString("http.session.path", System.getProperty("java.io.tmpdir")), strSessionId);
	}

	/**
	 * Overwrites the session file with the serialized bucket. Returns true only if writeObject
	 * completes; a non-serializable value inside gives false, possibly after the file was already
	 * opened and truncated.
	 */
	protected static boolean __persistHTTPSession(String strSessionId, Serializable objSessionData)
	{
		boolean bRet = false;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(__getSessionFile(strSessionId))))
		{
			out.writeObject(objSessionData);
			bRet = true;
		}
		catch (Exception e) { bRet = false; }
		return bRet;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read back, for example when a stored
	 * class can no longer be loaded.
	 */
	protected static Object __unpersistHTTPSession(String strSessionId)
	{
		Object retObject = null;
		File f = __getSessionFile(strSessionId);
		if (f.exists())
		{
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
			{
				retObject = in.readObject();
			}
			catch (Exception e) { retObject = null; }
		}
		return retObject;
	}

	public static String removeSimpleSessionText(String strSessionId) {
		return null;
	}
	
	public static String getSimpleSessionText(String strSessionId) {
		return null;
	}
	
	/**
	 * The key is "aio_" plus the task's hashCode, so hashCode 42 gives "aio_42" and -7 gives
	 * "aio_-7". Two tasks with equal hash codes share a key, and the later one replaces the
	 * earlier. A null task gives null.
	 */
	public static String registerAsyncTask(IAsynchHTTPTask task)
	{
		String	strKey = null;
		try
		{
			if (task != null)
			{
				strKey = "aio_" + task.hashCode();
				g_hashAsynchData.put(strKey, task);
			}
		}
		catch (Exception e) { strKey = null; }
		return strKey;
	}
	/**
	 * The null check matters because ConcurrentHashMap rejects null keys; an unknown key gives
	 * null.
	 */
	public static IAsynchHTTPTask getAsyncTask(String strTask)
	{
		IAsynchHTTPTask task = null;
		try
		{
			if (strTask != null)
			{
				task = (IAsynchHTTPTask)g_hashAsynchData.get(strTask);
			}
		}
		catch (Exception e) { task = null; }
		return task;
	}
	public static void unregisterAsynchTask(String strTask) 
	{
		try
		{
			if (strTask != null)
			{
				g_hashAsynchData.remove(strTask);
			}
		}
		catch (Exception e) { ; }		
		return;
	}
	/**
	 * Rebuilds the key from hashCode, so the task's hashCode must be unchanged since registration.
	 */
	public static void unregisterAsynchTask(IAsynchHTTPTask task)
	{
		try
		{
			if (task != null)
			{
				g_hashAsynchData.remove("aio_" + task.hashCode());
			}
		}
		catch (Exception e) { ; }		
		return;
	}
	
}
