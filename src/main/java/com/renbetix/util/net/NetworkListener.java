/*
 * Runs a TCP server that accepts connections on one port and hands each one to a thread-pool
 * worker, which reads text lines from it. A line can register the connection under a device name,
 * unregister a name, record workstation text, relay a fixed message to a device, or, for GET,
 * HEAD, POST and OPTIONS, pass the request to a provider instance created from a class loaded once
 * at class initialisation. The static tables hashAddresses, hashDevices and hashSessions are
 * shared by every connection thread, and the static lookup and send methods use them to write to a
 * registered device's socket from other code. main blocks until the end flag is set, either by
 * endStaticServer or by an "end" line from a loopback client.
 */
package com.renbetix.util.net;

import com.renbetix.util.net.providers.HTMLRendererProvider;
import com.renbetix.util.net.providers.HTTPHTMLProvider;
import com.renbetix.util.threading.ThreadManagement;
import com.renbetix.util.threading.ThreadPool;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkListener extends Thread implements INetworkListener, Runnable{


	/**
	 * Used when the first argument is missing, is not an integer, or lies outside 0..65535.
	 */
	static final int DEFAULT_PORT = 1029;
	public static final int ERR_OK = 0;
	public static final int ERR_BAD_PORT = 1000;
	public static final int ERR_BAD_DEVICE = 1010;
	static String theData;
	static String ContentType;
	static int ContentLength;
	/**
	 * The socket this instance reads from; after a device= hand-over, the new device thread holds
	 * the same socket.
	 */
	private Socket theConnection ;
	private ServerSocket theServer ;
	private static ServerSocket staticServer;
	private String m_strKey = null;
	private String m_strKeyDevice = null;
	private String m_strWorkstationInfo = null;
    /**
     * Maps "[address:port]" to the listener of each open connection; entries are removed when that
     * connection's loop ends without a hand-over.
     */
    static Hashtable hashAddresses = new Hashtable();
    /**
     * Maps "[device name]" to the listener that owns that device's socket; the send and lookup
     * methods read it.
     */
    static Hashtable hashDevices = new Hashtable();
    /**
     * Maps a plain, unbracketed name to a device name; lookups use it only after a direct
     * hashDevices lookup finds nothing.
     */
    static Hashtable hashSessions = new Hashtable();
    /**
     * Read by the accept loop and by the retry loop in main; when it is true, main returns instead
     * of binding the port again.
     */
    static boolean m_bEndServer = false;
    
    public static final String CONST_HTMLRENDERER_CLS = HTMLRendererProvider.class.getCanonicalName();
    public static final String CONST_HTMLRENDERER_CLS_V2 = HTTPHTMLProvider.class.getCanonicalName();
    
    
    private static IServiceProvider g_cachedHTMLProvider = null;
    /**
     * Every HTTP request creates a fresh provider from this class; if loading it fails here, it
     * stays null, and HTTP requests then fail inside run and their connections are simply closed.
     */
    private static Class g_cachedProviderClass = null;

    static {
      // The pool size is processors times the factor, e.g. 8 processors × 25 = 200 workers; if the
      // processor query throws, it becomes 1 × 100 = 100.
      int cProcessors = 1;
      int cPoolFactor = 25;
      try {
        try {
          cProcessors = Runtime.getRuntime().availableProcessors();
        } catch (Error err) {
          cProcessors = 1;
          cPoolFactor = 100;
        } catch (Exception e) {
          cProcessors = 1;
          cPoolFactor = 100;
        }
        System.out.println("NetworkListener::static::Data\nProcessors->" + cProcessors + "\nPoolFactor:"
            + cPoolFactor + "\nThreadPool Size:" + cProcessors * cPoolFactor);
        g_threadPool = new ThreadPool(new ThreadGroup(ThreadManagement.manager().getManagedThreadGroup(),
            "HTTPThreadPool"), cProcessors * cPoolFactor);
        g_cachedProviderClass = Class.forName(CONST_HTMLRENDERER_CLS_V2);
        g_cachedHTMLProvider = (IServiceProvider)g_cachedProviderClass.newInstance();
      } catch (Exception exObj) {
      }
    }    
    
	public void finalize() {
	}
    
	/**
	 * Setting the flag before closing matters: close makes the blocked accept in main throw, and
	 * main then sees the flag and exits instead of sleeping and binding again.
	 */
	public static void endStaticServer(int nCode) {
		try {
			m_bEndServer = true;
			g_threadPool.stopRequestAllWorkers();
			staticServer.close();
		}catch (Exception e) { }
	}
	
	// assigned by the static initializer above, so it carries no initializer of its own
	protected static ThreadPool g_threadPool;

   
	/**
	 * Binds thePort and accepts until the end flag is set, wrapping each socket in a new
	 * NetworkListener that runs on the pool. If binding or accepting fails without the flag, it
	 * waits 120000 ms and binds again. args[1] and args[2] are only printed. The call blocks its
	 * caller.
	 */
	public static void main(String args[]) {
        int thePort = DEFAULT_PORT;
		ServerSocket ss;
		Socket sock;
		try {
			try {
				// No argument throws ArrayIndexOutOfBoundsException and "abc" throws
				// NumberFormatException, and both fall back to the default with a message; "70000"
				// falls back with no message.
				thePort = Integer.parseInt(args[0]);
				if ((thePort < 0) || (thePort > 65535))
					thePort = DEFAULT_PORT;
			} catch (Exception e) {
				thePort = DEFAULT_PORT;
				System.out.println("NetworkListener::main using default IP port: " + thePort + " due to Exception:" + e.toString());
			}
			try {
				if ((args.length > 1)) {
					System.out.println("NetworkListener::main:args.length:" + args.length);
					if (args[1] != null) {
						System.out.println("NetworkListener::main:Setting Env:" + args[1]);
					}
					if ((args.length > 2) && (args[2] != null)) {
						System.out.println("NetworkListener::main:LIBL:args[2]:[" + args[2] + "]");
						// For example "LIB1!LIB2" prints as "LIB1 LIB2".
						String strLibl = args[2].replaceAll("!", " ");
						System.out.println("NetworkListener::main:LIBL:" + strLibl);
					}

				}
			} catch (Exception e) { }
			System.out.println("NetworkListener(" + thePort + ")::main enter...");

			do {
				ss = null;
				try {
					ss = new ServerSocket(thePort);
					try {
						m_bEndServer = false;
						// Kept in a static field so that endStaticServer, running on another
						// thread, can close this socket.
						staticServer = ss;
						while (!m_bEndServer) {
							sock = ss.accept();
							NetworkListener fs = new NetworkListener(ss, sock);
							if (fs != null)
								g_threadPool.execute(fs);
						}
					} catch (SocketException se) {
					} catch (Exception e) {
					}
					if (ss != null)
						ss.close();
				} catch (Exception ex) {
					ss = null;
				}
				// Reaching here without the flag means binding failed or accept threw something
				// other than the close triggered by endStaticServer.
				if (m_bEndServer)
					break;
				else {
					// wait before trying to bind the port again
					Thread.sleep(120000);
				}
			} while (true);

		} catch (Exception e) {
			System.out.println("NetworkListener::main EXCEPTION: " + e.toString());
		}
		System.out.println("NetworkListener::main::Exiting...");
	} // main

	public NetworkListener() {
	}

	public NetworkListener(ServerSocket ss, Socket s) {
		theConnection = s;
		theServer = ss;
	}
	
    /**
     * Returns the bracketed name when a listener is found, e.g. "PRT1" gives "[PRT1]", and
     * otherwise null. A leading '#' also removes the device: "#PRT1" returns "[#PRT1]" and
     * unregisters PRT1.
     */
    public String getJobDeviceObjectWS(String strJobDevice) {
    	String strId = null;
    	Object objNet = null;
        try {
        	objNet = NetworkListener.getJobDeviceObject(strJobDevice);
        	if (objNet != null) {
        		strId = NetworkListener.formatHashEntry(strJobDevice);
        		objNet = null;
        	}
        } catch (Exception e) { }
        return strId;
    }
    
    /**
     * strObjectId is not read. The result is "" when no device matches, but it can be null when
     * the device exists and no workstationinfo= line was received before its device= line.
     */
    public String getWorkstationInfoWS(String strObjectId, String strJobName) {
    	String strInfo = "";
    	NetworkListener objNet = null;
        try {
        	objNet = NetworkListener.getJobDeviceObject(strJobName);
        	if (objNet != null) {
        		strInfo = objNet.getWorkstationInfo("");
        		objNet = null;
        	}
        } catch (Exception e) {
        	strInfo = "";
        }
        return strInfo;
    }
	
	/**
	 * Returns 1 when the device is found and a send is attempted, and 0 otherwise; write errors
	 * are swallowed inside SendJobDeviceMessage, so 1 does not confirm delivery.
	 */
	public int SendJobDeviceMessageWS(String strJobDevice, String strMessage) {
		int nCode = 0;
		try {
			NetworkListener objNet = NetworkListener.getJobDeviceObject(strJobDevice);
			if (objNet != null) {
				NetworkListener.SendJobDeviceMessage(strJobDevice, strMessage);
				nCode = 1;
				objNet = null;
			}
		} catch (Exception e) {
			nCode = 0;
		}
		return nCode;
	}

	public String toString() {
		return "NetworkListener:Socket-Thread";
	}

	/**
	 * Handles one connection: it registers the address, then reads lines until EOF, "end", a
	 * device hand-over or one HTTP request, and finally closes the socket and removes its table
	 * entries unless the socket was handed over.
	 */
	public void run() {
		PrintStream os;
		DataInputStream is;
		String request;
		boolean bHTTPRequest = false;
		boolean bConnectionTransfered = false;
		try {
			os = new PrintStream(theConnection.getOutputStream());
			is = new DataInputStream(theConnection.getInputStream());
			request = null;
			try {
				m_strKey = theConnection.getInetAddress().toString() + ":" + theConnection.getPort();
				hashAddresses.put(NetworkListener.formatHashEntry(m_strKey), this);
			} catch (Exception e) { }
			try {
				theConnection.setKeepAlive(true);
				while (!bConnectionTransfered && ((request = is.readLine()) != null)) {

					// Only a loopback client may stop the server; closing theServer makes accept
					// in main throw, and the flag then ends main.
					if (request.startsWith("end") && theConnection.getInetAddress().isLoopbackAddress()) {
						m_bEndServer = true;
						theServer.close();
						break;
					} else if (request.startsWith("device=")) {
						try {
							this.setPriority(2);
							m_strKeyDevice = request.substring(7);
							this.hashDevices.put(NetworkListener.formatHashEntry(m_strKeyDevice), this);
							try {
								// hand the connection over to a dedicated device thread
								NetworkListener nlt = new NetworkListener(theServer, theConnection);
								hashDevices.put(NetworkListener.formatHashEntry(m_strKeyDevice), nlt);
								nlt.m_strKey = m_strKey;
								nlt.m_strKeyDevice = m_strKeyDevice;
								nlt.m_strWorkstationInfo = m_strWorkstationInfo;
								nlt.start();
								bConnectionTransfered = true;
							} catch (Exception e) {
							}
						} catch (Exception exstart) {
						}
					} else if (request.startsWith("undevice=")) {
						try {
							m_strKeyDevice = "";
							hashDevices.remove(NetworkListener.formatHashEntry(request.substring(9)));
						} catch (Exception exunstart) {
						}
					} else if (request.startsWith("workstationinfo=")) {
						try {
							m_strWorkstationInfo = request.substring(16);
						} catch (Exception ex) { }
					} else if (request.startsWith("GET") || request.startsWith("HEAD")) {
						//
						// BEGIN HTTP handler
						//
						bHTTPRequest = true;
						IServiceProvider pOut = null;
						try {
							m_strWorkstationInfo = "GET-REQUEST";
							////////////////////////////////////////////////////////////////////////////////
							//
							//   Caching mechanism 
							//
							////////////////////////////////////////////////////////////////////////////////
                            pOut = (IServiceProvider)g_cachedProviderClass.newInstance();
							if (pOut != null) {
								pOut.Init(theConnection);
								pOut.Process(request, is, os);
								pOut.Uninit();
							}
							pOut = null;
						} catch (Exception ex) {
						}						
						//
						// END   HTTP handler
						//
						break;
					} else if (request.startsWith("POST")) {
						bHTTPRequest = true;
						IServiceProvider pOut = null;
						try {
							m_strWorkstationInfo = "POST-REQUEST";
							////////////////////////////////////////////////////////////////////////////////
							//
							//   Caching mechanism 
							//
							////////////////////////////////////////////////////////////////////////////////							
                            pOut = (IServiceProvider)g_cachedProviderClass.newInstance();
							if (pOut != null) {
								pOut.Init(theConnection);
								pOut.Process(request, is, os);
								pOut.Uninit();
							}
						} catch (Exception ex) {
						}
						break;
					} else if (request.startsWith("OPTIONS")) {
						bHTTPRequest = true;
						IServiceProvider pOut = null;
						try {
							////////////////////////////////////////////////////////////////////////////////
							//
							//   Caching mechanism 
							//
							////////////////////////////////////////////////////////////////////////////////
                            pOut = (IServiceProvider)g_cachedProviderClass.newInstance();
							if (pOut != null) {
								pOut.Init(theConnection);
								pOut.Process(request, is, os);
								pOut.Uninit();
							}
						} catch (Exception ex) { }
						break;
					} else if (request.startsWith("message=")) {
						try {
							String strMessage = request.substring(request.indexOf("=") + 1);
							SendInternalMessage(strMessage, "<internalmessage></internalmessage>\n\n");
						} catch (Exception ex) {
						}
					}
				} // while
			} catch (Exception e) {
			}
			////////////////////////////////////////////////////////////////////////////////////////////
			//  IDEA:  Ask this session, this socket2socket transfered session if it is transfered
			//         back to a browser FIRST!!!
			//
			if (!bConnectionTransfered) {
				// the provider's Uninit closes an HTTP connection; this also closes it when Process failed
				theConnection.close();
				// A device thread that ends on EOF removes its device entry here, since it copied
				// m_strKeyDevice at hand-over.
				try {
					if (m_strKey != null)
						this.hashAddresses.remove(NetworkListener.formatHashEntry(m_strKey));
					if (m_strKeyDevice != null)
						this.hashDevices.remove(NetworkListener.formatHashEntry(m_strKeyDevice));
					m_strKey = null;
					m_strKeyDevice = null;
				} catch (Exception e1) {

				}
			}
			else
				return;
		} catch (Exception e) {
		}
	}
    //
    //  method: getWorkstationInfo
    //  BEGIN
    public String getWorkstationInfo(String strDummy) {
    	// Stays null until a workstationinfo= line is read.
    	return m_strWorkstationInfo;
    }
    // END



	private static String formatHashEntry(String strEntry) {
		String strRet = null;
		if (strEntry != null)
			strRet = "[" + strEntry + "]";
		else
			strRet = "";
		return strRet;
	}

	/**
	 * Looks up the device directly, then through hashSessions. For a message carrying the
	 * terminate processor marker that was reached through a session, it counts the sessions that
	 * map to that device. If the count is above 1, it removes only this session's mapping and
	 * sends nothing. Example: A→D and B→D, terminate via A: count 2, so A's mapping is dropped;
	 * later via B: count 1, so the message is sent.
	 */
	public static void SendJobDeviceMessage(String strJobDevice, String strMessage) {
		try {
			NetworkListener nl = (NetworkListener) hashDevices.get(NetworkListener.formatHashEntry(strJobDevice));
			if ((nl == null) && (hashSessions != null)) {
				String strSessionJobDevice = (String)hashSessions.get(strJobDevice);
				if (strSessionJobDevice != null) {
					nl = (NetworkListener)hashDevices.get(NetworkListener.formatHashEntry(strSessionJobDevice));
					if ((nl != null) && (strMessage.indexOf("processor='ILATCPListener.Terminate'") > -1)) {
						// count the sessions that share this job device
						int cSessions = 0;
						Collection coll = hashSessions.values();
						if (coll != null) {
                           Iterator itr = coll.iterator();
                           if (itr != null) {
			                 while (itr.hasNext()) {
			                	 String strTempSess = (String)itr.next();
						         if (strSessionJobDevice.compareTo(strTempSess) == 0)
						        	 cSessions++;
                             }
                           }
			            }

						if (cSessions > 1) {
						   hashSessions.remove(strJobDevice);
						   nl = null;
					    }
					}
				}
			}
			if (nl != null) {
				nl.SendInternalMessage(strMessage);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the raw text through a new PrintStream over the socket's output stream and flushes it
	 * immediately; failures are swallowed.
	 */
	public void SendInternalMessage(String strMessage) {
		try {
			if (theConnection != null) {
				PrintStream psOut = new PrintStream(theConnection.getOutputStream());
				if (psOut != null) {
					psOut.print(strMessage);
					psOut.flush();
				}
			}
		} catch (Exception exInnerMsg) {
		}
	}

	/**
	 * Uses the same direct-then-session lookup as SendJobDeviceMessage but has no terminate-marker
	 * handling.
	 */
	public void SendInternalMessage(String strDevice, String strMessage) {
		try {
			NetworkListener nl = (NetworkListener) hashDevices.get(NetworkListener.formatHashEntry(strDevice));
			if ((nl == null) && (hashSessions != null)) {
				String strSessionJobDevice = (String)hashSessions.get(strDevice);
				if (strSessionJobDevice != null)
					nl = (NetworkListener)hashDevices.get(NetworkListener.formatHashEntry(strSessionJobDevice));
			}
			if (nl != null)
				nl.SendInternalMessage(strMessage);
		} catch (Exception exInnerMsg) {
		}
	}



	/**
	 * Takes the handler attribute of the first <Message> element as a class name, creates an
	 * instance of it and calls Init with the element node instead of a socket. It returns null
	 * when any part is missing or loading fails.
	 */
	IServiceProvider getMessageHandler(Document docMessage) {
		IServiceProvider pOut = null;
		try {
			if (docMessage != null) {				
				NodeList listMessage = docMessage.getElementsByTagName("Message");
				if (listMessage != null) {
					if (listMessage.getLength() > 0) {
						Node nodeMessage = listMessage.item(0);
						if (nodeMessage != null) {
							NamedNodeMap attrMsg = nodeMessage.getAttributes();
							if (attrMsg != null) {
								Node nodeHandler = attrMsg.getNamedItem("handler");
								if (nodeHandler != null) {
									String strObjectName = nodeHandler.getNodeValue();
									pOut = (IServiceProvider)Class.forName(strObjectName).newInstance();
									if (pOut != null) {
										pOut.Init(nodeMessage); 
									}
									strObjectName = null;
								}
							}
							nodeMessage = null;
						}
					}
					listMessage = null;
				}
				docMessage = null;
			}
					
		} catch (Exception ex) {
			
		}
		
		return pOut;	
	}
	
    /**
     * With a leading '#', it fetches and removes the device without the session fallback; without
     * '#', it looks the name up directly and then through hashSessions. A null name gives null.
     */
    public static NetworkListener getJobDeviceObject(String strJobDevice) {
    	NetworkListener nl = null;
        try {
	       if (strJobDevice != null) {
	    	   if (strJobDevice.startsWith("#")) {
	    		   // a leading '#' fetches the device and removes it from the table
	    		   String strRemoveKey = strJobDevice.substring(1);
	    		   nl = (NetworkListener) hashDevices.get(NetworkListener.formatHashEntry(strRemoveKey));
	    		   hashDevices.remove(NetworkListener.formatHashEntry(strRemoveKey));
	    	   }
	    	   else {
	    		   nl = (NetworkListener) hashDevices.get(NetworkListener.formatHashEntry(strJobDevice));
	    		   if ((nl == null) && (hashSessions != null)) {
	    				String strSessionJobDevice = (String)hashSessions.get(strJobDevice);
	    				if (strSessionJobDevice != null)
	    					nl = (NetworkListener)hashDevices.get(NetworkListener.formatHashEntry(strSessionJobDevice));
	    		   }
	    	   }
	       }
        } catch (Exception e) {
        	nl = null;
        }
        return nl;
    }
    
    /**
     * Returns the shared table itself, so a caller's changes alter the live registrations.
     */
    public static Hashtable getJobDeviceList() {
    	Hashtable retObj = null;
    	try {
    		retObj = hashDevices;
    	} catch (Exception e) { }
    	return retObj;
    }
	
    /**
     * Runs main on the caller's thread, so this call does not return until the server ends.
     */
    public void startStaticServer(int nPort) {
       String[] args = new String[1];
       if (args != null) {
    	   args[0] = (Integer.valueOf(nPort)).toString();
    	   NetworkListener.main(args);
       }
    }
    
	public void endStaticServer() {
		NetworkListener.endStaticServer(0);
		return;
	}
    
	/**
	 * The key is the name that later lookups pass in, and the value is treated as the registered
	 * device name. A null argument makes Hashtable.put throw, and that exception is swallowed.
	 */
	public static void setDeviceAssociation(String strDeviceName, String strSession) {
		try {
			if (hashSessions != null) {
				hashSessions.put(strDeviceName, strSession);
			}
		} catch (Exception e) { }
		
		return;
    }
    
    
}
