/*
 * Serves HTTP/1.0 requests on one accepted socket: processStream reads the request line and hands
 * it to processPOST, processOPTIONS or processGET, and each reads the rest of the request from the
 * same reader and writes the whole response to the given PrintStream. Pages ending in .html (and
 * .aspx for GET) are mapped through "http."-prefixed settings to handler classes, which are
 * created once and cached in a static map that every instance shares. GET also serves Basic
 * authentication, virtual directories, a few command actions, file views through monikers, and a
 * status page as the fallback. init must store the socket before processStream runs, and uninit
 * closes it afterwards.
 */
package com.renbetix.util.net.providers;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;
import com.renbetix.util.net.NetworkDataHandler;
import com.renbetix.util.net.web.HTMLFile;
import com.renbetix.util.net.web.HTTPUtil;
import com.renbetix.util.net.web.IHTMLPostResponder;
import com.renbetix.util.net.web.IHTMLRenderer;
import com.renbetix.util.net.web.IHTMLRenderer2;
import com.renbetix.util.serialization.SerializeUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class HTTPHTMLProvider2 implements NetworkDataHandler 
{
	/**
	 * Maps a handler class name, as read from settings, to the single instance created for it;
	 * every connection and both GET and POST reuse that instance instead of creating a new one.
	 */
	static private java.util.HashMap g_renderObjects = new java.util.HashMap();
	/**
	 * Line terminator for every status and header line, and the blank line that ends the header
	 * block.
	 */
	static private final String jCrLf = "\r\n";
	
	static 
	{
		// Runs once, when the class is first loaded.
		JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::static");
	}
	
	
	/**
	 * Set by init; processStream passes it to the request methods, which use it for the client
	 * address and the raw input stream, and uninit closes it.
	 */
	private Socket m_sockConnection = null;
	// connections arriving from the outside firewall address are answered with the inside address
	static private String g_strFirewalledAddressInside = "203.0.113.241";
	/**
	 * Compared as a substring of InetAddress.toString(), which has the form "host/ip", so it
	 * matches wherever it appears in that text.
	 */
	static private String g_strFirewalledAddressOutside = "10.188.242.211";
	/**
	 * Answers every OPTIONS request with a 404 status, the Server header and the Date header; it
	 * reads nothing further from the request, and any write failure is swallowed.
	 */
	public String processOPTIONS(
			String  strRequest,
			BufferedReader in,
			PrintStream os,
			Socket thisConnection)
	{
		try
		{
			os.print("HTTP/1.0 404 Not Found"+ jCrLf +"Server: Microsoft-IIS/5.0"+ jCrLf + HTTPHTMLProvider2.getHeaderDate() + jCrLf + jCrLf);
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	/**
	 * Reads the remaining headers and the body of a POST, then passes the body to a configured
	 * IHTMLPostResponder. If no handler is found, the raw headers are echoed back in an HTML page.
	 * Any failure that reaches the outer catch writes the standard error page.
	 */
	public String processPOST(
			String  strRequest,
			BufferedReader in,
			PrintStream os,
			Socket thisConnection)
	{
		String strHostIP = null;
		StringBuffer sbArgs = new StringBuffer();
		StringBuffer sbArgsPayload = new StringBuffer();
		String strURIHost = null;
		String strContentLen = null;
		char [] charsData = null;
		String strURIRoot = null;
		String strURIArgs = null;
		String strURI = null;
		IHTMLPostResponder postHandler = null;
		Object objHTML = null;
                
		try
		{
			String reqHTTPRequest = strRequest;
			
			// strHostIP stays null without a connection, and that later blocks the echo page.
			if (thisConnection != null)
			{
				if (thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
					strHostIP = g_strFirewalledAddressInside;
				else
					strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
			}
			int cCR = 0;
			int cLF = 0;
			int byteChar = 0;
			StringBuffer sbCurrentLine = new StringBuffer();
			// reqHTTPRequest starts as the request line, so this loop runs at least once and ends
			// either at the blank line after the headers or at end of stream.
			while (reqHTTPRequest != null)
			{
				// read the next header line byte by byte up to its CRLF
				while ((byteChar = in.read()) > -1 )
				{
					// cCR and cLF count the CR and LF seen since the last other character, so a
					// line ends once both have appeared in either order; any ordinary character
					// resets both counts.
					if ((char)byteChar == '\n')
					{
						cLF++;	
					}
					else if ((char)byteChar == '\r')
						{
							cCR++;	
						}
					else
					{
						cCR = 0;
						cLF = 0;
					}
					sbCurrentLine.append((char)byteChar);
					if (cCR > 0 && cLF > 0)
					{
						// The stored line keeps its trailing CRLF, which is why the end of the
						// headers is detected by comparing against jCrLf itself.
						reqHTTPRequest = sbCurrentLine.toString();
						sbCurrentLine.setLength(0);
						cCR = 0;
						cLF = 0;
						break;
					}
				}
				// End of stream before the blank line leaves the body unread and goes straight to
				// the URI handling.
				if (byteChar < 0)
					break;
				
				sbArgs.append(reqHTTPRequest);
				
				if (reqHTTPRequest.indexOf("Host:") >= 0)
				{
					// Assumes the header name starts the line; for example "Host:
					// example:8080\r\n" gives "example:8080" once trimmed.
					strURIHost = reqHTTPRequest.substring(5).trim();
				}
				else if (reqHTTPRequest.indexOf("Content-Length:") >= 0)
				{
					// For "Content-Length: 120\r\n", substring(15) gives " 120\r\n" and trim gives
					// "120"; a value that is not a number throws out to the outer catch.
					strContentLen = reqHTTPRequest.substring(15).trim();
				}
				if (reqHTTPRequest.compareTo(jCrLf) == 0)
				{
					reqHTTPRequest = null;
					if (strContentLen != null)
					{
						int cLen = 0;
						int cRead = 0;
						int cMaxLen = Integer.parseInt(strContentLen);
						// the body is read in parts of at most 64 K characters; a negative length reads none
						charsData = new char[Math.max(0, Math.min(cMaxLen, 65536))];
						try
						{
							// A read of 0 just loops again; end of stream (-1) stops early and
							// keeps whatever was read so far.
							while (cLen < cMaxLen)
							{
								cRead = in.read(charsData,0,Math.min(charsData.length, cMaxLen - cLen));
								if (cRead > 0)
								{
									cLen += cRead;
									sbArgsPayload.append(new String(charsData,0,cRead));
								}
								else if (cRead < 0)
									break;
							}
						}
						catch (Exception e)
						{
								
						}
					}
					break;
				}
			}
			
			// For "POST /form.html HTTP/1.0" the URI is "/form.html". A request line without
			// "HTTP" makes indexOf return -1, substring throws, and the outer catch writes the
			// error page.
			if (strRequest.indexOf("/") > 0)
				strURI = strRequest.substring(strRequest.indexOf("/"),strRequest.indexOf("HTTP")).trim();
			else
				strURI = strRequest.substring(0,strRequest.indexOf("HTTP")).trim();
			
			strURIRoot = strURI;
			strURIArgs = sbArgsPayload.toString();

			try
			{
				// Only paths ending in ".html" are looked up; the body is passed to the handler as
				// strURIArgs, because POST arguments come from the body and not the query string.
				if (strURIRoot != null && strURIRoot.endsWith(".html"))
				{
					String strClass = null;
					try
					{
						String strEntry = null;
						if (strURIRoot.startsWith("/") )
							strEntry = strURIRoot.substring(1);
						else
							strEntry = strURIRoot;

						// The leading slash is dropped, so "/form.html" looks up the setting
						// "http.form.html".
						strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
					}
					catch (Exception e)
					{
						
					}
					if (strClass != null)
					{
						objHTML = g_renderObjects.get(strClass);
						if (objHTML == null)
						{
							try
							{
								// A class that fails to load or instantiate is only logged, and a
								// later request tries again because nothing is cached for it.
								objHTML = Class.forName(strClass).newInstance();
							}	
							catch (Exception e)
							{
								JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::strURICLass:forName Exception " + e.toString());
							}
							if (objHTML != null)
							{
								g_renderObjects.put(strClass,objHTML);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				
			}
			if (objHTML != null)
			{
                                try
				{
					// A cached object that is not an IHTMLPostResponder throws ClassCastException
					// here, which is swallowed, so no response is written.
					postHandler = (IHTMLPostResponder)objHTML;
					postHandler.Response(strURIHost, strURIRoot, strURIArgs, thisConnection.getInputStream(), os);
				}
				catch (Exception e)
				{
					
				}
			}
			else
			{
				// Echo page: the request line and every header line read above, written inside a
				// textarea.
				if (strRequest.indexOf("/config.html") < 0  && strHostIP != null)
				{
					os.print("HTTP/1.0 200 OK"+ jCrLf +
							"Server: Microsoft-IIS/5.0"+ jCrLf +
							HTTPHTMLProvider2.getHeaderDate() + 
							"Content-Type: text/html; charset=utf-8" + jCrLf + 
							jCrLf);
					os.print("<HTML><HEAD><TITLE>POST Test</TITLE></HEAD><BODY><textarea rows='25' style='width:100%;' >");
					os.print(sbArgs.toString());
					os.print("</span></BODY></HTML>");
				}
			}	
		}
		catch (Exception e)
		{
                     os.print(HTMLRendererProvider.standardHTMLException(e.toString()));
		}
		
		return null;
	}	
	/**
	 * Handles every request that is neither POST nor OPTIONS. It parses the URI and query, reads
	 * the headers while checking Basic credentials when "web.security.login" is true, and resolves
	 * virtual directories. It then answers through a configured renderer, one of the built-in
	 * pages, a file view, HTMLFile, or the status page. Failures are logged and the method always
	 * returns null.
	 */
	public String processGET(
			String  strRequest,
			BufferedReader in,
			PrintStream os,
			Socket thisConnection)
	{
		String strHostIP = null;
		Object objHTML = null;
		JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:strRequest:" + strRequest);
		try
		{
			String reqHTTPGET = strRequest;
			
			String strURI = null;
			String strURIRoot = null;
			String strURIArgs = null;
			String strURIHost = null;
			String strAuthorization = null;
			String strURIArgsArray [] = null;
			try
			{
				try
				{
					// getInetAddress on a null socket throws; the catch only logs it and strHostIP
					// stays null.
					if (thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
						strHostIP = g_strFirewalledAddressInside;
					else
						strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
				}
				catch (Exception e)
				{
					JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:Exception e:" + e.toString());
				}
				if (reqHTTPGET.indexOf("/") > 0)
				{
					// For "GET /a/b.html?x=1&y=2 HTTP/1.1": strURI is "/a/b.html?x=1&y=2", root is
					// "/a/b.html", args are "x=1&y=2", and the array is {"x=1","y=2"}.
					strURI = reqHTTPGET.substring(reqHTTPGET.indexOf("/"),reqHTTPGET.indexOf("HTTP")).trim();
					if (strURI.indexOf("?") > 0)
					{
						strURIRoot = strURI.substring(0,strURI.indexOf("?")).trim();
						strURIArgs = strURI.substring(strURI.indexOf("?") + 1).trim();
					}
					else
					{
						StringTokenizer stSlash = new StringTokenizer(strURI,"/");
						// Without a query, a path of a single segment loses its leading slash
						// ("/command.html" becomes "command.html"), while a longer path keeps it.
						// So the "/command.html" and "/file.*" branches below only match when a
						// query string is present.
						if (stSlash.countTokens() > 1)
						{
							strURIRoot = strURI.trim();
						}
						else
						{
							strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
						}
						strURIArgs = null;
					}
					if (strURIArgs != null)
					{
						StringTokenizer st = new StringTokenizer(strURIArgs,"&");
						if (st != null)
						{
							java.util.List lstArgs = new ArrayList();
							if (lstArgs != null)
							{
								while (st.hasMoreTokens())
								{
									lstArgs.add(st.nextToken());
								}
								strURIArgsArray = new String [lstArgs.size()];
								if (strURIArgsArray != null)
								{
									strURIArgsArray = (String[])lstArgs.toArray(new String[lstArgs.size ()]);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:Exception:" + e.toString());
			}
			StringBuffer sbArgs = new StringBuffer(reqHTTPGET);
			boolean bSecEnabled = java.lang.Boolean.valueOf(JVMEnvironmentHelper.getDefaultAEDIBSettingString("web.security.login","false")) ;
			// Reads headers until the blank line. If the stream ends first, readLine returns null
			// and indexOf throws; the outer catch only logs that, and no response is sent.
			while (reqHTTPGET != null && reqHTTPGET.compareTo("") != 0)
			{
				reqHTTPGET = in.readLine();
				sbArgs.append(reqHTTPGET);
				sbArgs.append(jCrLf);
				
				if (reqHTTPGET.indexOf("Host:") >= 0)
				{
					strURIHost = reqHTTPGET.substring(5).trim();
				}
				else if (reqHTTPGET.indexOf("Authorization:") >= 0)
				{
					// For "Authorization: Basic <token>", the text from the colon becomes ": Basic
					// <token>"; "Basic" sits at index 2, so adding 6 skips "Basic " and leaves the
					// token.
					strAuthorization = reqHTTPGET.substring(reqHTTPGET.indexOf(":")).trim();
					strAuthorization = strAuthorization.substring(strAuthorization.indexOf("Basic") + 6).trim();
					if (bSecEnabled)
					{
						try
						{
							String strDecoded = SerializeUtil.getDecodedPhrase(strAuthorization);
							// The decoded value must equal the "web.security.credentials" setting
							// exactly, or the authorization is cleared; when security is off, the
							// token is kept without any check.
							strAuthorization = strDecoded != null && strDecoded.equals(JVMEnvironmentHelper.getDefaultAEDIBSettingString("web.security.credentials", null)) ? strDecoded : null;
						}
						catch (Exception e)
						{
							JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:strAuthorization:Exception:" + e.toString());
							strAuthorization = null;
						}
					}
				}
			}
			// Also reached when no Authorization header was sent, so the browser gets a Basic
			// challenge and has to resend the request.
			if (strAuthorization == null && bSecEnabled)
			{
				// .. send auth required
				JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:SEND AUTH REQUIRED");
				os.print("HTTP/1.0 401 Authorization Required" + jCrLf + "WWW-Authenticate: Basic realm=\"Example Tools\"" + jCrLf + jCrLf);
				os.flush();
				return null;
			}
			try
			{
				
				StringBuffer strAuxURIRoot = new StringBuffer();
				// If strURIRoot is null (a request line without '/'), creating the tokenizer
				// throws and the inner catch skips all handler lookup.
				StringTokenizer st = new StringTokenizer(strURIRoot,"/");
				if (st != null)
				{
					int cTokens = st.countTokens();
					// Only paths with several segments are checked against virtual directory
					// settings.
					if (cTokens > 1)
					{
						try 
						{
							String nextToken = null;
							
							strAuxURIRoot.append("virtual.dir");
							while (st.hasMoreTokens())
							{
								nextToken = st.nextToken();
								strAuxURIRoot.append("."); 
								strAuxURIRoot.append(nextToken);
							}
							// For root "/docs/sub/page.html" the built key is
							// "virtual.dir.docs.sub.page.html", and cutting off ".page.html" and
							// lowercasing gives the setting name "virtual.dir.docs.sub".
							String strLookup = strAuxURIRoot.substring(0,strAuxURIRoot.lastIndexOf("." + nextToken)).toLowerCase();
							String strVirDirClass = JVMEnvironmentHelper.getAEDIBSetting(strLookup);
							if (strVirDirClass != null)
							{
								// When the directory is configured, only the last segment is kept
								// as "/page.html" for the handler lookup below.
								strURIRoot = "/" + nextToken;							
								
								String strTempVD = strAuxURIRoot.toString();
								strTempVD = strTempVD.substring(0,strTempVD.indexOf(nextToken) - 1);
								
								// targets not prefixed with '.' or '/' get the request arguments appended
								if (!strVirDirClass.startsWith(".") && !strVirDirClass.startsWith("/"))
								{
									StringBuffer strRemoteURL = new StringBuffer(strVirDirClass + strURIRoot);
									if(strRemoteURL != null && strURIArgsArray != null && strURIArgsArray.length > 0)
									{
										strRemoteURL.append("?");
										for (int cArgs = 0; cArgs < strURIArgsArray.length; cArgs++)
										{
											if (cArgs != 0)
												strRemoteURL.append("&");
											strRemoteURL.append(strURIArgsArray[cArgs]);
											
										}	  
									}  
									return null;
								}
							}
							else
							{
								// Without a matching setting, the root becomes the last segment,
								// for example "page.html".
								strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
							}
						}
						catch (Exception e)
						{
							strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
						}
					}
				}

				// Unlike POST, GET also maps ".aspx" paths; the setting is "http." followed by the
				// root without its leading slash.
				if (strURIRoot != null && (strURIRoot.endsWith(".html") || strURIRoot.endsWith(".aspx")))
				{
					String strClass = null;
					try
					{
						String strEntry = null;
						if (strURIRoot.startsWith("/") )
							strEntry = strURIRoot.substring(1);
						else
							strEntry = strURIRoot;
						if (strEntry.indexOf("/") > -1)
							strEntry.replaceAll("/",".");	
						strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
					}
					catch (Exception e)
					{

					}
					if (strClass != null)
					{
						objHTML = g_renderObjects.get(strClass);
						if (objHTML == null)
						{
							try
							{
								objHTML = java.lang.Class.forName(strClass).newInstance();
							}	
							catch (Exception e)
							{
								JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::strURICLass:forName Exception " + e.toString());
							}
							if (objHTML != null)
							{
								g_renderObjects.put(strClass,objHTML);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				
			}
			if (objHTML != null)
			{
				try
				{
					// IHTMLRenderer2 handlers get the arguments split on '&', while plain
					// IHTMLRenderer handlers get the raw query string; exceptions from either are
					// swallowed.
					if (objHTML instanceof IHTMLRenderer2)
					{
						IHTMLRenderer2 render = (IHTMLRenderer2)objHTML;
						render.RenderEx(strURIHost, strURIRoot, strURIArgsArray, new DataInputStream(thisConnection.getInputStream()), os);
					}
					else
					{
						IHTMLRenderer render = (IHTMLRenderer)objHTML;
						render.Render(strURIHost, strURIRoot, strURIArgs, new DataInputStream(thisConnection.getInputStream()), os);
					}
				}
				catch (Exception e)
				{
					
				}
			}
			else if (strURIRoot != null && strURIRoot.compareTo("/command.html") == 0)
			{
				os.print("HTTP/1.0 200 OK" + jCrLf +
						"Server: Microsoft-IIS/5.0" + jCrLf +
						HTTPHTMLProvider2.getHeaderDate() + 
						"Content-Type: text/html; charset=utf-8" + jCrLf + 
						jCrLf);
				
                                try
				{
					// Each action matches only when the query starts with it, so "x=1&action=gc"
					// falls through to the not-found page.
					if (strURIArgs != null && strURIArgs.indexOf("action=gc") == 0)
					{
						Runtime.getRuntime().gc();
						os.println("<HTML><BODY>");
						os.println("<H2>Command [action=gc] Complete...</H2><BR />");
						os.println("</BODY></HTML>");
					}
					else if (strURIArgs != null && strURIArgs.indexOf("action=shutdown") == 0 && (bSecEnabled || thisConnection.getInetAddress().isLoopbackAddress()))
					{
						os.println("<HTML><BODY>");
						java.net.Socket s = new java.net.Socket("localhost",JVMEnvironmentHelper.getJVMNetConfigPort());
						if (s != null)
						{
							s.getOutputStream().write("end".getBytes());
							s.close();
						}
						os.println("</BODY></HTML>");
					}
					else if (strURIArgs != null && strURIArgs.indexOf("action=loadclass") == 0)
					{
						os.println("<HTML><BODY>");
						try
						{
							Class.forName("com.ila.app.DynamicLoad").newInstance();
							os.println("<H2>Command [action=loadclass] Complete...</H2><BR />");
						}
						catch (Exception e)
						{	
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=loadclass' Exception:" + e.toString());
							os.println("<H2>Command [action=loadclass] Exception:" + e.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
					}
					else if (strURIArgs != null && strURIArgs.indexOf("action=debug-off") == 0)
					{
						os.println("<HTML><BODY>");
						try
						{
							os.println("<H2>Command [action=debug-off] Complete...</H2><BR />");
						}
						catch (Exception e)
						{	
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-off' Exception:" + e.toString());
							os.println("<H2>Command [action=debug-off] Exception:" + e.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
					}
					else if (strURIArgs != null && strURIArgs.indexOf("action=debug-on") == 0)
					{
						os.println("<HTML><BODY>");
						try
						{
							os.println("<H2>Command [action=debug-on] Complete...</H2><BR />");
						}
						catch (Exception e)
						{	
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-on' Exception:" + e.toString());
							os.println("<H2>Command [action=debug-on] Exception:" + e.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
					}
					else
					{
						os.println(standardHTMLException("Requested Resource Not Found."));
					}
				}
				catch (Exception e)
				{
					os.println(standardHTMLException(e.toString()));
				}
			}
			else if (strURIRoot != null && strURIRoot.compareTo("/file.xml") == 0)
			{
				try
				{
					// Everything after "path=" is the path, so "path=a/b.xml&x=1" yields
					// "a/b.xml&x=1". A moniker is created only when HTMLFile.isMonikerInsideBase
					// accepts that path.
					int indexPath = strURIArgs.indexOf("path=");
					if (strURIArgs != null && indexPath >= 0)
					{
						String strPath = strURIArgs.substring(indexPath + 5);
						if (strPath != null)
						{
							java.io.InputStream fr = null;
							IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
							if (pMon != null)
							{
								try
								{
									// The moniker is disposed in the finally block as soon as its
									// stream is obtained, before any data is copied.
									fr = pMon.getMonikerInputStream();
								}
								finally
								{
									if (pMon instanceof IDispose)
									{
										((IDispose)pMon).dispose();
									}
								}
							}
							if (fr != null)
							{
								
								os.print("HTTP/1.0 200 OK" + jCrLf +
										"Server: Microsoft-IIS/5.0" + jCrLf +
										HTTPHTMLProvider2.getHeaderDate() + 
										"Content-Type: text/xml; charset=utf-8" + jCrLf + 
										jCrLf);
								// An extra CRLF after the header block, so the XML body starts
								// with an empty line.
								os.print(jCrLf);
								int cbRead = 0;
								byte [] bytesData = new byte[1024];
								// Copies in 1024-byte chunks until read returns 0 or less; a read
								// failure sets -1 to end the loop.
								do
								{
									try
									{
										// If no moniker or stream was obtained, nothing at all is
										// written for this request.
										cbRead = fr.read(bytesData);
										if (cbRead > 0)
										{
											os.write(bytesData,0,cbRead);
										}
									}
									catch (Exception e)
									{
										cbRead = -1;
									}
								}
								while (cbRead > 0);
								os.flush();
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
			else if (strURIRoot != null && strURIRoot.compareTo("/file.txt") == 0)
			{
				// This branch has no try of its own, so its exceptions reach the outer catch,
				// which only logs them.
				int indexPath = strURIArgs.indexOf("path=");
				if (strURIArgs != null && indexPath >= 0)
				{
					String strPath = strURIArgs.substring(indexPath + 5);
					JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath );
					if (strPath != null)
					{
						java.io.InputStream fr = null;
						IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
						if (pMon != null)
						{
							try
							{
								fr = pMon.getMonikerInputStream();
							}
							finally
							{
								if (pMon instanceof IDispose)
								{
									((IDispose)pMon).dispose();
								}
							}
						}
						if (fr != null)
						{
							
							os.print("HTTP/1.0 200 OK" + jCrLf +
									"Server: Microsoft-IIS/5.0" + jCrLf +
									HTTPHTMLProvider2.getHeaderDate() + 
									"Content-Type: text/plain; charset=utf-8" + jCrLf + 
									jCrLf + jCrLf);
							int cbRead = 0;
							byte [] bytesData = new byte[65535];
							do
							{
								try
								{
									cbRead = fr.read(bytesData);
									// The inner loop copies until end of stream and leaves cbRead
									// at -1, so the outer do-while runs only once.
									while (cbRead != -1)
									{
										if (cbRead > 0)
										{
											os.write(bytesData,0,cbRead);
										}
										cbRead = fr.read(bytesData);
									}
								}
								catch (Exception e)
								{
									cbRead = -1;
								}
							}
							while (cbRead > 0);
							os.flush();
						}
					}
				}
			}
			else if (strURIRoot != null && strURIRoot.compareTo("/file.out") == 0)
			{
				try
				{
					int indexPath = strURIArgs.indexOf("path=");
					if (strURIArgs != null && indexPath >= 0)
					{
						String strPath = strURIArgs.substring(indexPath + 5);
						JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath );
						if (strPath != null)
						{
							java.io.InputStream fr = null;
							IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
							if (pMon != null)
							{
								try
								{
									fr = pMon.getMonikerInputStream();
								}
								finally
								{
									if (pMon instanceof IDispose)
									{
										((IDispose)pMon).dispose();
									}
								}
							}
							if (fr != null)
							{
								
								os.print("HTTP/1.0 200 OK" + jCrLf +
										"Server: Microsoft-IIS/5.0" + jCrLf +
										HTTPHTMLProvider2.getHeaderDate() + 
										"Content-Type: text/html; charset=utf-8" + jCrLf + 
										jCrLf);
								int cbRead = 0;
								byte [] bytesData = new byte[1024];
								
								// The file is shown inside a textarea; each chunk is converted by
								// XMLUtil.encodeUTF8String and written with the platform default
								// charset.
								os.print("<HTML><HEAD></HEAD><BODY><TEXTAREA style='width=100%;height=100%;'>");
								StringBuffer sbEncoded = new StringBuffer();
								byte [] bout = null;
								do
								{
									try
									{
										sbEncoded.setLength(0);
										cbRead = fr.read(bytesData);
										if (cbRead > 0)
										{
											com.renbetix.util.xml.XMLUtil.encodeUTF8String(bytesData, cbRead,sbEncoded);
											bout = sbEncoded.toString().getBytes();
											os.write(bout,0,bout.length);
										}
									}
									catch (Exception e)
									{
										// Setting 0 on failure ends the do-while as end of stream
										// would, and the closing tags are still written.
										cbRead = 0;
									}
								}
								while (cbRead > 0);
								os.print("</TEXTAREA></BODY></HTML>");
								os.flush();
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
			else if (strURIRoot != null && strURIRoot.compareTo("/file.html") == 0)
			{
				try
				{
					int indexPath = strURIArgs.indexOf("path=");
					if (strURIArgs != null && indexPath >= 0)
					{
						String strPath = strURIArgs.substring(indexPath + 5);
						JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath );
						if (strPath != null)
						{
							java.io.InputStream fr = null;
							IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
							if (pMon != null)
							{
								JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process got Moniker..." );
								fr = pMon.getMonikerInputStream();
								JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process got InputStream..." );
							}
							if (fr != null)
							{
								
								os.print("HTTP/1.0 200 OK" + jCrLf +
										"Server: Microsoft-IIS/5.0" + jCrLf +
										HTTPHTMLProvider2.getHeaderDate() + 
										"Content-Type: text/html; charset=utf-8" + jCrLf + 
										jCrLf);
								int cbRead = 0;
								StringBuffer sbEncoded = new StringBuffer();
								do
								{
									try
									{
										sbEncoded.setLength(0);
										JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process BufferedReader..." );
										// The whole stream is read one character at a time with
										// the default charset and written in a single call; cbRead
										// never changes from 0, so the do-while runs once.
										java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(fr));
										if (br != null)
										{
											int charData = 0;
											while ((charData = br.read()) != -1)
											{
												sbEncoded.append((char)charData);
											}
											JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process BufferedReader read:" + sbEncoded.length());
											os.write(sbEncoded.toString().getBytes());
											br.close();
										}
									}
									catch (java.lang.Exception e)
									{
										cbRead = -1;
										JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::cbRead  Exception:" + e.toString());
									}
								}
								while (cbRead > 0);
								os.flush();
								// Here the moniker is disposed only after its stream has been
								// fully written.
								if (pMon instanceof IDispose)
								{
									((IDispose)pMon).dispose();
								}
							}						
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
			else if (strURI != null && strURI.compareTo("/log.html") == 0)
			{
				try
				{
					os.print("HTTP/1.0 200 OK" + jCrLf +
							"Server: Microsoft-IIS/5.0" + jCrLf +
							HTTPHTMLProvider2.getHeaderDate() + 
							"Content-Type: text/html; charset=utf-8" + jCrLf +
							"Cache-Control: no-cache" + jCrLf +
							jCrLf);
					os.print("<HTML><TITLE>eDIB Event Log - Example Systems, Inc.</TITLE>");
					os.print("<BODY width='100%' style='font-family:Arial;font-size:10;background-color:white'>\n");
					os.print(HTTPUtil.getDefaultPageHeader("Subsystem Logging"));
					os.print("<table>\n");
					os.print("</table>\n");
					os.print("</BODY>\n</HTML>\n");
					os.flush();
				}
				catch (Exception e)
				{
					System.out.println("/log.html EXCEPTION:" + e.toString());
				}
			}
			else if (strURI != null && strURI.startsWith("/") && ! strURI.endsWith("/"))
			{
				IHTMLRenderer render = null;
				render = new HTMLFile();
				render.Render(strURI, strURIRoot, strURIArgs, new DataInputStream(thisConnection.getInputStream()), os);
			}	
			else
			{
				os.print("HTTP/1.0 200 OK" + jCrLf +
						"Server: Microsoft-IIS/5.0" + jCrLf +
						HTTPHTMLProvider2.getHeaderDate() + 
						"Content-Type: text/html; charset=utf-8" +
						"");
				os.print("\r\n\r\n");
				os.print("<HTML><TITLE>Example Systems, Inc.</TITLE><BODY style='font-size:10;background-color:white'>");
				os.print("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>"+
				"<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span>");
				os.print("<TABLE style='font-size:14;background-color:white'>");
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Memory Information</TD></TR>");
				os.print("<TR><TD>Total JVM Memory</TD><TD>" + Runtime.getRuntime().totalMemory() + "</TD></TR>");
				os.print("<TR><TD>Free JVM Memory</TD><TD>" + Runtime.getRuntime().freeMemory() + "</TD></TR>");
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>AeDIB Information</TD></TR>");
				os.print("<TR><TR><TD>AeDIB Version</TD><TD>" + JVMEnvironmentHelper.getJVMAeDibVersion()    + "</TD></TR>");
				os.print("<TR><TD>AeDIB Environment Path</TD><TD>" + JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "</TD></TR>");
				os.print("<TR><TD>AeDIB Debug Path</TD><TD>" + JVMEnvironmentHelper.getJVMDebugLocation() + "</TD></TR>");
				os.print("<TR><TD>AeDIB DDS Prefix</TD><TD>" + JVMEnvironmentHelper.getPrefixTypeExtension() + "</TD></TR>");
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Subsystem Job Library List</TD></TR>");
				StringBuffer sb = new StringBuffer();
				// The library list is an empty array, so no rows are added under that heading.
				String strLIBL [] = new String [0];
				for(int i=0;i< strLIBL.length;i++)
					sb.append("<TR><TD>Library</TD><TD >" + strLIBL[i] + "</TD></TR>");
				os.print(sb.toString());
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Java Envronment Properties</TD></TR>");
				java.util.Properties props = System.getProperties();
				if(props != null)
				{
					java.util.Enumeration els = props.keys();
					while(els.hasMoreElements())
					{
						java.lang.Object objKey = els.nextElement();
						os.print("<TR><TD>" + objKey + "</TD><TD>" + props.get(objKey) + "</TD></TR>");
					}
				}
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>System Pool Information</TD></TR>");
				os.print("</TABLE><BR />");
				os.print("<img width=\"100%\" border=\"0\" src=\"/http/images/barbot.gif\"/>");
				os.println("</BODY></HTML>");
			}
			os.flush();
		}
		catch (Exception e)
		{
			JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process Exception:" + e.toString());
		}
		
		return null;
	}
	
	/**
	 * Builds a complete error HTML page that puts the given text inside a textarea; returns null
	 * if building the string fails.
	 */
	public static String standardHTMLException(String strExceptionText)
	{
		String strRet = null;
		
		StringBuffer sbOutput = new StringBuffer();
		
		try
		{
			sbOutput.append("<HTML><HEAD></HEAD>");
			sbOutput.append("<TITLE>Example Systems, Inc.</TITLE>");
			sbOutput.append("<BODY style='font-size:18;background-color:white;width:100%'>");
			sbOutput.append("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>"+
					"<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span><br /><br />");
					
			sbOutput.append("<span>An application error occured rendering the requested information.<br />");
			sbOutput.append("Please attempt the request again.<br /><br />If the problem persists, contact");
			sbOutput.append("Example Systems, Inc. Technical Support by telephone, email <A href='mailto:support@examplesystems.example'>mailto:support@examplesystems.example</A> or ");
			sbOutput.append("visit <A href='http://www.examplesystems.example/support.htm'>www.examplesystems.example</A> on the web for further assistance.");
			sbOutput.append("<br />");
			sbOutput.append("<br />Exception Text:<br /></span>");
			sbOutput.append("<textarea style='width:100%' rows='5'>");
			sbOutput.append(strExceptionText);
			sbOutput.append("</textarea>");
			sbOutput.append("</BODY>");
			sbOutput.append("</HTML>");
			strRet = sbOutput.toString();
		}
		catch (Exception e)
		{
			strRet = null;
		}
		return strRet;
	}	
	
        /**
         * Fetches a URL with a GET and returns the body bytes. Any failure returns whatever was
         * collected before it, so the result is never null but may be empty.
         */
        public static byte [] processRemoteHTTPBinary(String strHTTP)
	{
                java.io.ByteArrayOutputStream byteArray = new java.io.ByteArrayOutputStream();
		try
		{
			java.net.URL urlFile = new java.net.URL(strHTTP);
			java.net.HttpURLConnection httpConn = (java.net.HttpURLConnection)urlFile.openConnection();
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getContentLength() > 0)
			{
				// When a positive length is reported, a buffer of exactly that size is filled with
				// readNBytes, and only the bytes actually read are kept if the stream ends early.
				byte [] bytesFile = new byte[httpConn.getContentLength()];
                                byteArray.write(bytesFile, 0, httpConn.getInputStream().readNBytes(bytesFile, 0, bytesFile.length));
			}
			else
			{
				// Otherwise the body is read in 1024-byte chunks until read returns 0 or less.
				byte [] bytesIn = new byte [1024];
				int cbRead = 0;
				java.io.InputStream in = httpConn.getInputStream();
				if (in != null)
				{
					try
					{
						do
						{
							cbRead = in.read(bytesIn);
							if (cbRead > 0)
							{
								byteArray.write(bytesIn, 0, cbRead);
							}	
						}
						while (cbRead > 0);
					}
					catch (Exception e)
					{
					}
				}
			}
			httpConn.disconnect();
		}
		catch (Exception e)
		{
		}
		return byteArray.toByteArray();
	}	
        
        
	/**
	 * getHeaderServer:  Static method returning the HTTP web server server header.
	 * @return String - a string containing the HTTP "Server" header.
	 */
	public static String getHeaderServer()
	{
		// Same Server line that the request methods write inline, ending with CRLF.
		return "Server: Microsoft-IIS/5.0" + HTTPHTMLProvider2.jCrLf;
	}	
	
	
	public static String getHeaderDate()
	{
		return getHeaderDate(new java.util.Date());
	}	
	
	/**
	 * Returns a complete "Date: ..." header line ending in CRLF, or "" for a null date, so callers
	 * place it right before the next header with no separator of their own. It uses the default
	 * locale and time zone, and the kk pattern prints hours 1 to 24, so midnight shows as 24.
	 */
	public static String getHeaderDate(java.util.Date dt)
	{
		String strDate = "";
		try
		{
			if (dt != null)
			{
				
				SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy kk:mm:ss zzz");
				strDate = "Date: " + df.format(dt)
						+ HTTPHTMLProvider2.jCrLf;
			}
		}
		catch (Exception e)
		{
			strDate = "";
		}
		return strDate;
	}
	@Override
	public void init(Socket socket) 
	{
		// Must run before processStream, which passes this socket to the request methods.
		m_sockConnection = socket;
	}

	@Override
	public void processStream(BufferedReader in,PrintStream out)
	{
		try
		{
			// Only the request line is read here; the chosen method reads the headers and body
			// from the same reader. A null line at end of stream throws NullPointerException,
			// which the IOException catch does not handle, so it goes to the caller.
			String strRequest = in.readLine();
			if (strRequest.startsWith("POST"))
			{
				processPOST(strRequest,in,out,m_sockConnection);
			}
			else if (strRequest.startsWith("OPTIONS"))
			{
				processOPTIONS(strRequest,in,out,m_sockConnection);
			}
			else
			{
				processGET(strRequest,in,out,m_sockConnection);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void uninit() 
	{
		try
		{
			// A socket that was never set or is already closed is left alone, so calling this
			// again does nothing.
			if (m_sockConnection != null && !m_sockConnection.isClosed()) 
			{
				m_sockConnection.close();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
