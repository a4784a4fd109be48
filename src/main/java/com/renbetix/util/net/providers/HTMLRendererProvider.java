/*
 * Answers HTTP requests read from a raw connection stream, writing status line, headers and body
 * straight to a PrintStream. Process picks a handler from the request line's verb; postProcess and
 * getProcess then read the remaining headers themselves, derive a path, and look up a handler
 * class name under the setting key "http." plus that path. A found class is instantiated once and
 * kept in the static g_renderObjects map, so every instance of this provider shares the same
 * handler objects, which then receive the streams. GET paths without a handler fall through to
 * built-in pages: commands, moniker file streaming, a configuration form, static files and a
 * status page. Init supplies the connection socket these steps read, and Uninit closes it.
 */
package com.renbetix.util.net.providers;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;
import com.renbetix.util.net.IServiceProvider;
import com.renbetix.util.net.web.HTMLFile;
import com.renbetix.util.net.web.IHTMLPostResponder;
import com.renbetix.util.net.web.IHTMLRenderer;
import com.renbetix.util.net.web.IHTMLRenderer2;
import com.renbetix.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Each instance holds one connection socket, while the renderer cache and the firewall addresses
 * are static and shared by all instances.
 */
public class HTMLRendererProvider implements IServiceProvider, IHTTPServiceProvider{

	// Generic HTML Renderers for static HTML files...
	private static final IHTMLRenderer g_renderGenericFile = new HTMLFile();
	/**
	 * Maps a handler class name to the single object created for it; that object is reused for
	 * every later request naming the same class, so one object serves many requests in turn.
	 * Failed instantiations are never stored, so they are retried on the next request.
	 */
	private static HashMap g_renderObjects = new HashMap();
	
	/**
	 * Line terminator for HTTP headers; a line holding only this pair ends the header block.
	 */
	private static final String jCrLf = "\r\n";
	/**
	 * Set by Init, read by the request handlers for the peer address and the loopback check,
	 * closed by Uninit.
	 */
	private Socket m_sockConnection = null;
	
	/**
	 * When the peer address contains the outside address, request handling reports this inside
	 * address as the host address instead of the machine's own.
	 */
	private static String g_strFirewalledAddressInside = "203.0.113.241";
	private static String g_strFirewalledAddressOutside = "10.188.242.211";
	
	/**
	 *  The <code>HTMLRenderProvider</code> accepts a socket so that the 
	 *  IP address for rendering can adapt for machines that are firewalled...
	 */
	@Override
	public void Init(Object objArg) {
		// A non-Socket argument throws ClassCastException here; null is stored as is and leaves
		// the host address unresolved in postProcess.
		m_sockConnection = (Socket)objArg;
	}
	
	/**
	 * Dispatches the incoming request line to the POST, OPTIONS or GET handler.
	 */
	@Override
    public String Process(String strRequest, DataInputStream in, PrintStream os){
    	String strRet = null;
    	
    	// Matching is by prefix of the request line, so every verb other than POST and OPTIONS,
    	// HEAD included, goes to the GET handler. All three handlers return null, so this result
    	// is always null.
    	if(strRequest.startsWith("POST"))
    		strRet = postProcess(strRequest, in, os, this.m_sockConnection);
    	else if(strRequest.startsWith("OPTIONS"))
    		strRet = optionsProcess(strRequest, in, os, this.m_sockConnection);
    	else
    		strRet = getProcess(strRequest, in, os, this.m_sockConnection);
    	return strRet;
    }

	/**
	 * This reader/writer overload does no work and returns null; requests must come through the
	 * DataInputStream overload to be handled.
	 */
	@Override
	public String Process(String strProtocolRequest, 
							InputStreamReader in,
							OutputStreamWriter out) {
		return null;
	}
	
	/**
	 * Answers every OPTIONS request with a 404 status and no body, leaving the request's headers
	 * unread on in; a failure while writing is ignored.
	 */
	public String optionsProcess(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection){
		
		try {
			// getHeaderDate ends its line with CRLF, or returns an empty string if formatting
			// fails, so the header block still closes either way.
			os.print( "HTTP/1.0 404 Not Found" + jCrLf + 
					  "Server: Microsoft-IIS/5.0" + jCrLf + 
					  getHeaderDate() +
					  jCrLf + jCrLf );
		}
		catch(Exception e) {}
		
		return null;
	}

