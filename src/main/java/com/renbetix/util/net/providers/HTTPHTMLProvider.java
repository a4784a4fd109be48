/*
 * Answers one HTTP request that has already been read from a socket. Process picks processPOST,
 * processOPTIONS or processGET from the request line. Each handler reads the remaining header
 * lines from the DataInputStream and writes a raw HTTP/1.0 response to the PrintStream. Init must
 * run first to hand over the accepted Socket, which is used to choose a reported host address and
 * for a loopback check, and Uninit closes it. Paths ending in .html (and .aspx for GET) are mapped
 * through the "http." configuration key to a renderer class, which is created by reflection and
 * cached in a static map that every instance shares; other GET paths reach built-in pages or
 * HTMLFile.
 */
package com.renbetix.util.net.providers;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;
import com.renbetix.util.net.IServiceProvider;
import com.renbetix.util.net.web.HTMLFile;
import com.renbetix.util.net.web.HTTPUtil;
import com.renbetix.util.net.web.IHTMLPostResponder;
import com.renbetix.util.net.web.IHTMLRenderer;
import com.renbetix.util.net.web.IHTMLRenderer2;
import com.renbetix.util.serialization.SerializeUtil;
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

public class HTTPHTMLProvider implements IServiceProvider, IHTTPServiceProvider {
	
	/**
	 * Renderer cache keyed by the configured class name. The first request that names a class
	 * creates one instance, every later request for that class reuses it, and entries are never
	 * removed.
	 */
	private static HashMap g_renderObjects = new HashMap();
	
	/**
	 * Line terminator for response text; in processPOST a header line equal to exactly this value
	 * marks the end of the headers.
	 */
	private static final String jCrLf = "\r\n";
	
