package com.renbetix.util.net.web;

import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;
import com.renbetix.util.xml.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * HTMLFile is a HTMLRenderer that provides access to the underlying Local System data files.
 * 
 * TODO: Implement Environment Configuration for "locked" local file system areas. 
 *
 */
public class HTMLFile implements IHTMLRenderer {

	@Override
	public int Render(String strURI, String strURIRoot, String strURIArgs, DataInputStream inData, PrintStream outStream) {
    	// Local
		int retCode = 0;
		
		// Let's render and HTML request via HTTP
		try {
			// Trace Remaining Request Parameter Arguments
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) {
				com.renbetix.util.JVMEnvironmentHelper.DbgOut("HTMLFile::Render:" + strURI);
    		}
        	
        	// **** SECURITY: DO NOT PARSE OR LOCALLY MODIFY strURI, JUST ROUTE IT, ****
        	strURI = XMLUtil.unescapeUTF8URL(strURI);

        	// Trace Remaining Request Parameter Arguments
    		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) {
				com.renbetix.util.JVMEnvironmentHelper.DbgOut("HTMLFile::Render[SAFE]:" + strURI);
    		}
        	
        	// Check...
        	File fileSrc = null;
        	if ((strURIArgs != null) && (strURIArgs.trim().length() > 0)) {
            	// Trace Remaining Request Parameter Arguments
        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) {
					com.renbetix.util.JVMEnvironmentHelper.DbgOut("HTMLFile::Render:strURIArgs:" + (strURIArgs.indexOf("=")+1));
        		}
        		// Hopefully XMLUtil.unescape URI above already performed decode
            	fileSrc = new File(strURIArgs.substring(strURIArgs.indexOf("=")+1));
        	} else {
	        	fileSrc = new File(JVMEnvironmentHelper.getJVMEFEnvironmentPath() + strURI);
	        	// Simply Check to see if the path entry exists
		        if (!fileSrc.exists()) {
					// Fall back to the content under /http
					if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 34) {
						com.renbetix.util.JVMEnvironmentHelper.DbgOut(
								"HTMLFile::Render:StillMissing:Try-Under-http:" + 
								com.renbetix.util.JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "/http" + strURI);
			        }
			        fileSrc = new File(JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "/http" + strURI);
				}
        	}

        	// Check
        	if ((fileSrc != null) && (fileSrc.exists()) && isInsideBase(fileSrc)) {
        		if (fileSrc.isDirectory()) {
						// *** Create a default HEADER
	        		outStream.print(
            			"HTTP/1.0 200 OK" + jCrLf +
	    					"Server: Microsoft-IIS/5.0" + jCrLf +
	    					HTTPUtil.getHeaderDate() +
	    					"Content-Type: text/html" + jCrLf +
	    					jCrLf);
	        				
					outStream.print("<html><header><title>Directory Listing for " + escapeHTML(strURI) + "</title></header><body>");
						File[] dirFiles = fileSrc.listFiles();
						if (dirFiles != null) {
							for(int nFile=0;nFile<dirFiles.length;nFile++) {
								outStream.print("<a href='" + escapeHTML(strURI + "/" + dirFiles[nFile].getName()) + "' >" + escapeHTML(dirFiles[nFile].getName()) + "</a><br/>");
							}
						}
	        		outStream.print("</body></html>");
	        	} else {
	            	// Lock-N-Load (Safe)
		        	FileInputStream fr = new FileInputStream(fileSrc);
		        	// ** Did Read
		        	if (fr != null) {
		        	// - what MIME does this send as?
		        	String strCheck = fileSrc.getName().toLowerCase();
		        	String strMimeType = null;
		        	if (strCheck.endsWith(".gif")) {
		        		strMimeType = "image/gif";
		        	} else if (strCheck.endsWith(".tif")) {
		        		strMimeType = "image/tiff";
		        	} else if (strCheck.endsWith(".jpg")) {
		        		strMimeType = "image/jpeg";
		        	} else if (strCheck.endsWith(".js")) {
		        		strMimeType = "application/x-javascript";
		        	} else if (strCheck.endsWith(".class")) {
		        		strMimeType = "x-java-vm";
		        	} else if (strCheck.endsWith(".jar")) {
		        		strMimeType = "application/x-java-archive";
		        	} else if (strCheck.endsWith(".htc")) {
		        		strMimeType = "text/x-component";
		        	} else if (strCheck.endsWith(".doc")) {
		        		strMimeType = "application/msword; charset=utf-8";
		        	} else if (strCheck.endsWith(".xls")) {
		        		strMimeType = "application/vnd.ms-excel; charset=utf-8";
		        	} else if (strCheck.endsWith(".css")) {
		        		strMimeType = "text/css";
		        	} else if (strCheck.endsWith(".xsl")) {
		        		strMimeType = "text/xml";
		        	} else if (strCheck.endsWith(".xslt")) {
		        		strMimeType = "text/xml";
		        	} else if (strCheck.endsWith(".xml")) {
		        		strMimeType = "text/xml";
		        	} else {
		        		// See if we can obtain the MIME Type from System Configuration...
		        		//<li>mime.ext.typehtml=text/html</li>
		        		try {
		        			String strMIMEProp = strCheck.substring(strCheck.lastIndexOf("."));
			        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 34) {
								JVMEnvironmentHelper.DbgOut("HTMLFile::Render:strMIMEProp:mime.ext.type" + strMIMEProp);
			        		}
			        		strMimeType = JVMEnvironmentHelper.getDefaultAEDIBSettingString("mime.ext.type" + strMIMEProp, "missing");
			        		// Try again as a "prog id" style mime: 
			        		//<li>progid.mime.xls=application/vnd.ms-excel; charset=utf-8</li>
			        		if (strMimeType.compareTo("missing") == 0) {
				        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 34) {
									JVMEnvironmentHelper.DbgOut("HTMLFile::Render:strMIMEProp:progid.mime" + strMIMEProp);
				        		}
			        			strMimeType = JVMEnvironmentHelper.getDefaultAEDIBSettingString("progid.mime" + strMIMEProp, "text/html");
			        		}
		        		} catch (Exception e) {
		        			if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
								JVMEnvironmentHelper.DbgOut("HTMLFile::Render:MIME:Exception:" + e.toString());
		        			}
		        			// Keep default
		        			strMimeType = "text/html";
		        		}
		        	}
			
		        	// Provide Header with Content Type
	        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 34) {
						JVMEnvironmentHelper.DbgOut("HTMLFile::Render:MIME:" + strMimeType);
	        		}
	        		
	        		// *** Create a default HEADER
		        	outStream.print(
		        			"HTTP/1.0 200 OK" + jCrLf +
		        			"Server: Microsoft-IIS/5.0" + jCrLf +
        					HTTPUtil.getHeaderDate() +
		        			"Content-Type: " + strMimeType + jCrLf +
		        			"Content-Length: " + fileSrc.length() + jCrLf +
		        			"Cache-Control: post-check=3600,pre-check=43200" + jCrLf +
		        			jCrLf);

		        	// Copy as data available
		        	int cbRead = 0;
		        	byte[] bytesData = new byte[4096];
		        	BufferedOutputStream bos = new BufferedOutputStream(outStream);
					do {
	    				try {
				        	cbRead = fr.read(bytesData);
			        		// Do we have data?
			        		if (cbRead > 0) {
					        	bos.write(bytesData,0,cbRead);
				    		}
	    				} catch (Exception e) { cbRead = -1; }
				    } while (cbRead > 0);
					bos.flush();
					
					// Finished, close down
					fr.close();
		        	} // fr => File
		        	// Release local
		        	fileSrc = null;
		        }
			} else {
				if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) {
					com.renbetix.util.JVMEnvironmentHelper.DbgOut("HTMLFile::Render:FILE MISSING");
		        }
				String strJSPLErrorSource = JVMEnvironmentHelper.getDefaultAEDIBSettingString("jspl.jsplerror.html", "JSPLPageError.jspl");
				// Missing
				if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 14) {
					com.renbetix.util.JVMEnvironmentHelper.DbgOut("HTMLFile::Render:strJSPLErrorSource:" + strJSPLErrorSource);
		        }
				// Redirect to the configured error page
				outStream.print(
    				"HTTP/1.0 302 Redirect" + jCrLf +
	    				"Server: Microsoft-IIS/5.0" + jCrLf +
	    				HTTPUtil.getHeaderDate() +
	    				"Content-Type: text/html" + jCrLf +
	    				"Location: ./" + strJSPLErrorSource + jCrLf +
	    				jCrLf);
			}          	
		} catch (Exception e) {
			retCode = -1;
		}

		// Return 0 when rendered, -1 on an exception
		return retCode;
	}

	/**
	 * @return the text with &amp;, &lt;, &gt;, &quot; and &#39; escaped for HTML text and attributes
	 */
	private static String escapeHTML(String strText) {
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * @return true when the file resolves to a location under the environment path
	 */
	private static boolean isInsideBase(File file) throws IOException {
		String strBase = new File(JVMEnvironmentHelper.getJVMEFEnvironmentPath()).getCanonicalPath();
		String strPath = file.getCanonicalPath();
		String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
		return strPath.equals(strBase) || strPath.startsWith(strPrefix);
	}

	/**
	 * Whether the file.* pages may read the moniker: an http:// moniker, or a file, zip, archive,
	 * cowarchive or progid moniker (or a plain path) whose file, the part before any "!", lies
	 * inside the environment path. Any other moniker is refused.
	 */
	public static boolean isMonikerInsideBase(String strMoniker){
		try	{
			int cIndex = strMoniker.indexOf(Moniker.CONST_PROTOCOL_INDICATOR);
			String strProtocol = (cIndex == -1) ? "file" : strMoniker.substring(0, cIndex).trim();
			String strFile = (cIndex == -1) ? strMoniker : strMoniker.substring(cIndex + Moniker.CONST_PROTOCOL_INDICATOR.length());
			if(strFile.indexOf(Moniker.CONST_ITEM_INDICATOR) > -1)
				strFile = strFile.substring(0, strFile.indexOf(Moniker.CONST_ITEM_INDICATOR)).trim();
			if(strProtocol.compareTo("http") == 0)
				return true;
			return Arrays.asList("file", "zip", "archive", "cowarchive", "progid").contains(strProtocol)
					&& isInsideBase(new File(strFile));
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * *** Member Data ***
	 */
	private final static String jCrLf = "\r\n";

}