	/**
	 * Fundamental POST implementation for the <code>HTMLRenderProvider</code> that parses incomming
	 * HTML request and processes them against a table of available responders.  
	 */
    public String postProcess(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection){

    	// Stays null when no socket was given; the fallback echo page below is written only when
    	// this is set.
    	String strHostIP = null;
    	
    	// Holds every raw header line with its CRLF, the blank line included, for the echo page.
    	StringBuffer sbArgs = new StringBuffer();
    	// Holds the request body decoded as UTF-8; it becomes the argument string passed to the
    	// post handler.
    	StringBuffer sbArgsPayload = new StringBuffer();
    	String strURIHost = null;
    	String strContentLen = null;
    	byte bytesData[] = null;
    	
    	String strURIRoot = null;
    	String strURIArgs = null;
    	String strURI = null;
    	
    	IHTMLPostResponder postHandler = null;
    	Object objHTML = null;
    	
    	try	{
    		
    		// Starts as the request line only so the loop's non-null test passes; each pass
    		// overwrites it with the next header line.
    		String reqHTTPRequest = strRequest;
    		
    		// Requests arriving through the firewall's outside address use the inside address.
    		if(thisConnection != null)
        		if(thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
        			strHostIP = g_strFirewalledAddressInside;
        		else{
        			strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
        		}
    		
			// cCR and cLF count CR and LF bytes seen since the last other byte, and a line ends
			// once both are nonzero. For "Host: a\r\n" the CR sets cCR to 1, the LF sets cLF to 1,
			// and the line is taken with its CRLF kept; a lone LF followed by text resets both
			// counts, so that text joins the same line.
			int c = 0;
	    	int cCR = 0;
	    	int cLF = 0;
	    	StringBuffer sbCurrentLine = new StringBuffer();
	    	
				while (reqHTTPRequest != null) {
	    	
					// Read one header line up to its CR/LF.
					while(true){
	    				// Reads one byte at a time and casts it straight to char, so each byte
	    				// becomes one character with no charset decoding.
	    				c = in.read();
	    				if(c> -1){
	    					if((char)c == '\n')
	    						cLF++;
	    					else if((char)c == '\r')
	    						cCR++;
	    					else{
	    						cCR = cLF = 0;
	    					}
	    					sbCurrentLine.append((char)c);
	    					if(cCR > 0 && cLF > 0){
	    						// The stored line keeps its terminator, which is why the blank
	    						// line later compares equal to jCrLf.
	    						reqHTTPRequest = sbCurrentLine.toString();
	    						sbCurrentLine.setLength(0);
		    					cCR = cLF = 0;
	    						break;
	    					}
	    				}
	    				else
	    					break;
	    			}
	    			// End of stream before the blank line
	    			if(c < 0)
	    				break;
	    			sbArgs.append(reqHTTPRequest);
					// Matches the name anywhere in the line but cuts a fixed prefix length, which
					// fits a line that begins with the header name: "Host: example:8080\r\n"
					// yields "example:8080", and "Content-Length: 42\r\n" drops its 15-character
					// name to give "42".
					if (reqHTTPRequest.indexOf("Host:") >= 0)
						strURIHost = reqHTTPRequest.substring(5).trim();
					else if (reqHTTPRequest.indexOf("Content-Length:") >= 0)
						strContentLen = reqHTTPRequest.substring(15).trim();
	    			
	    			// Only an exact "\r\n" line counts as the end of the headers; setting
	    			// reqHTTPRequest to null and breaking stops the outer loop.
	    			if(reqHTTPRequest.compareTo(jCrLf) == 0)
	    			{
	    				reqHTTPRequest = null;
	    				// The blank line ends the headers; the body follows.
	    				if(strContentLen != null){
	    					int cLen = 0;
	    					int cRead = 0;
	    					// A non-numeric length throws NumberFormatException, which the outer
	    					// catch turns into the error page.
	    					int cMaxLen = Integer.parseInt(strContentLen);
	    					String strData = null;
	    					// the body is read in parts of at most 64 KB; a negative length reads none
	    					bytesData = new byte[Math.max(0, Math.min(cMaxLen, 65536))];
	    					
	    					try{
	    						while(cLen < cMaxLen){
	    							// Never asks for more than the bytes still owed, so a
	    							// 70000-byte body is read as 65536 bytes and then 4464. A read
	    							// of zero loops again and end of stream stops early, leaving
	    							// the payload shorter than the declared length.
	    							cRead = in.read(bytesData, 0, Math.min(bytesData.length, cMaxLen - cLen));
	    							if(cRead > 0){
	    								cLen = cLen + cRead;
		    							// Each chunk is decoded on its own as UTF-8 before being
		    							// appended.
		    							strData = new String(bytesData, 0, cRead, "UTF-8");
		    							sbArgsPayload.append(strData);
		    							JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::postProcess:Data("+strData+")");
	    							}
	    							else if(cRead < 0)
	    								break;
	    						}
	    					}
	    					catch(Exception e){
	    						// Read errors are logged and the body read so far is kept, so
	    						// dispatch still goes ahead.
	    						JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::postProcess:cLen:Exception: "+e.toString());
	    					}
	    				}
	    				// Leaving right after the body means nothing further is read from in
	    				// before the handler gets the stream.
	    				break;
	    			}
	    		}
			// The path runs from the first slash to the text "HTTP": "POST /form.html HTTP/1.1"
			// gives "/form.html". A line without "HTTP" makes substring throw, and the outer catch
			// writes the error page.
			if(strRequest.indexOf("/") > 0)
	    		strURI = strRequest.substring(strRequest.indexOf("/"), strRequest.indexOf("HTTP")).trim();
	    	else
	    		strURI = strRequest.substring(0, strRequest.indexOf("HTTP")).trim();
			
			// For POST the whole path, any query text included, is the root; arguments come only
			// from the body.
			strURIRoot = strURI;
			strURIArgs = sbArgsPayload.toString();
	    	
	    	// Now that we have the command line, we try to lookup the handler...
	    	// If it is found, run it (pass it the streams so it can send the response itself).
	    	try	{
				// Only paths ending in .html can be bound to a post handler.
				if (strURIRoot != null && strURIRoot.endsWith(".html")) {
					String strClass = null;
					try	{
						String strEntry = null;
						// Dropping the leading slash makes "/form.html" look up the setting
						// "http.form.html".
						if (strURIRoot.startsWith("/")) {
							strEntry = strURIRoot.substring(1);
						} else {
							strEntry = strURIRoot;
						}
						// A failed lookup is swallowed and leaves strClass null, which means no
						// handler.
						strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
					} catch (Exception e) {
					}

					if (strClass != null)
					{
						objHTML = g_renderObjects.get(strClass);
						if (objHTML == null) {
							try	{
								// Needs a no-argument constructor; on failure nothing is cached
								// and objHTML stays null, so the request falls to the fallback
								// branch below.
								objHTML = Class.forName(strClass).newInstance();
							} catch (Exception e) {
								JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::strURICLass:forName Exception "
										+ e.toString());
							}

							if (objHTML != null)
								g_renderObjects.put(strClass, objHTML);
						} else
							JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::strURICLass:From Cache "
									+ strClass);
					}
				}
			} catch (Exception e) {
			}
	    	
	    	// Here we actually run the post processor (if any)
	    	// and get out of the client processor entirely.
	    	
	    	if(objHTML != null){
	    		try	{
	    			postHandler = (IHTMLPostResponder)objHTML;
		    		if(postHandler != null){
			    		// The handler gets the Host value, the path and the body text; the headers
			    		// and body are already consumed from in, so the stream holds only what
			    		// follows them.
			    		postHandler.Response(strURIHost, strURIRoot, strURIArgs, in, os);
		    		}
				} catch (Exception e) {
					//Does not implement the correct interface...
				}
	    	}	    	
	    	else{
	    		// A POST to utility.html with no bound handler gets no response written at all.
	    		if(strRequest.indexOf("/utility.html") >= 0){
	    			// Nothing is rendered for the utility page.
	    		}
	    		else{
		    		// Echoes the received headers inside an HTML page only when a host address was
		    		// resolved, which requires a socket from Init.
		    		if(strHostIP != null){
		    			os.print(  "HTTP/1.0 200 OK" + jCrLf + 
									getHeaderServer() + 
									getHeaderDate() + 
									"Content-Type: text/html; charset=utf-8" +
									jCrLf + jCrLf );
		    			
						os.print(  "<HTML><HEAD><TITLE>POST Test</TITLE></HEAD><BODY><textarea rows='25' style='width:100%;' >");
						
						os.print( sbArgs.toString() );
						os.print(  "</span>" +
								"</BODY></HTML>" );
		    		}
	    		}
	    	}
    	}
    	catch(Exception e){
    		// Covers failures such as a bad Content-Length or a request line without "HTTP"; the
    		// page built by standardHTMLException is printed as is.
    		os.print(standardHTMLException(e.toString()));
    	}