	/**
	 * Null until Init runs. The POST handler checks for null, but the GET handler dereferences it
	 * and relies on the catch around that use.
	 */
	private Socket m_sockConnection = null;
	/**
	 * When the client address string contains the outside value, the handlers report the inside
	 * value as the host address instead of asking JVMEnvironmentHelper for the system address.
	 */
	private static String g_strFirewalledAddressInside = "203.0.113.241";
	private static String g_strFirewalledAddressOutside = "10.188.242.211";
	static {
		JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::static");
	}
	/**
	 * objArg must be a Socket or null; any other type fails the cast with a ClassCastException.
	 */
	public void Init(Object objArg) { //see 'thisConnection' in 'processGET'
		m_sockConnection = (Socket)objArg;
	}
	/**
	 * Dispatch uses only the request-line prefix, so HEAD, PUT and any other method fall through
	 * to GET handling. The result is null in every case because each handler returns null.
	 */
	public String Process(String strRequest, DataInputStream in, PrintStream os) {
		String strRet = null;
		if(strRequest.startsWith("POST")) {
			strRet = processPOST(strRequest, in, os, m_sockConnection);
		} else if(strRequest.startsWith("OPTIONS")) {
		  strRet = processOPTIONS(strRequest, in, os, m_sockConnection);
		} else {
			strRet = processGET(strRequest, in, os, m_sockConnection);
		}
		return strRet;
	}
	/**
	 * The reader/writer form is not served; it returns null and leaves both streams untouched.
	 */
	public String Process(String strRequest, InputStreamReader in, OutputStreamWriter os) {
	  return null;
	}
	/**
	 * Every OPTIONS request gets a 404 with the Server and Date lines and no body. Write failures
	 * are swallowed.
	 */
	public String processOPTIONS(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection) {
		try {
      os.print("HTTP/1.0 404 Not Found\r\n" +
          "Server: Microsoft-IIS/5.0\r\n" +
					getHeaderDate() +
					"\r\n"
					+ "\r\n");
		} catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * Reads the header lines byte by byte up to the blank line, keeping the Host and
	 * Content-Length values, then reads exactly Content-Length body bytes as UTF-8 text. A
	 * configured .html renderer gets that body through IHTMLPostResponder. Otherwise, unless the
	 * request names /config.html, the collected headers are echoed back in an HTML page.
	 */
	public String processPOST(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection) {
		int EOF = -1;
		byte[] bytesData = null;
		String reqHTTPRequest = strRequest;
		String strHostIP = null;
		// sbArgs keeps every header line with its CRLF for the echo page; sbArgsPayload keeps the
		// decoded body, which becomes the renderer's argument string.
		StringBuffer sbArgs = new StringBuffer();
		StringBuffer sbArgsPayload = new StringBuffer();
		int byteChar = -1;
		StringBuffer sbCurrentLine = new StringBuffer();
		String strURIHost = null;
		String strContentLen = null;
		
		String strURIRoot = null;
		String strURIArgs = null;
		String strURI = null;
		
    Object objHTML = null;

		try {
			// strHostIP stays null when no socket was given, and the echo page at the end is then
			// skipped.
			if(thisConnection != null) {
				if(thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
					strHostIP = g_strFirewalledAddressInside;
				else 
					strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
			}
			// A line ends once both a CR and an LF have been seen since the last ordinary
			// character. For "Host: x\r\n", '\r' sets cCR to 1 and '\n' sets cLF to 1, so the line
			// is complete and keeps its terminator. A lone '\n' does not end a line.
			int cCR = 0;
			int cLF = 0;
			// reqHTTPRequest starts as the request line and is therefore non-null. Each pass reads
			// one header line, and the loop ends at end of stream or after the blank line.
			while(reqHTTPRequest != null) {
			  while ((byteChar=in.read()) > EOF) {
			    if((char)byteChar == '\n')
		      	cLF++;
			    else if((char)byteChar == '\r')
		      	cCR++;
			    else { // Reset the counters
		      	cCR=0;
		      	cLF=0;
			    }
		      
		      sbCurrentLine.append((char)byteChar);
		      
		      if(cCR > 0 && cLF > 0) { // Single line read
		      	reqHTTPRequest = sbCurrentLine.toString();
		      	sbCurrentLine.setLength(0);
		      	cCR=0; // Reset the counters
		      	cLF=0;
		        break;
		      }
	      }
			  
			  // End of stream before the blank line
			  if (byteChar <= EOF)
			  	break;
				
			  // The line is appended with its CRLF, so the echo page shows the headers as
			  // received.
			  sbArgs.append(reqHTTPRequest);
				
				// The match can occur anywhere in the line. The value is what follows the first
				// five characters, the length of "Host:", and trim also strips the kept CRLF; a
				// later matching line overwrites an earlier one.
				if (reqHTTPRequest.indexOf("Host:") >= 0) {
					strURIHost = reqHTTPRequest.substring(5).trim();
				} else if(reqHTTPRequest.indexOf("Content-Length:") >= 0) {
					// Fifteen is the length of "Content-Length:". A value that is not numeric
					// makes parseInt below throw, and the outer catch then writes the error page.
					strContentLen = reqHTTPRequest.substring(15).trim();
				}
				
				// Because lines keep their terminator, the blank separator line compares equal to
				// CRLF exactly.
				if (reqHTTPRequest.compareTo(jCrLf)==0) {
					//table data begins...
					reqHTTPRequest=null;
					
					// Without Content-Length no body is read and the argument string passed on is
					// empty.
					if (strContentLen != null) {
					  int cLen = 0;
					  int cRead = -1;
					  int cMaxLen = Integer.parseInt(strContentLen);
					  
					  // the body is read in parts of at most 64 KB; a negative length reads none
					  bytesData = new byte[Math.max(0, Math.min(cMaxLen, 65536))];
					    
					  try {
					    // The loop stops once cMaxLen bytes have arrived or read reports end of
					    // stream; a read of zero simply tries again.
					    while (cLen < cMaxLen) {
					      cRead = in.read(bytesData,0,Math.min(bytesData.length, cMaxLen - cLen));
					      if(cRead > 0) {
					        cLen += cRead;
					        sbArgsPayload.append(new String(bytesData, 0, cRead, "UTF-8"));
					      } else if(cRead < 0) {
					        break;
					      }
					    }
					  } catch(Exception ex) {
					  }
					}
					// The body, if any, is complete, so header reading stops here.
					break;
				}
			}
			
			// The URI runs from the first '/' to "HTTP": "POST /form.html HTTP/1.1" gives
			// "/form.html". A request line without "HTTP" makes substring throw, and the outer
			// catch handles it.
			if(strRequest.indexOf("/") > 0) {
				strURI = strRequest.substring(strRequest.indexOf("/"), strRequest.indexOf("HTTP")).trim();
			} else 
				strURI = strRequest.substring(0, strRequest.indexOf("HTTP")).trim();
			// For POST the whole URI is the root, query text included, and the body serves as the
			// arguments.
			strURIRoot = strURI;
			strURIArgs = sbArgsPayload.toString();
			
			// Render named class..
		  try {
        // The configuration key is "http." plus the path without its leading slash, so
        // "/form.html" looks up "http.form.html".
        if(strURIRoot != null && strURIRoot.endsWith(".html")) {
            String strClass = null;
				  	try {
				  		String strEntry = null;
				  		if(strURIRoot.startsWith("/"))
				  			strEntry = strURIRoot.substring(1);
				  		else
				  			strEntry = strURIRoot;
                strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
               } catch(Exception ex) {
               }
				  	if(strClass != null) {
				  		objHTML = g_renderObjects.get(strClass);
				  		// If the class cannot be created, the failure is logged and nothing is
				  		// cached, so a later request tries again.
				  		if (objHTML == null) {
				  			try {
			  				objHTML = Class.forName(strClass).newInstance();
				  			} catch(Exception ex) {
			  					JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::strURICLass:forName Exception " + ex.toString());
				  			}
				  			if (objHTML != null)
				  				g_renderObjects.put(strClass, objHTML);
			  			}
				  	} // strClass != null
		    } // endswith '.html'
			} catch(Exception ex) {
			}

			// Render named class..
      if(objHTML != null) {
			  // The cached object must implement IHTMLPostResponder. If it does not, the cast
			  // throws and the method returns without writing anything. The responder gets the
			  // input stream after the body has already been consumed from it.
			  try {
			    IHTMLPostResponder poster = (IHTMLPostResponder)objHTML;
			  	if(poster != null)
						poster.Response(strURIHost, strURIRoot, strURIArgs, in, os);
					return null;
			  } catch(Exception ex) {
			    return null;
			  }
			} 

	    // END POST PARSE
			if (strRequest.indexOf("/config.html") >= 0) {
			}
			else {
				// No more URL arguments.  Send data to client.
				if(strHostIP != null) {
			    // Echo page: a 200 status with headers, then the collected request header lines
			    // placed inside a textarea.
			    os.print("HTTP/1.0 200 OK\r\n" +
			        "Server: Microsoft-IIS/5.0\r\n" +
					    getHeaderDate() +
			        "Content-Type: text/html; charset=utf-8" + "\r\n" +
			        "\r\n");
	        os.print("<HTML><HEAD><TITLE>POST Test</TITLE></HEAD>" +
	        "<BODY><textarea rows='25' style='width:100%;' >");
	        os.print(sbArgs.toString());
	        os.print("</span>" +
	        "</BODY></HTML>");

				} // strHostIP != null
			} // !/config.html
		} catch (Exception e) {
	    // Any exception above, such as a bad Content-Length or a request line without "HTTP", is
	    // reported with the HTML error page built by HTMLRendererProvider.
	    os.print(HTMLRendererProvider.standardHTMLException(e.toString()));
		}
		return null;
	}
	
	/**
	 * Splits the request line into a path and a query string, then reads header lines with
	 * readLine, keeping Host and Authorization. When login security is on, it answers 401 unless
	 * the decoded credentials match the configured value. Multi-segment paths can be remapped
	 * through virtual.dir settings. The method then uses a configured renderer if one exists,
	 * otherwise a built-in route, HTMLFile, or a status page.
	 */
	public String processGET(String strRequest, DataInputStream in, PrintStream os, Socket thisConnection) {
		String reqHTTPGET = strRequest;
		String strHostIP = null;
		String strURIRoot = null;
		String strURIArgs = null;
		String strURI = null;
    Object objHTML = null;
    StringBuffer sbArgs = new StringBuffer();
    StringTokenizer st = null;
    
    String strURIHost = null;
		String strAuthorization = null;
		String[] strURIArgsArray = null;
		
		JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:strRequest:" + strRequest);
		
		try { // Parse URL looking for commands.
			//Read lines and build proper argument array.
			try { // catch for root directory parse
				try {
					// A null connection throws here. The exception is logged and parsing
					// continues.
					if(thisConnection.getInetAddress().toString().indexOf(g_strFirewalledAddressOutside) > -1)
						strHostIP = g_strFirewalledAddressInside;
					else 
						strHostIP = JVMEnvironmentHelper.getSystemIPAddress();
					
		    } catch(Exception ex1) {
		    	JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:Exception e:" + ex1.toString());
		    }
		    // "GET /file.txt?path=a/b.txt HTTP/1.0" gives the URI "/file.txt?path=a/b.txt", the
		    // root "/file.txt" and the arguments "path=a/b.txt".
		    if(reqHTTPGET.indexOf("/") > 0) {
		    	strURI = reqHTTPGET.substring(reqHTTPGET.indexOf("/"), reqHTTPGET.indexOf("HTTP")).trim();
		    	if(strURI.indexOf("?") > 0) {
		    		strURIRoot = strURI.substring(0, strURI.indexOf("?")).trim();
		    		strURIArgs = strURI.substring(strURI.indexOf("?") + 1).trim();
		    	} else {
		    		// Without a query, a multi-segment path such as "/docs/a.html" keeps its full
		    		// form, while a single segment such as "/a.html" becomes "a.html". The routes
		    		// below compare against the slashed form, for example "/command.html", and
		    		// that form appears only when a query string is present.
		    		StringTokenizer stSlash = new StringTokenizer(strURI, "/");
		    		if(stSlash.countTokens() > 1) {
		    			strURIRoot = strURI.trim();
		    		} else 
		  		  	strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim();
		    		strURIArgs = null;
		    	}
		    	
		    	if(strURIArgs != null) {
		    		// StringTokenizer drops empty pieces, so "a=1&&b=2" yields ["a=1","b=2"]. The
		    		// raw query string is also kept for IHTMLRenderer.
		    		st = new StringTokenizer(strURIArgs, "&");
			    	if(st != null) {
			    		List lstArgs = new ArrayList();
			    		if(lstArgs != null) {
				    		while(st.hasMoreTokens()) {
				    			lstArgs.add(st.nextToken());
				    		}
				    		strURIArgsArray = new String[lstArgs.size()];
				    		if(strURIArgsArray != null)
				    			strURIArgsArray = (String[])lstArgs.toArray(new String[lstArgs.size()]);
			    		}
			    	}
		    	}
		    }
			} catch(Exception ex) {
				JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:Exception:" + ex.toString());
			}
			
			sbArgs = new StringBuffer(reqHTTPGET);
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or other
			// setting leaves security off.
			boolean bSecEnabled = java.lang.Boolean.valueOf(JVMEnvironmentHelper.getDefaultAEDIBSettingString("web.security.login", "false")).booleanValue();
			// The loop ends at the first empty line. DataInputStream.readLine strips the line
			// terminator and returns null at end of stream; the null then fails at indexOf, and
			// the outer catch logs it without writing a response.
			while(reqHTTPGET != null && reqHTTPGET.compareTo("") != 0) {
				reqHTTPGET = in.readLine();
				sbArgs.append(reqHTTPGET);
				sbArgs.append(jCrLf);
				
				if (reqHTTPGET.indexOf("Host:") >= 0) {
					strURIHost = reqHTTPGET.substring(5).trim();
				} else if(reqHTTPGET.indexOf("Authorization:") >= 0) {
					// "Authorization: Basic XYZ" becomes ": Basic XYZ" after the first cut.
					// "Basic" sits at index 2, and skipping six characters from there leaves
					// "XYZ".
					strAuthorization = reqHTTPGET.substring(reqHTTPGET.indexOf(":")).trim();
					strAuthorization = strAuthorization.substring(strAuthorization.indexOf("Basic") + 6).trim();
					// With security on, the token is decoded and kept only when it equals the
					// "web.security.credentials" setting; a mismatch or a decode error sets it to
					// null. With security off, the raw token is kept and never checked.
					if(bSecEnabled) {
						try {
							String strDecoded = SerializeUtil.getDecodedPhrase(strAuthorization);
							strAuthorization = strDecoded != null && strDecoded.equals(JVMEnvironmentHelper.getDefaultAEDIBSettingString("web.security.credentials", null)) ? strDecoded : null;
						} catch(Exception ex) {
							JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:strAuthorization:Exception:" + ex.toString());
							strAuthorization = null;
						}
					}
				}
			}
			
			// The 401 reply carries a Basic challenge and no Date line, and nothing after it is
			// processed.
			if(strAuthorization == null && bSecEnabled) {
				JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::getProcess:SEND AUTH REQUIRED");
				os.print("HTTP/1.0 401 Authorization Required\r\n" +
						"WWW-Authenticate: Basic realm=\"Acme Tools\"\r\n" +
						"\r\n");
				os.flush();
				return null;
			}
			
			try {
				StringBuffer strAuxURIRoot = new StringBuffer();
				// "/Tools/Sub/page.html" builds "virtual.dir.Tools.Sub.page.html" and looks up
				// "virtual.dir.tools.sub" in lower case. A null root makes the tokenizer throw,
				// the catch below skips renderer lookup, and the routes further down then see the
				// null root.
				st = new StringTokenizer(strURIRoot, "/");
				if(st != null) {
					int cTokens = st.countTokens();
					if(cTokens > 1) {
						try {
	    				String nextToken = null;
	    				strAuxURIRoot.append("virtual.dir");
	    				while(st.hasMoreTokens()) {
	    					nextToken = st.nextToken();
	    					strAuxURIRoot.append(".");
	    					strAuxURIRoot.append(nextToken);
	    				}
	    				// Lookup key is everything before the last token (URI File Name)
	    				String strLookup = strAuxURIRoot.substring(0, strAuxURIRoot.lastIndexOf("." + nextToken)).toLowerCase();
	    				String strVirDirClass = JVMEnvironmentHelper.getAEDIBSetting(strLookup);
	    				if(strVirDirClass != null) { // Virtual directory found..
	    					// When the directory is mapped, only the file name stays, with a
	    					// leading slash, so "/page.html" drives the renderer key and the route
	    					// checks below.
	    					strURIRoot = "/" + nextToken; // actual class 
	    					String strTempVD = strAuxURIRoot.toString();
	    					strTempVD.substring(0, strTempVD.indexOf(nextToken) - 1);
	    					
    						if(!strVirDirClass.startsWith(".") && !strVirDirClass.startsWith("/")) { // remote context
									StringBuffer strRemoteURL = new StringBuffer(strVirDirClass + strURIRoot); // 'virdir' contains root.. protocol://domain:port/
									if(strRemoteURL != null && strURIArgsArray != null && strURIArgsArray.length > 0) {
										strRemoteURL.append("?");
										for(int cArgs = 0;cArgs < strURIArgsArray.length;cArgs++) {
											if(cArgs != 0)
												strRemoteURL.append("&");
											strRemoteURL.append(strURIArgsArray[cArgs]);
										}
									}
									return null;
								}
	    				} else {
	    					// With no mapping, the root becomes the last segment without its
	    					// slash, for example "page.html".
	    					strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim(); // normal request.. parse file name from URL
	    				}
						} catch(Exception ex) {
							strURIRoot = strURI.substring(strURI.lastIndexOf("/") + 1).trim(); // normal request.. parse file name from URL
						}
	  			} // countTokens() > 1
				} // st != null
				
				// Render named class..
				if(strURIRoot != null && (strURIRoot.endsWith(".html") || strURIRoot.endsWith(".aspx"))) {
				    String strClass = null;
						try {
							String strEntry = null;
							if(strURIRoot.startsWith("/"))
								strEntry = strURIRoot.substring(1);
							else
								strEntry = strURIRoot;
							if(strEntry.indexOf("/") > -1)
								strEntry.replaceAll("/", ".");
							
							strClass = JVMEnvironmentHelper.getAEDIBSetting("http." + strEntry);
				    } catch(Exception ex) {
				    }
			    	if(strClass != null) {
		    		objHTML = g_renderObjects.get(strClass);
			  			// The cache works as in processPOST: a failed creation is logged, not
			  			// cached, and retried on the next request.
			  			if (objHTML == null) {
			  				try {
					  			objHTML = Class.forName(strClass).newInstance();
			  				} catch(Exception ex) {
			  					JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::strURICLass:forName Exception " + ex.toString());
			  				}
			  				if (objHTML != null)
			  					g_renderObjects.put(strClass, objHTML);
			  			}
			  		} // strClass != null
				} // endswith '.html'
			} catch(Exception ex) {
			}
			
			// Render named class..
      if(objHTML != null) {
			  try {
			    // IHTMLRenderer2 gets the query split into an array, while other objects are cast
			    // to IHTMLRenderer and get the raw query string. An object implementing neither
			    // fails the cast, the exception is swallowed, and only the final flush follows.
			    if(objHTML instanceof IHTMLRenderer2) {
				    IHTMLRenderer2 render = (IHTMLRenderer2)objHTML;
				  	if(render != null)
							render.RenderEx(strURIHost, strURIRoot, strURIArgsArray, in, os);
			    } else {
				    IHTMLRenderer render = (IHTMLRenderer)objHTML;
			  	  if(render != null)
							render.Render(strURIHost, strURIRoot, strURIArgs, in, os);
			    }
			  } catch(Exception ex) {
			  }
			} else if (strURIRoot != null && strURIRoot.compareTo("/command.html") == 0) {
				// The 200 header is written before the action runs, so every outcome below,
				// including an unknown action, is a 200 response.
				os.print("HTTP/1.0 200 OK\r\n" +
            "Server: Microsoft-IIS/5.0\r\n" +
            getHeaderDate() +
					  "Content-Type: text/html; charset=utf-8" + "\r\n" +
            "\r\n");

				try { // Render the string..
        	// indexOf == 0 means the query must begin with the action text, so "action=gc&x=1"
        	// selects gc and "x=1&action=gc" falls through to the not-found page.
        	if(strURIArgs != null && strURIArgs.indexOf("action=gc") == 0) {
        		Runtime.getRuntime().gc();
							os.println("<HTML><BODY>");
							os.println("<H2>Command [action=gc] Complete...</H2><BR />");
							os.println("</BODY></HTML>");
        	} else if(strURIArgs != null && strURIArgs.indexOf("action=shutdown") == 0 && (bSecEnabled || thisConnection.getInetAddress().isLoopbackAddress())) {
							os.println("<HTML><BODY>");
							// Shutdown opens a socket to the configured JVM net port on localhost
							// and writes the bytes "end". This branch runs only when login
							// security is on or the client's address is a loopback address.
							Socket s = new Socket("localhost", JVMEnvironmentHelper.getJVMNetConfigPort());
							if(s != null) {
								s.getOutputStream().write("end".getBytes());
								s.close();
							}
							os.println("</BODY></HTML>");
        	} else if(strURIArgs != null && strURIArgs.indexOf("action=loadclass") == 0) { 
						os.println("<HTML><BODY>");
						try {
							// The named class's constructor does the work. A failure is logged,
							// and the exception text is shown in the page.
							Class.forName("com.ila.app.DynamicLoad").newInstance();
							os.println("<H2>Command [action=loadclass] Complete...</H2><BR />");
						} catch(Exception ex) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=loadclass' Exception:" + ex.toString());
							os.println("<H2>Command [action=loadclass] Exception:" + ex.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
        	} else if(strURIArgs != null && strURIArgs.indexOf("action=debug-off") == 0) { 
						os.println("<HTML><BODY>");
						try {
							os.println("<H2>Command [action=debug-off] Complete...</H2><BR />");
						} catch(Exception ex) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-off' Exception:" + ex.toString());
							os.println("<H2>Command [action=debug-off] Exception:" + ex.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
        	} else if(strURIArgs != null && strURIArgs.indexOf("action=debug-on") == 0) { 
						os.println("<HTML><BODY>");
						try {
							os.println("<H2>Command [action=debug-on] Complete...</H2><BR />");
						} catch(Exception ex) {
							JVMEnvironmentHelper.DbgOut("NetworkListener::command 'action=debug-on' Exception:" + ex.toString());
							os.println("<H2>Command [action=debug-on] Exception:" + ex.toString() + "</H2><BR />");
						}
						os.println("</BODY></HTML>");
					} else {
							// Any other query, or none, produces the error page inside the 200
							// response that was already started.
							os.println(standardHTMLException("Requested Resource Not Found."));
					}
				} catch(Exception ex1) {
	        os.println(standardHTMLException(ex1.toString()));
				}
			} else if (strURIRoot != null && strURIRoot.compareTo("/file.xml") == 0) {
				// The path is everything after the first "path=", so "path=a.xml&x=1" gives
				// "a.xml&x=1". The file is opened only when HTMLFile.isMonikerInsideBase accepts
				// the path; otherwise nothing is written.
				try { // Dump file to the screen..
			    int indexPath = strURIArgs != null ? strURIArgs.indexOf("path=") : -1;
			    if(strURIArgs != null && indexPath >= 0) {
			    	String strPath = strURIArgs.substring(indexPath + 5);
			    	if(strPath != null) {
               InputStream fr = null;
               IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
               if (pMon != null) {
                 try {
                   // The moniker is disposed right after the stream is obtained, whether or not
                   // that call throws.
                   fr = pMon.getMonikerInputStream();
                 } finally { // Clean-up moniker..
                   if (pMon instanceof IDispose)
                     ((IDispose) pMon).dispose();
                 }
               }
								if(fr != null) {
									os.print("HTTP/1.0 200 OK\r\n" +
			                "Server: Microsoft-IIS/5.0\r\n" +
					            getHeaderDate() +
			              	"Content-Type: text/xml; charset=utf-8" + "\r\n" +
			                "\r\n" +
					            "\r\n"
			              );
									// The file is copied in 1 KB blocks until read returns zero or
									// less or throws.
									int cbRead = 0;
									byte[] bytesData = new byte[1024]; // Hardcoded
									do {
										try {
											cbRead = fr.read(bytesData);
											if(cbRead > 0)
				                os.write(bytesData, 0, cbRead);
										} catch(Exception ex) {
											cbRead = -1;
										}
									} while(cbRead > 0);
			                os.flush();
								}
			    	}
			    }
				} catch(Exception ex1) {
				}
			} else if (strURIRoot != null && strURIRoot.compareTo("/file.txt") == 0) {
		    // This route has no local try block, so exceptions reach the outer catch, which only
		    // logs them.
		    int indexPath = strURIArgs != null ? strURIArgs.indexOf("path=") : -1;
		    if(strURIArgs != null && indexPath >= 0) {
		    	String strPath = strURIArgs.substring(indexPath + 5);
		    	JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath);
		    	if(strPath != null) {
            InputStream fr = null;
            IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
            if (pMon != null) {
              try {
                fr = pMon.getMonikerInputStream();
              } finally { // Clean-up moniker..
                if (pMon instanceof IDispose)
                  ((IDispose) pMon).dispose();
              }
            }
							if(fr != null) {
								os.print("HTTP/1.0 200 OK\r\n" +
		                "Server: Microsoft-IIS/5.0\r\n" +
				            getHeaderDate() +
		              	"Content-Type: text/plain; charset=utf-8" + "\r\n" +
		                "\r\n" +
				            "\r\n"
		              );
								int cbRead = 0;
								byte[] bytesData = new byte[65535]; // Hardcoded
                do {
								try {
									cbRead = fr.read(bytesData);
									// The inner loop copies until end of stream, which leaves
									// cbRead at -1, so the outer do-while runs only once.
									while(cbRead != -1) {
										if(cbRead > 0)
											os.write(bytesData, 0, cbRead);
									
										cbRead = fr.read(bytesData);
									}
								} catch(Exception ex) {
									cbRead = -1;
								}
								} while(cbRead > 0);
		                os.flush();
							}
		    	}
		    }
	    } else if (strURIRoot != null && strURIRoot.compareTo("/file.out") == 0) {
				// The file is shown inside a textarea. Each 1 KB block is passed through
				// XMLUtil.encodeUTF8String and then written using the platform default charset.
				try { // Dump file to the screen..
			    int indexPath = strURIArgs != null ? strURIArgs.indexOf("path=") : -1;
			    if(strURIArgs != null && indexPath >= 0) {
			    	String strPath = strURIArgs.substring(indexPath + 5);
			    	JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath);
			    	if(strPath != null) {
              InputStream fr = null;
              IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
              if (pMon != null) {
                try {
                  fr = pMon.getMonikerInputStream();
                } finally { // Clean-up moniker..
                  if (pMon instanceof IDispose)
                    ((IDispose) pMon).dispose();
                }
              }

								if(fr != null) {
									os.print("HTTP/1.0 200 OK\r\n" +
			                "Server: Microsoft-IIS/5.0\r\n" +
					            getHeaderDate() +
			              	"Content-Type: text/html; charset=utf-8" + "\r\n" +
			                "\r\n"
			              );
									int cbRead = 0;
									byte[] bytesData = new byte[1024]; // Hardcoded
									os.print("<HTML><HEAD></HEAD><BODY><TEXTAREA style='width=100%;height=100%;'>");
									StringBuffer sbEncoded = new StringBuffer();
									byte[] bout = null;
									do {
									try {
										// The buffer is cleared for each block so that only that
										// block's encoded text is written.
										sbEncoded.setLength(0);
										cbRead = fr.read(bytesData);
										if(cbRead > 0) {
											XMLUtil.encodeUTF8String(bytesData, cbRead, sbEncoded);
											bout = sbEncoded.toString().getBytes();
											os.write(bout, 0, bout.length);
										}
									} catch(Exception ex) {
										cbRead = 0;
									}
									} while(cbRead > 0);
			            os.print("</TEXTAREA></BODY></HTML>");
			            os.flush();
								}
			    	}
			    }
				} catch(Exception ex1) {
				}
	    } else if (strURIRoot != null && strURIRoot.compareTo("/file.html") == 0) {
				// The whole stream is decoded with the default charset, collected in memory, and
				// written in one piece. cbRead stays 0 unless an exception sets it to -1, so the
				// do-while body runs once.
				try { // Dump file to the screen..
			    int indexPath = strURIArgs != null ? strURIArgs.indexOf("path=") : -1;
			    if(strURIArgs != null && indexPath >= 0) {
			    	String strPath = strURIArgs.substring(indexPath + 5);
			    	JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process strPath:" + strPath);
			    	if(strPath != null) {
              InputStream fr = null;
              IMoniker pMon = HTMLFile.isMonikerInsideBase(strPath) ? Moniker.parseMoniker(strPath) : null;
              if (pMon != null) {
                JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process got Moniker...");
                fr = pMon.getMonikerInputStream();
                JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process got InputStream...");
              }

								if(fr != null) {
									os.print("HTTP/1.0 200 OK\r\n" +
			                "Server: Microsoft-IIS/5.0\r\n" +
					            getHeaderDate() +
			              	"Content-Type: text/html; charset=utf-8" + "\r\n" +
			                "\r\n"
			              );
									int cbRead = 0;
									StringBuffer sbEncoded = new StringBuffer();
									do {
									try {
										sbEncoded.setLength(0);
										JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process BufferedReader...");
										BufferedReader br = new BufferedReader(new InputStreamReader(fr));
										if(br != null) {
											int charData = 0;
											while((charData = br.read()) != -1) {
												sbEncoded.append((char)charData);
											}
											JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process BufferedReader read:" + sbEncoded.length());
											os.write(sbEncoded.toString().getBytes());
											br.close();
										}
									} catch(Exception ex) {
										cbRead = -1;
										JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::cbRead  Exception:" + ex.toString());
									}
									} while(cbRead > 0);
			            os.flush();
									// The moniker is disposed only on this path, after a stream
									// was obtained and written.
									if (pMon instanceof IDispose)
										((IDispose) pMon).dispose();
								}
			    	}
			    }
				} catch(Exception ex1) {
				}
			} else if (strURI != null && strURI.compareTo("/log.html") == 0) {
				// The check compares the full URI, so "/log.html" with any query string does not
				// reach this page. The page has a no-cache header and an empty table.
				try {
					// Write out Header
					os.print("HTTP/1.0 200 OK\r\n" + 
          "Server: Microsoft-IIS/5.0\r\n" +
		        getHeaderDate() +
					  "Content-Type: text/html; charset=utf-8" + "\r\n" + 
					  "Cache-Control: no-cache" + "\r\n" +
					  "\r\n");

					// Write out content
					os.print("<HTML><TITLE>eDIB Event Log - Acme Widgets, Ltd.</TITLE>");
					os.print("<BODY width='100%' style='font-family:Arial;font-size:10;background-color:white'>\n");
					os.print(HTTPUtil.getDefaultPageHeader("Subsystem Logging"));
					os.print("<table>\n");

					//Close html tags
					os.print("</table>\n");
					os.print("</BODY>\n</HTML>\n");
					os.flush();
				} catch(Exception ex) {
					System.out.println("/log.html EXCEPTION:" + ex.toString());
				}
			} else if(strURI != null && strURI.startsWith("/") && !strURI.endsWith("/")) {
        // Any other path that starts with '/' and does not end with '/' goes to HTMLFile. Its
        // first argument is the full URI, where the renderers above receive the Host value.
        IHTMLRenderer render = null;
        render = new HTMLFile();
        if(render != null)
					render.Render(strURI, strURIRoot, strURIArgs, in, os);
			} else {
				// Status page for "/" and for directory-style paths. It shows JVM memory figures,
				// environment settings and one row for each system property.
				os.print("HTTP/1.0 200 OK\r\n" + 
			    "Server: Microsoft-IIS/5.0\r\n" +
					 getHeaderDate() +
				  "Content-Type: text/html; charset=utf-8");
				os.print("\r\n\r\n");
				os.print("<HTML><TITLE>Acme Widgets, Ltd.</TITLE><BODY style='font-size:10;background-color:white'>");
				os.print("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>");
				os.print("<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span>");
				
				os.print("<TABLE style='font-size:14;background-color:white'>");
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Memory Information</TD></TR>");
				os.print("<TR><TD>Total JVM Memory</TD><TD>" + Runtime.getRuntime().totalMemory() + "</TD></TR>");
				os.print("<TR><TD>Free JVM Memory</TD><TD>" + Runtime.getRuntime().freeMemory() + "</TD></TR>");
				
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>AeDIB Information</TD></TR>");
				os.print("<TR><TR><TD>AeDIB Version</TD><TD>" + JVMEnvironmentHelper.getJVMAeDibVersion() + "</TD></TR>");
				os.print("<TR><TD>AeDIB Environment Path</TD><TD>" + JVMEnvironmentHelper.getJVMEFEnvironmentPath() + "</TD></TR>");
				os.print("<TR><TD>AeDIB Debug Path</TD><TD>" + JVMEnvironmentHelper.getJVMDebugLocation() + "</TD></TR>");
				os.print("<TR><TD>AeDIB DDS Prefix</TD><TD>" + JVMEnvironmentHelper.getPrefixTypeExtension() + "</TD></TR>");

				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Subsystem Job Library List</TD></TR>");
				StringBuffer sb = new StringBuffer();
				String[] strLIBL = new String[0];
				for(int i = 0;i < strLIBL.length;i++)
					sb.append("<TR><TD>Library</TD><TD >" + strLIBL[i] + "</TD></TR>");
				os.print(sb.toString());
				
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>Java Envronment Properties</TD></TR>");
				// Java Environment Properties
				Properties props = System.getProperties();
				if(props != null) {
					Enumeration els = props.keys();
					while (els.hasMoreElements()) {
						Object objKey = els.nextElement();
						os.print("<TR><TD>" + objKey + "</TD><TD>" + props.get(objKey) + "</TD></TR>");
					}
				}
				
				os.print("<TR style='font-size:14;background-color:lightblue'><TD colspan=2>System Pool Information</TD></TR>");
				
				os.print("</TABLE><BR />");
				
				os.print("<img width=\"100%\" border=\"0\" src=\"/http/images/barbot.gif\"/>");
	    	os.println("</BODY></HTML>");
			} 
			// A single flush covers every branch. Exceptions reaching the catch below are only
			// logged, which can leave a partial response.
			os.flush();
		} catch (Exception ex) {
			JVMEnvironmentHelper.DbgOut("HTTPHTMLProvider::Process Exception:" + ex.toString());
		} 
		return null;
	}
	/**
	 * This provider produces no binary result.
	 */
	public byte[] getBinaryStreamData() { return null; }
	/**
	 * Closes the socket passed to Init if it is still open; close errors are ignored.
	 */
	public void Uninit() {
		try {
			if (m_sockConnection != null && !m_sockConnection.isClosed())
				m_sockConnection.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a fixed error page with the given text inserted into a textarea. The result is null
	 * only if building the page throws.
	 */
	public static String standardHTMLException(String strExceptionText) {
		String strRet = null;
		StringBuffer sbOutput = new StringBuffer();
		try {
	    sbOutput.append("<HTML><HEAD></HEAD>");
	    sbOutput.append("<TITLE>Acme Widgets, Ltd.</TITLE>");
      sbOutput.append("<BODY style='font-size:18;background-color:white;width:100%'>");
      sbOutput.append("<span style='width:100%;height:72px;background:url(./http/images/bkRepeater.GIF);'>");
      sbOutput.append("<img style='width:774px;height:72px;' border='0' src='./http/images/JVMevent.GIF'/></span><br /><br />");
      sbOutput.append("<span>An application error occured rendering the requested information.<br />");
      sbOutput.append("Please attempt the request again.<br /><br />If the problem persists, contact");
      sbOutput.append("Acme Widgets, Ltd. Technical Support by telephone, email <A href='mailto:support@acmewidgets.example'>mailto:support@acmewidgets.example</A> or ");
      sbOutput.append("visit <A href='http://www.acmewidgets.example/support.htm'>www.acmewidgets.example</A> on the web for further assistance.");
      sbOutput.append("<br />");
      sbOutput.append("<br />Exception Text:<br /></span>");
      sbOutput.append("<textarea style='width:100%' rows='5'>");
      sbOutput.append(strExceptionText);
      sbOutput.append("</textarea>");
      sbOutput.append("</BODY>");
      sbOutput.append("</HTML>");
      strRet = sbOutput.toString();
		 } catch(Exception ex) {
			 strRet = null;
		 }
		 return strRet;
	}
	
	/**
	 * Performs a GET. When Content-Length is positive, the method allocates exactly that many
	 * bytes and readNBytes blocks until they arrive or the stream ends; a length of 3000 gives one
	 * 3000-byte read. Otherwise it copies 1 KB blocks until read returns zero or less. Any failure
	 * returns the bytes collected so far, never null.
	 */
	public static byte[] processRemoteHTTPBinary(String strHTTP) {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		try {
      HttpURLConnection httpConn = null;
			URL urlFile = new URL(strHTTP);
      httpConn = (HttpURLConnection)urlFile.openConnection(); 
			httpConn.setDoInput(true);
      httpConn.setRequestMethod("GET");
      httpConn.connect();
			if(httpConn.getContentLength() > 0) {
        byte[] bytesFile = new byte[httpConn.getContentLength()];
        byteArray.write(bytesFile, 0, httpConn.getInputStream().readNBytes(bytesFile, 0, bytesFile.length));
			} else {
        int cbRead = 0;
        byte[] bytesIn = new byte[1024];
        InputStream in = httpConn.getInputStream();
        if(in != null) {
        	try {
	          do {
	          	cbRead = in.read(bytesIn);
	          	if(cbRead > 0)
	          		byteArray.write(bytesIn, 0, cbRead);
	          } while(cbRead > 0);
          } catch(Exception ex) {
          }
        }
      }
      httpConn.disconnect();
		} catch(Exception ex) {
		}
		return byteArray.toByteArray();
	}

	/**
	 * Returns the same Server line that the handlers write inline.
	 */
	public static String getHeaderServer() {
	  return "Server: Microsoft-IIS/5.0\r\n";
	}
	/**
	 * Date line for the current time.
	 */
	public static String getHeaderDate() {
	  return getHeaderDate(new Date());
	}
	
  /**
   * Day and month names follow the default locale. The pattern letter kk gives hours 1 to 24, so
   * midnight prints as 24. A null date or a formatting failure yields an empty string, so
   * responses that concatenate it simply omit the Date line.
   */
  public static String getHeaderDate(Date dt) {
    String strDate = "";
    try {
	    if(dt != null) {
			  SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy kk:mm:ss zzz");
			  strDate = "Date: " + df.format(dt) + "\r\n";
	    }
    } catch(Exception ex) {
    	strDate = "";
    }
    return strDate;
  } 	
}