    	return null;
    }
    
	/**
	 * Fundamental GET implementation for the <code>HTMLRenderProvider</code> that parses incomming
	 * HTML request and processes them against a table of available renderers.  
	 */
    public String getProcess(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection){

    	String strHostIP = null;
    	
    	IHTMLRenderer renderHandler = null;
    	Object objHTML = null;
    	
    	try	{
    		
    		String reqHTTPGET = strRequest;
    		
    		String strURI = null;
    		String strURIRoot = null;
    		String strURIArgs = null;
    		String strURIHost = null;
    		String[] strURIArgsArray = null;
    		
    		try	{
    			try	{
	    			// A null socket throws here; the catch logs it and processing continues with
	    			// no host address.
	    			if(thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
	    				strHostIP = g_strFirewalledAddressInside;
	    			else
	    				strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
    			}
    			catch(Exception e){
    				JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::getProcess:Exception e:"+e.toString());
    			}
				
		    	// Example: "GET /status.html?a=1&b=2 HTTP/1.1" gives strURI
		    	// "/status.html?a=1&b=2", root "/status.html", args "a=1&b=2" and the array
		    	// {"a=1","b=2"}.
		    	if(reqHTTPGET.indexOf("/") > 0)
		    	{
		    		strURI = reqHTTPGET.substring(reqHTTPGET.indexOf("/"), reqHTTPGET.indexOf("HTTP")).trim();
		    		
		    		// Split the query arguments from the path...
		    		if(strURI.indexOf("?") > 0)
		    		{
		    			strURIRoot = strURI.substring(0, strURI.indexOf("?")).trim();
		    			strURIArgs = strURI.substring(strURI.indexOf("?") + 1).trim();
		    		}
		    		else
		    		{
		    	    	// Without a query, a path of two or more segments is kept whole, while a
		    	    	// single segment loses its slash: "/a/b.html" stays "/a/b.html",
		    	    	// "/index.html" becomes "index.html", and "/" becomes an empty string.
		    	    	// With a query, the leading slash is kept.
		    	    	StringTokenizer stSlash = new StringTokenizer(strURI, "/");
		    	    	if(stSlash.countTokens() > 1)
			    			strURIRoot = strURI.trim();
		    	    	else
			    			strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
		    			strURIArgs = null;
		    		}
		    			
		    		if(strURIArgs != null)
	    			{
		    	    	// Arguments are split on "&" only and not URL-decoded; empty pieces are
		    	    	// skipped, so "a=1&&b=2" gives two entries.
		    	    	StringTokenizer st = new StringTokenizer(strURIArgs, "&");
		    			if(st != null)
		    			{
		    				List lstArgs = new ArrayList();
		    				if(lstArgs != null)
		    				{
		    					while(st.hasMoreTokens())
		    						lstArgs.add(st.nextToken());
		    					
		    					strURIArgsArray = new String[lstArgs.size()];
		    					if(strURIArgsArray != null)
		    						strURIArgsArray = (String[])lstArgs.toArray(new String[lstArgs.size()]);
		    				}
		    			}
		    		}
		    	}
			} catch (Exception e) {
			}

	    	StringBuffer sbArgs = new StringBuffer(reqHTTPGET);
    		// DataInputStream.readLine strips the line terminator, so the blank line ending the
    		// headers reads as "". If the stream ends first, readLine returns null, the next
    		// indexOf throws, and the outer catch only logs, so no response is written.
    		while(reqHTTPGET != null && reqHTTPGET.compareTo("") != 0){
   			 	reqHTTPGET = in.readLine();
				sbArgs.append(reqHTTPGET);
				sbArgs.append(jCrLf);

   				if (reqHTTPGET.indexOf("Host:") >= 0)
					strURIHost = reqHTTPGET.substring(5).trim();
    		}
    		
    		
        	try	{
         		StringBuffer strAuxURIRoot = new StringBuffer();
   				// A null root throws here, and the catch closing this block skips the handler
   				// lookup, leaving objHTML null.
   				StringTokenizer st = new StringTokenizer(strURIRoot, "/");
   				if(st != null){
   					int cTokens = st.countTokens();
   					// Paths of two or more segments are mapped to a dotted key:
   					// "/sites/app/page.html" builds "virtual.dir.sites.app.page.html", and cutting
   					// the last segment and lowercasing gives the lookup key
   					// "virtual.dir.sites.app".
   					if(cTokens > 1){
         				try	{
         					
         					String nextToken = null;
         					strAuxURIRoot.append("virtual.dir");
         					while(st.hasMoreTokens()){
         						nextToken = st.nextToken();
         						strAuxURIRoot.append(".");
         						strAuxURIRoot.append(nextToken);
         					}
         						String strLookup = strAuxURIRoot.substring(0, strAuxURIRoot.lastIndexOf("." + nextToken)).toLowerCase();
         						String strVirDirClass = JVMEnvironmentHelper.getAEDIBSetting(strLookup);
         						if(strAuxURIRoot.toString().startsWith("virtual.dir.sites")){
         							if(strVirDirClass != null){
         								strURIRoot = "/" + nextToken;
         								String strTempVD = strAuxURIRoot.toString();
         								String strVirDir = strTempVD.substring(0, strTempVD.indexOf(nextToken)-1);
         								JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::strURIRoot:strVirDir:" + strVirDir);
         		    					StringBuffer strRemoteURL = new StringBuffer(strVirDirClass + strURIRoot);
         		    					if(strRemoteURL != null && strURIArgsArray != null && strURIArgsArray.length > 0){
         		    						strRemoteURL.append("?");
         		    						for(int cArgs=0; cArgs < strURIArgsArray.length; cArgs++ ){
         		    							if(cArgs != 0)
         		    								strRemoteURL.append("&");
         		    							strRemoteURL.append(strURIArgsArray[cArgs]);
         		    						}
         		    					}
         		    					
         		    					return null;
         							}
         							else{
         								// A sites path with no setting is cut to its last segment,
         								// so "/sites/app/page.html" is looked up as "page.html";
         								// multi-segment paths outside sites keep their full form.
         								strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
         							}
         						}
         					} catch (Exception e) {
         						// Any failure in the mapping also cuts the root to the last
         						// segment of the URI.
         						strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
         					}
   					}
   				}
				
				// Only files that require dynamic content to be added require content here...
				if (strURIRoot != null && (strURIRoot.endsWith(".html") || strURIRoot.endsWith(".aspx"))) {
					String strClass = null;
					try	{
						String strEntry = null;
						if (strURIRoot.startsWith("/")) {
							strEntry = strURIRoot.substring(1);
						} else {
							strEntry = strURIRoot;
						}
						strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
					} catch (Exception e) {
					}

					if (strClass != null)
					{
						objHTML = g_renderObjects.get(strClass);
						if (objHTML == null) {
							try	{
								// Same caching rule as for POST: created once by its no-argument
								// constructor and stored only on success.
								objHTML = Class.forName(strClass).newInstance();
							} catch (Exception e) {
								JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::strURICLass:forName Exception "
										+ e.toString());
							}

							if (objHTML != null)
								g_renderObjects.put(strClass, objHTML);
						}
					}
				}
			} catch (Exception e) {
			}
    		
	    	// Now that we have the command line, we try to lookup the handler...
	    	// If it is found, run it (pass it the streams so it can send the response itself).
    		
    		if(objHTML != null)
    		{
	    		try	{
	    			// A renderer implementing IHTMLRenderer2 is given the split argument array;
	    			// any other object is cast to IHTMLRenderer and given the raw query string,
	    			// and one that is neither throws on the cast and writes nothing.
	    			if (objHTML instanceof IHTMLRenderer2)
	    			{
		    			IHTMLRenderer2 render = (IHTMLRenderer2)objHTML;
			    		if (render != null) {
				    			render.RenderEx(strURIHost, strURIRoot, strURIArgsArray, in, os); 
			    		}	    				
	    			}
	    			else
	    			{
		    			IHTMLRenderer render = (IHTMLRenderer)objHTML;
			    		if (render != null) {
			    			render.Render(strURIHost, strURIRoot, strURIArgs, in, os);
			    		}	    				
	    			}
				} catch (Exception e) {
					//Does not implement the correct interface...
				}
    		}
    		else if (strURIRoot != null && strURIRoot.compareTo("/command.html") == 0) 
    		{
    			// The 200 status is written before the action is examined, so an unknown action
    			// still gets a 200 with the error page as its body.
    			os.print(  "HTTP/1.0 200 OK" + jCrLf + 
						getHeaderServer() + 
						getHeaderDate() + 
						"Content-Type: text/html; charset=utf-8" +
						jCrLf + jCrLf );
    			try
				{
    				// Each action must begin the query: "action=gc&x=1" matches, but
    				// "x=1&action=gc" falls through to the not-found page.
    				if(strURIArgs != null && strURIArgs.indexOf("action=gc") == 0){
    					java.lang.Runtime.getRuntime().gc();
    					
    					os.println("<HTML><BODY>");
    					os.println("<H2>Command [action=gc] Complete...</H2><BR />");
    					os.println("</BODY></HTML>");
   					}
    				else if(strURIArgs != null && strURIArgs.indexOf("action=shutdown") == 0 && thisConnection.getInetAddress().isLoopbackAddress())
					{
						os.println("<HTML><BODY>");
						Socket s = new Socket("localhost", JVMEnvironmentHelper.getJVMNetConfigPort());
						if(s != null)
						{
							s.getOutputStream().write("end".getBytes());
							s.close();
						}
						os.println("</BODY></HTML>");
					}
    				else if(strURIArgs != null && strURIArgs.indexOf("action=loadclass") == 0)
					{
						os.println("<HTML><BODY>");
						
						try	{
							// Loads and instantiates a fixed class by name; the outcome or the
							// exception text goes into the page.
							Class.forName("com.ila.app.DynamicLoad").newInstance();
							os.println("<H2>Command [action=loadclass] Complete...</H2><BR />");
						} catch (Exception e) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=loadclass' Exception:"
									+ e.toString());
							os.println("<H2>Command [action=loadclass] Exception:"
									+ e.toString() + "</H2><BR />");
						}
						
						os.println("</BODY></HTML>");
					}
    				else if(strURIArgs != null && strURIArgs.indexOf("action=debug-off") == 0)
					{
						os.println("<HTML><BODY>");
						
						try	{
							os.println("<H2>Command [action=debug-off] Complete...</H2><BR />");
						} catch (Exception e) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-off' Exception:"
									+ e.toString());
							os.println("<H2>Command [action=debug-off] Exception:"
									+ e.toString() + "</H2><BR />");
						}
						
						os.println("</BODY></HTML>");
					}
    				else if(strURIArgs != null && strURIArgs.indexOf("action=debug-on") == 0)
					{
						os.println("<HTML><BODY>");
						
						try	{
							os.println("<H2>Command [action=debug-on] Complete...</H2><BR />");
						} catch (Exception e) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-on' Exception:"
									+ e.toString());
							os.println("<H2>Command [action=debug-on] Exception:"
									+ e.toString() + "</H2><BR />");
						}
						
						os.println("</BODY></HTML>");
					}
					else{
						// Any other query, or none at all, gets the standard error page.
						os.println(standardHTMLException("Requested Resource Not Found."));
					}
    			} catch (Exception e) {
    				os.println(standardHTMLException(e.toString()));
    			}
    		}
    		else if(strURIRoot != null && strURIRoot.compareTo("/file.xml") == 0)
			{
    			try	{
		    		int indexPath = strURIArgs.indexOf("path=");
		    		if(strURIArgs != null && indexPath >= 0){
		    			// The path is everything after "path=", later arguments included:
		    			// "path=logs/a.xml&x=1" gives "logs/a.xml&x=1".
		    			String strPath = strURIArgs.substring(indexPath + 5);
		    			JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process strPath:"+strPath);
		    			if(strPath != null){
		    				InputStream fr = null;
		    				// Paths that HTMLFile.isMonikerInsideBase rejects get no moniker, and
		    				// then no response is written.
		    				IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
		    			    if(pMon != null){
	    			    	    try	{
	    			    	    	fr = pMon.getMonikerInputStream();
	    			    	    }
	    			    	    finally	{
	    			    			if(pMon instanceof IDispose)
	    			    				((IDispose)pMon).dispose();
	    			    		}
	    			    	}
		    			    
		    	    	    if(fr != null){
		    	    	    	os.print( "HTTP/1.0 200 OK" + jCrLf + 
	    								  "Server: Microsoft-IIS/5.0" + jCrLf + 
	    								  getHeaderDate() + 
	    								  "Content-Type: text/xml; charset=utf-8" + 
	    								  jCrLf + jCrLf + jCrLf );
	    		    	    	
		    	    	    	int cbRead = 0;
		    	    	        byte[] bytesData = new byte[1024]; 
		    	    	        // Copies in 1 KB chunks until read returns no bytes or throws; a
		    	    	        // failure mid-copy ends the body with whatever was already
		    	    	        // written.
		    	    	        do{
			    	    	        try{
			    						cbRead = fr.read(bytesData);
			    						if(cbRead > 0){
			    				    		os.write(bytesData, 0, cbRead);
			    						}
			    					}
			    					catch (Exception e)	{
		    			    	    	cbRead = -1;
			    					}
			    	    	    } while (cbRead > 0);
		    	    	        os.flush();
		    	    	    }
		    			}
		    		}
	    		}
	    		catch (Exception e)
				{
				}
    		}
    		else if(strURIRoot != null && strURIRoot.compareTo("/file.txt") == 0)
			{
	    		int indexPath = strURIArgs.indexOf("path=");
	    		if(strURIArgs != null && indexPath >= 0){
	    			String strPath = strURIArgs.substring(indexPath + 5);
	    			JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process strPath:"+strPath);
	    			if(strPath != null){
	    				InputStream fr = null;
	    				IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
	    			    if(pMon != null){
    			    	    try	{
    			    	    	fr = pMon.getMonikerInputStream();
    			    	    }
    			    	    finally	{
    			    			if(pMon instanceof IDispose)
    			    				((IDispose)pMon).dispose();
    			    		}
    			    	}
	    			    
	    	    	    if(fr != null){
	    	    	    	os.print( "HTTP/1.0 200 OK" + jCrLf + 
    								  "Server: Microsoft-IIS/5.0" + jCrLf + 
    								  getHeaderDate() + 
    								  "Content-Type: text/plain; charset=utf-8" + 
    								  jCrLf + jCrLf + jCrLf );
    		    	    	
	    	    	    	int cbRead = 0;
	    	    	        // The inner loop copies 64 KB chunks until end of stream, and the -1
	    	    	        // it ends with also ends the outer loop after one pass.
	    	    	        byte[] bytesData = new byte[65535]; 
	    	    	        do{
		    	    	        try{
		    	    	        	cbRead = fr.read(bytesData);
		    	    	        	while(cbRead != -1){
				    					if(cbRead > 0){
				    			    		os.write(bytesData, 0, cbRead);
				    					}
				    					cbRead = fr.read(bytesData);
		    	    	        	}
		    					}
		    					catch (Exception e)	{
	    			    	    	cbRead = -1;
		    					}
		    	    	    } while (cbRead > 0);
	    	    	        
	    	    	        os.flush();
	    	    	    }
	    			}
	    		}
    		}
    		else if(strURIRoot != null && strURIRoot.compareTo("/file.out") == 0)
    		{
    			try
				{
		    		int indexPath = strURIArgs.indexOf("path=");
		    		if(strURIArgs != null && indexPath >= 0){
		    			String strPath = strURIArgs.substring(indexPath + 5);
		    			JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process strPath:"+strPath);
		    			if(strPath != null){
			    		    InputStream fr = null;
		    			    
		    			    IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
		    			    if(pMon != null){
	    			    	    try	{
	    			    	    	fr = pMon.getMonikerInputStream();
	    			    	    }
	    			    	    finally	{
	    			    			if(pMon instanceof IDispose)
	    			    				((IDispose)pMon).dispose();
	    			    		}
	    			    	}
		    			    
		    	    	    if(fr != null){
		    	    	    	os.print( "HTTP/1.0 200 OK" + jCrLf + 
	    								  "Server: Microsoft-IIS/5.0" + jCrLf + 
	    								  getHeaderDate() +
	    								  "Content-Type: text/html; charset=utf-8" + 
	    								  jCrLf + jCrLf );
		    	    	    	
		    	    	    	int cbRead = 0;
		    	    	        byte[] bytesData = new byte[1024]; 
		    	    	        StringBuffer sbEncoded = new StringBuffer();
		    	    	        byte bout[] = null;
		    	    	        os.print("<HTML><HEAD></HEAD><BODY><TEXTAREA style='width=100%;height=100%;'>");
		    	    	        do
		    	    	        {
			    	    	        try
			    	    	        {
			    	    	        	sbEncoded.setLength(0);
			    						cbRead = fr.read(bytesData);
			    						if(cbRead > 0){
			    							// Each 1 KB chunk is encoded on its own by
			    							// XMLUtil.encodeUTF8String, and the encoded text is
			    							// turned into bytes with the platform default charset
			    							// before being written inside the textarea.
			    							XMLUtil.encodeUTF8String(bytesData, cbRead, sbEncoded);
			    							bout = sbEncoded.toString().getBytes();
			    				    		os.write(bout, 0, bout.length);
			    						}
			    					}
			    					catch (Exception e)
			    					{
		    			    	    	cbRead = -1;
			    					}
		    	    	        } while (cbRead > 0);
		    	    	        // Close the HTML document once all buffers are written...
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
    		else if(strURIRoot != null && strURIRoot.compareTo("/file.html") == 0)
    		{
    			try
				{
    				int indexPath = strURIArgs.indexOf("path=");
		    		if(strURIArgs != null && indexPath >= 0){
		    			String strPath = strURIArgs.substring(indexPath + 5);
		    			JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process strPath:"+strPath);
		    			if(strPath != null){
		    			    InputStream fr = null;
	    				    
		    			    IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
		    			    if(pMon != null){
		    			    	JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process got Moniker...");
		    			    	fr = pMon.getMonikerInputStream();
		    			    	JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process got InputStream...");
		    			    }
	    			    
	    	    	    	if(fr != null){
		    	    	    	os.print( "HTTP/1.0 200 OK" + jCrLf + 
	    								  "Server: Microsoft-IIS/5.0" + jCrLf + 
	    								  getHeaderDate() +
	    								  "Content-Type: text/html; charset=utf-8" +
	    								  jCrLf + jCrLf );
		    	    	    	
		    	    	    	int cbRead = 0;
		    	    	        byte[] bytesData = new byte[1024]; 
		    	    	        StringBuffer sbEncoded = new StringBuffer();
		    	    	        byte bout[] = null;
		    	    	        BufferedReader br = null;
			    	    	        
		    	    	        do{
			    	    	        try	{
			    	    	        	sbEncoded.setLength(0);
			    	    	        	JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process BufferedReader...");
			    	    	        	// Reads the whole stream through the platform default
			    	    	        	// charset into sbEncoded and writes it in one piece;
			    	    	        	// cbRead stays 0 or becomes -1, so the do-while body runs
			    	    	        	// exactly once.
			    	    	        	br = new BufferedReader(new InputStreamReader(fr));
	    				    			if(br != null){
	    		    	    	        	int charData = 0;
	    				    				while((charData = br.read()) != -1)
	    			    	    	        	sbEncoded.append((char)charData);
			    			    	    	JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process BufferedReader read:"+sbEncoded.length());
			    	    		    		os.write(sbEncoded.toString().getBytes());
	    				    		    	br.close();
	    				    			}
			    					}
			    					catch (Exception e)	{
		    			    	    	cbRead = -1;
		    			    	    	JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::cbRead  Exception:"+e.toString());
			    					}
		    	    	        } while (cbRead > 0);
		    	    	        
		    	    	        os.flush();
		    	    	        
								// The moniker is disposed only after the content is written, and
								// only when a stream was obtained.
								if(pMon instanceof IDispose)
									((IDispose)pMon).dispose();
		    	    	    }
		    			}
		    		}
	    		}
	    		catch (Exception e)
				{
	    		}
    		}
    		else if(strRequest.indexOf("/config.html") >= 0)
    		{
    			// Reached when "/config.html" appears anywhere in the request line, query
    			// included, rather than by comparing the parsed root.
    			try	{
	    			os.print(  "HTTP/1.0 200 OK" + jCrLf + 
								getHeaderServer() + 
								getHeaderDate() + 
								"Content-Type: text/html; charset=utf-8" +
								jCrLf + jCrLf );
	    			
	    			//####### BEGIN DOCUMENT DESCRIPTION
	    			os.print( "<HTML>" );
	    			os.print( "<HEAD>" );
	    			os.print( "<TITLE>Example Vendor Co. - JVM Subsystem Configuration</TITLE>" );
	    			os.print( "</HEAD>" );
	    			//####### BEGIN BODY DESCRIPTION
	    			os.print( "<BODY width='100%' style='font-size:10;background-color:white'>" );
	    			os.print("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>");
	    			os.print("<img style='width:774px;height:72px;' border='0' src='./http/images/JVMconfig.GIF'/></span>" );
	    			// The form posts back to /config.html on the host named in the request's Host
	    			// header; without a bound handler such a POST gets the header echo page.
	    			os.print( "<FORM ACTION='http://" + strURIHost + "/config.html' METHOD='POST'>" );
	    			os.print( "<TABLE>" );
	    			os.print( "<TR><TD colspan=2 style='font-size:20;background-color:lightblue' >Basic Configuration Information</TD></TR>");
	    			os.print( "<TR><TD>JVM Message GUID</TD><TD><INPUT TYPE=TEXT NAME='JVMSYSMSG' VALUE='{A9CE93A7-9A3E-4cef-85C8-117F6442B85B}' SIZE=80 MAXLENGTH=38></TD></TR>");
	    			// Only the version and environment path come from the helper; the other field
	    			// values are fixed text.
	    			os.print( "<TR><TD>Environmental Version</TD><TD><INPUT TYPE=TEXT NAME='EFVER' VALUE='" + JVMEnvironmentHelper.getJVMAeDibVersion() + "' SIZE=10 MAXLENGTH=5></TD></TR>");
	    			os.print( "<TR><TD>Environmental Path</TD><TD><INPUT TYPE=TEXT NAME='EFAPPL' VALUE='" + JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "' SIZE=80 MAXLENGTH=256></TD></TR>");
	    			os.print( "<TR><TD>Subsystem Classpath</TD><TD><TEXTAREA NAME='JVMCPHINT' ROWS='10' COLS='80'>");
	    			os.print( ".:/ila/dds/aedib/v6.1.0/test/environment/:/ila/dds/aedib/v6.1.0/test/lib/EFUtil.jar:/ila/dds/aedib/v6.1.0/test/lib/EFDOMBridge.jar:/");
	    			os.print( "ila/dds/aedib/v6.1.0/test/lib/ILAServices.jar:/QIBM/ProdData/mqm/java/lib/com.ibm.mq.jar:/QIBM/ProdData/mqm/java/lib/connector.jar:/");
	    			os.print( "QIBM/ProdData/mqm/java/lib:/ILA/DDS/AeDib/lib/axis.jar:/ILA/DDS/AeDib/lib/v4.2.3/xmlParserAPIs.jar:/ILA/DDS/AeDib/lib/v4.2.3/xercesI");
	    			os.print( "mpl.jar:/ILA/DDS/AeDib/lib/v4.2.3/xalan.jar:/ILA/DDS/AeDib/lib/v4.2.3/xml-apis.jar:/ila/dds/AeDib/lib/v4.2.3/xsltc.jar:/qibm/proddat");
	    			os.print( "a/OS400/jt400/lib/jt400Native.jar:/ila/dds/AeDib/lib/jt400Native.jar:/ila/dds/AeDib/lib/jt400ntv.jar");
	    			os.print( "</TEXTAREA></TD></TR>");
	    			os.print( "<TR><TD>Debug Log Path</TD><TD><INPUT TYPE=TEXT NAME=JVMDEBUG' VALUE='/ila/dds/aedib/v6.1.0/prod/debug/debug.log' SIZE=80 MAXLENGTH=256></TD></TR>");
	    			os.print( "<TR><TD>TCP/IP Port</TD><TD><INPUT TYPE=TEXT NAME=JVMNETCFG_1' VALUE='4221' SIZE=5 MAXLENGTH=5></TD></TR>");
	    			os.print( "<TR><TD>ILAS Path (PC Format)</TD><TD><INPUT TYPE=TEXT NAME=JVMNETCFG_2' VALUE='root\\ila\\dds\\aedib\\v6.1.0\\prod\\bin' SIZE=80 MAXLENGTH=80></TD></TR>");
	    			os.print( "<TR><TD>ILAS Executable</TD><TD><INPUT TYPE=TEXT NAME=JVMNETCFG_3' VALUE='ilasd.exe' SIZE=11 MAXLENGTH=11></TD></TR>");
	    			os.print( "<TR><TD colspan=2 style='font-size:20;background-color:lightblue' >Advanced Configuration Information</TD></TR>");
	    			os.print( "</TABLE><P /><INPUT TYPE=SUBMIT VALUE='Update Configuration'>" );
	    			os.print( "</FORM>" );
	    			os.print( "</BODY>" );
	    			os.print( "</HTML>" );
    			} catch (Exception e) {
    			}
    		}
    		else if(strURI != null && strURI.startsWith("/") && !strURI.endsWith("/"))
    		{
    			// Any remaining path that starts with a slash and does not end with one is handed
    			// to a new HTMLFile renderer.
    			renderHandler = new HTMLFile();
	    		if (renderHandler != null) {
	    			renderHandler.Render(strURI, strURIRoot, strURIArgs, in, os);
	    		}	    				
    		}
			else
	    	{
	    		// Default rendering for a JVMEvent monitor....
    			os.print(  "HTTP/1.0 200 OK" + jCrLf + 
									getHeaderServer() + 
									getHeaderDate() + 
									"Content-Type: text/html; charset=utf-8" );
				// Closes the header block; this page is reached by paths ending in a slash, such
				// as "/", and by request lines with no path at all.
				os.print( jCrLf + jCrLf );
	    			
				//####### BEGIN DOCUMENT DESCRIPTION
				os.print( "<HTML>" +
						"<TITLE>Example Vendor Co.</TITLE>" );
				//####### BEGIN BODY DESCRIPTION
				os.print( "<BODY width='100%' style='font-size:10;background-color:white'>" );
				os.print("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>");
				os.print("<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span>" );
				// Memory section
				os.print( "<TABLE style='font-size:14;background-color:white'>" );
				os.print( "<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Memory Information</TD></TR>" );
				// Memory figures are in bytes as reported by Runtime at the moment of rendering.
				os.print( "<TR><TD>Total JVM Memory</TD><TD>"+Runtime.getRuntime().totalMemory()+"</TD></TR>" );
				os.print( "<TR><TD>Free JVM Memory</TD><TD>"+Runtime.getRuntime().freeMemory()+"</TD></TR>" );
				os.print( "<TR style='font-size:14;background-color:lightblue'><TD colspan=2>AeDIB Information</TD></TR>" );
				os.print( "<TR><TR><TD>AeDIB Version</TD><TD>"+ JVMEnvironmentHelper.getJVMAeDibVersion()+ "</TD></TR>" );
				os.print( "<TR><TD>AeDIB Environment Path</TD><TD>"+ JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "</TD></TR>" );
				os.print( "<TR><TD>AeDIB Debug Path</TD><TD>"+ JVMEnvironmentHelper.getJVMDebugLocation()+ "</TD></TR>" );
				os.print( "<TR><TD>AeDIB DDS Prefix</TD><TD>"+ JVMEnvironmentHelper.getPrefixTypeExtension() + "</TD></TR>" );
		    	
				os.print( "<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Subsystem Job Library List</TD></TR>" );
				StringBuffer sb = new StringBuffer();
				String[] strLIBL = new String[0];
				int i = 0;
				for ( i=0;i<strLIBL.length;i++)
					sb.append("<TR><TD>Library</TD><TD >"+strLIBL[i]+"</TD></TR>");
				os.print(sb.toString());
				
				// Java system properties
				os.print( "<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Java Envronment Properties</TD></TR>" );
				// Every system property becomes a table row, in the enumeration order of the
				// Properties table.
				Properties props = System.getProperties();
				if(props != null){
					Enumeration els = props.keys();
					Object objKey = null;
					while(els.hasMoreElements()){
						objKey = els.nextElement();
						os.print( "<TR><TD>"+objKey+"</TD><TD>"+props.get(objKey)+"</TD></TR>" );
						
					}
				}
				
				os.print( "<TR style='font-size:14;background-color:lightblue'><TD colspan=2>System Pool Information</TD></TR>" );
				os.print("</TABLE><BR />");
				os.print("<img width=\"100%\" border=\"0\" src=\"/http/images/barbot.gif\"/>");
		    			
				os.println("</BODY></HTML>");
	    	}
    		
	    	// Flushes whatever branch ran so buffered output reaches the connection.
	    	os.flush();
    	}
    	catch(Exception e)
    	{
    		JVMEnvironmentHelper.DbgOut("HTMLRendererProvider::Process Exception:"+e.toString());
    	}
    	return null;
    }

    @Override
	public byte[] getBinaryStreamData() {
		// Always returns null; this provider produces no binary result.
		return null;
	}

    /**
	 * The <code>HTMLRenderProvider</code> allows implementation of a UnInitialize prior to destruction
	 */
    @Override
	public void Uninit(){
		// Closes the socket if open; errors are ignored, and the field keeps the closed socket
		// afterwards.
		try {
			if (m_sockConnection != null && !m_sockConnection.isClosed())
				m_sockConnection.close();
		} catch (Exception ex) {
		}
	}

    public static String standardHTMLException(String strExceptionText){
		// Builds a complete HTML error page around the given text, with no status line or headers,
		// and returns it for the caller to print.
		String strRet = null;
		StringBuffer sbOutput = new StringBuffer();
		
		try	{
			sbOutput.append("<HTML><HEAD></HEAD>");
			sbOutput.append("<TITLE>Example Vendor Co.</TITLE>");
			sbOutput.append("<BODY style='font-size:18;background-color:white;width:100%'>");
			sbOutput.append("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>");
			sbOutput.append("<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span><br /><br />");
			sbOutput.append("<span>An application error occured rendering the requested information.<br />");
			sbOutput.append("Please attempt the request again.<br /><br />If the problem persists, contact");
			sbOutput.append("Example Vendor Co. Technical Support by telephone, email <A href='mailto:support@vendor.example'>mailto:support@vendor.example</A> or ");
			sbOutput.append("visit <A href='http://www.vendor.example/support.htm'>www.vendor.example</A> on the web for further assistance.");
			sbOutput.append("<br />");
			sbOutput.append("<br />Exception Text:<br /></span>");
			sbOutput.append("<textarea style='width:100%' rows='5'>");
			// The text is inserted as is inside the textarea.
			sbOutput.append(strExceptionText);
			sbOutput.append("</textarea>");
			sbOutput.append("</BODY>");
			sbOutput.append("</HTML>");
			strRet = sbOutput.toString();
		}
		catch(Exception e)
		{
			strRet = null;
		}
		
		return strRet;
	}
    
	public static byte[] processRemoteHTTPBinary(String strHTTP){

		// Fetches a URL with GET and returns the response body; any failure returns the bytes
		// gathered so far, possibly an empty array but never null.
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		
		try	{
			URL urlFile = new URL(strHTTP);
			HttpURLConnection httpConn = (HttpURLConnection)urlFile.openConnection();
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			
			// With a known length, one buffer of that size is filled by readNBytes, which blocks
			// until the buffer is full or the stream ends; its returned count bounds what is kept,
			// so a 5000-byte length yields at most 5000 bytes.
			if(httpConn.getContentLength() > 0)
			{
				byte bytesFile[] = new byte[httpConn.getContentLength()];
				byteArray.write(bytesFile, 0, httpConn.getInputStream().readNBytes(bytesFile, 0, bytesFile.length));
			}
			else{
			    // Without a length, the body is copied in 1 KB chunks until end of stream, and a
			    // read error keeps what was copied.
			    byte[] bytesIn = new byte[1024]; 
				InputStream in = httpConn.getInputStream();
				if(in != null){
					try	{
						int cbRead = 0;
					    do
					    {
					        cbRead = in.read(bytesIn);
				    		if(cbRead > 0){
				    			byteArray.write(bytesIn, 0, cbRead);
				    		}
					    } while (cbRead > 0);
					}
					catch(Exception e) {
					}
				}
			}
			httpConn.disconnect();
		}
		catch(Exception e) {
		}
		
		return byteArray.toByteArray();
	}

	public static String getHeaderServer(){
		// Returns the same fixed Server header line, with its CRLF, on every call.
		return "Server: Microsoft-IIS/5.0\r\n";
	}
	
	public static String getHeaderDate(){
	    // Date header for the current moment.
	    return getHeaderDate(new Date());
	}
	
	public static String getHeaderDate(java.util.Date dt){
		String strDate = "";
		
		try	{
			if(dt != null){
				// Uses the default locale and time zone; the kk pattern gives hours 1 to 24, so
				// the midnight hour prints as 24. A null date gives an empty string, so callers
				// can concatenate without a check.
				SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy kk:mm:ss zzz");
				strDate = "Date: "+df.format(dt)+jCrLf;
			}
		}
		catch(Exception e) {
			strDate = "";
		}
		return strDate;
	}
    
}
