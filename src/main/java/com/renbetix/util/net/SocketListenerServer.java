/*
 * Runs a TCP listener that accepts connections and hands each one to a shared thread pool. On the
 * pool, run reads the request, logs it to a temp file and can answer with fixed bytes. The pool is
 * sized in the static block. The accept loop runs either in main, as a static server stopped by
 * endStaticServer, or through startServer on an instance built from Properties. Each accepted
 * socket gets a fresh instance carrying the listener's name, response and end marker, and its run
 * reads until the peer closes, a 5 s read timeout hits, or the received bytes end with the end
 * marker. The static m_bEndServer flag is shared by every accept loop.
 */
package com.renbetix.util.net;

import com.renbetix.util.net.providers.HTTPHTMLProvider2;
import com.renbetix.util.system.io.FileFactory;
import com.renbetix.util.threading.ThreadManagement;
import com.renbetix.util.threading.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance either drives an accept loop or serves one accepted connection through run on the
 * pool.
 */
public class SocketListenerServer extends java.lang.Thread implements Runnable
{
	// default port used for Socket-based services
	static final int DEFAULT_PORT = 10290;

	// Constants regarding success and failure:
	public static final int ERR_OK = 0;

	// Constant meaning no service is available because port provided is bad
	public static final int ERR_BAD_PORT = 1000;

	// Constant meaning no service is available because device name is not
	// one reachable through the Socket services
	public static final int ERR_BAD_DEVICE = 1010;

	static String theData;
	static String ContentType;
	static int ContentLength;

	// Socket for client connection
	private Socket theConnection;
	private ServerSocket theServer;
	/**
	 * Holds the socket bound by main so that endStaticServer can close it and wake the blocked
	 * accept.
	 */
	private static ServerSocket staticServer;
	/**
	 * Every accept loop checks this after each accept and after a bind failure; endStaticServer
	 * sets it, and each loop resets it to false when it binds.
	 */
	static boolean m_bEndServer = false;
	public static final String CONST_HTMLRENDERER_CLS_V2 = HTTPHTMLProvider2.class.getCanonicalName();

	private static NetworkDataHandler g_cachedHTMLProvider = null;
	private static Class g_cachedProviderClass = null;
	protected static ThreadPool	g_threadPool = null;
	/**
	 * Set from main's second argument and copied into each connection made by the two-argument
	 * constructor.
	 */
	protected static String endMarkerString = null;
	protected String endMarker = null;
	protected ServerSocket instanceServerSocket;
	protected String name = null;
	protected String address = null;
	protected String port = null;
	/**
	 * Port bound by startServer, parsed from port in the five-argument constructor.
	 */
	protected int iport = DEFAULT_PORT;
	protected String responseData = null;
	/**
	 * Only the Properties constructor sets this; when it is present, run parses the end marker and
	 * response from it rather than from the fields.
	 */
	private Properties properties;
	
	/**
	 * Sizes the pool at 25 workers per available processor, so 4 processors give 100 workers, and
	 * falls back to one processor if the query fails. Any exception in this block is swallowed,
	 * which leaves the fields after it unset.
	 */
	static
	{
		int cProcessors = 1;
		int cPoolFactor = 25;
		try
		{
			try
			{
				cProcessors = java.lang.Runtime.getRuntime().availableProcessors();
			}
			catch(java.lang.Error err)
			{
				cProcessors = 1;
				cPoolFactor = 25;
			}
			catch(Exception e)
			{
				cProcessors = 1;
				cPoolFactor = 25;
			}

			System.out.println("NetworkListener::static::Data\nProcessors->" + cProcessors  + "\nPoolFactor:" + cPoolFactor+ "\nThreadPool Size:" + (cProcessors * cPoolFactor));
			g_threadPool = new ThreadPool(new java.lang.ThreadGroup(ThreadManagement.manager().getManagedThreadGroup(), "HTTPThreadPool"), (cProcessors * cPoolFactor));
 			g_cachedProviderClass = Class.forName(CONST_HTMLRENDERER_CLS_V2);
			g_cachedHTMLProvider = (NetworkDataHandler) g_cachedProviderClass.newInstance();


		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Sets the stop flag before closing, so the accept loop in main, woken by the resulting
	 * SocketException, exits instead of rebinding.
	 */
	public static void endStaticServer(int nCode)
	{
		try
		{

			m_bEndServer = true;
			g_threadPool.stopRequestAllWorkers();
			staticServer.close();
		}
		catch(Exception e)
		{

		}
	}

	public static void main(String args[])
	{
		// Check for port
		int thePort;
		try
		{
			// A missing argument throws here, so the default port is used and no end marker is
			// set; a number outside 0 to 65535 also falls back to the default.
			thePort = Integer.parseInt(args[0]);
			if(thePort < 0 || thePort > 65535)
			{
				thePort = DEFAULT_PORT;
			}
			if(args.length > 1 && args[1] != null)
			{
				endMarkerString = args[1];
			}
		}
		catch(Exception e)
		{
			thePort = DEFAULT_PORT;
			System.out.println("NetworkListener::main using default IP port: " + thePort + " due to Exception:" + e.toString());
		}
		try
		{
			System.out.println("NetworkListener(" + thePort + ")::main enter...");
					// If binding or accepting fails without a stop request, the loop waits 120 s
					// and binds again.
					while(true)
					{
						try
						{
							ServerSocket ss;
							try
							{
							 	ss = new ServerSocket(thePort);
								try
								{
									Socket sock;
									m_bEndServer = false;
									staticServer = ss;
									while (m_bEndServer == false)
									{
										// Blocks until a client connects; closing staticServer
										// makes this throw and leaves the inner loop.
										sock = ss.accept();
										if(sock != null)
										{
											// The new instance serves only this socket and runs on
											// the pool, so accept can resume at once.
											SocketListenerServer fs = new SocketListenerServer(ss, sock);
											if(fs != null)
											{
												g_threadPool.execute(fs);
											}
										}
									}
								}
								catch(SocketException e)
								{
								}
								catch(Exception e)
								{
								}
								ss.close();
							}
							catch(Exception e)
							{
								ss = null;
							}
							if(m_bEndServer == true)
							{
								break;
							}
							java.lang.Thread.sleep(120000);
						}
						catch(Exception e)
						{
							throw e;
						}
					}
		}
		catch(Exception e)
		{
			System.out.println("NetworkListener::main EXCEPTION: " + e.toString());
		}
		System.out.println("NetworkListener::main::Exiting...");
	}


	public SocketListenerServer() {super();}
	/**
	 * Per-connection instance for the static server, with main's end marker and no response.
	 */
	public SocketListenerServer(ServerSocket ss, Socket s)
	{
		this(null, ss, s, null, null, null, endMarkerString);
	}
	public SocketListenerServer(String name, ServerSocket ss, Socket s, String address, String port, String responseData, String endMarker)
	{
		this.name = name;
		theConnection = s;
		theServer = ss;
		this.address = address;
		this.port = port;
		this.responseData = responseData;
		this.endMarker = endMarker;
	}

	/**
	 * Builds a listener from the name, address, port, response and endmarker properties;
	 * fileFactory is not stored.
	 */
	public SocketListenerServer(Properties properties, FileFactory fileFactory) {
		this(properties.getProperty("name"), properties.getProperty("address"), properties.getProperty("port"), properties.getProperty("response"), properties.getProperty("endmarker"));
		this.properties = properties;
	}
	public SocketListenerServer(String name, String address, String port, String responseData, String endMarker)
	{
		this.name = name;
		this.address = address;
		this.port = port;
		this.responseData = responseData;
		this.endMarker = endMarker;
		
		try
		{
			// A missing or non-numeric port, or one outside 0 to 65535, falls back to
			// DEFAULT_PORT, so "70000" gives 10290.
			this.iport = Integer.parseInt(port);
			if(iport < 0 || iport > 65535)
			{
				iport = DEFAULT_PORT;
			}
		}
		catch(Exception e)
		{
			iport = DEFAULT_PORT;
			System.out.println("SocketListenerServer::SocketListenerServer() using default IP port: " + iport + " due to Exception:" + e.toString());
		}

		System.out.println("SocketListenerServer::SocketListenerServer()::Exiting...");
	}
	
	/**
	 * Runs this listener's accept loop on a new thread and returns that thread at once. Each
	 * accepted socket gets a copy of this listener's name, address, port, response and end marker
	 * and runs on the shared pool. A failed bind or accept is retried after 60 s, and the loop
	 * ends only once m_bEndServer is true.
	 */
	public Thread startServer()
	{
		Thread t = new Thread()
		{

			public void run()
			{
				try
				{
					System.out.println("SocketListenerServer(" + iport + ")::initializing...");
					while(true)
					{
						try
						{
							
							try
							{
							 	instanceServerSocket = new ServerSocket(iport);
								try
								{
									Socket sock;
									// Resetting the shared flag here also clears a stop request
									// made before this bind.
									m_bEndServer = false;

									while (m_bEndServer == false)
									{
										sock = instanceServerSocket.accept();
										
										SocketListenerServer fs = new SocketListenerServer(name, instanceServerSocket, sock, address, port, responseData, endMarker);
										
										if(fs != null)
										{
											g_threadPool.execute(fs);
										}
									}
								}
								catch(SocketException e)
								{
								}
								catch(Exception e)
								{
								}
								instanceServerSocket.close();
							}
							catch(Exception e)
							{
								instanceServerSocket = null;
							}
							if(m_bEndServer == true)
							{
								break;
							}
							java.lang.Thread.sleep(60000);
						}
						catch(Exception e)
						{
							throw e;
						}
					}
				}
				catch(Exception e)
				{
					System.out.println("SocketListenerServer::SocketListenerServer() EXCEPTION: " + e.toString());
				}
				
			}
			
		};
		
		t.start();
		return t;
	}
/**
 * Parses comma-separated decimal numbers into bytes, so "13, 10" gives {13, 10}; a non-numeric
 * entry throws NumberFormatException.
 */
protected byte[] endMarkerFromString(String endString)
{
	if(endString == null)
	{
		return null;
	}
	// spaces around the commas are allowed; 128 to 255 stand for the bytes they are written as
	String[] ascii = endString.trim().split("\\s*,\\s*");
	byte[] bytes = new byte[ascii.length];
	for(int index = 0; index < ascii.length; index++)
	{
		byte b = (byte) Integer.parseInt(ascii[index]);
		bytes[index] = b;
	}
	return bytes;
}
	
	/**
	 * Tells whether the first offset bytes of buffer end with marker; offset must be at least
	 * marker.length. For offset 5 and marker {13, 10}, check runs 3 then 4 and mi is 2 then 1, so
	 * buffer[3] is compared with marker[0] and buffer[4] with marker[1]. An empty marker gives
	 * true.
	 */
	public boolean checkEnd(int offset, byte[] buffer, byte[] marker)
	{
		boolean bRet = true;
		int sizeMarker = marker.length;
		for(int check = (offset - sizeMarker); check < offset; check++)
		{
			int mi = (offset - check);
			if(buffer[check] != marker[sizeMarker - mi])
			{
				bRet = false;
				break;
			}
		}
		
		return bRet;
	}

/**
 * Serves one accepted connection: it logs the remote port and every chunk read into a file under
 * the renbetix.temp directory, then sends the response once reading stops.
 */
public void run()
{
	byte[] endMarkerBytes;
	byte[] responseBytes;
	// Both sources hold the same text when the instance comes from startServer, because the copies
	// there receive the properties' values.
	if(properties != null){
		endMarkerBytes = endMarkerFromString(properties.getProperty("endmarker"));
		responseBytes = responseFromString(properties.getProperty("response"));
	}
	else{
		 endMarkerBytes = endMarkerFromString(this.endMarker);
		 responseBytes = responseFromString(responseData);
	}
	
	try
	{
	
		// Grab streams, read all the way and process completely (write to output stream)
		// until we get all the way through.


		byte[] buffer = new byte[8092];


		// Each read waits at most 5 s before the timeout leaves the read loop below.
		theConnection.setSoTimeout(5000);
		InputStream in = theConnection.getInputStream();
		java.io.OutputStream out = theConnection.getOutputStream();

		

		FileOutputStream fout = null;
		try
		{
			// If this file cannot be created, the connection is closed without reading or
			// replying.
			String tempPath = System.getProperty("renbetix.temp")+File.separator+this.name+"."+UUID.randomUUID().toString()+".txt";
			fout = new FileOutputStream(tempPath);
			fout.write(("\r\nREMOTE PORT:"+theConnection.getPort()+"\r\n").getBytes("utf-8"));
			try
			{
				int read = -1;
				ByteArrayOutputStream bao = null;
				try
				{
				while((read = in.read(buffer)) > -1)
				{
					try
					{
						if(bao == null)
						{
							bao = new ByteArrayOutputStream(8092);
						}
						System.out.println("READ:"+read);
						fout.write(("\r\nREAD:"+read+"\r\n").getBytes("utf-8"));
						// The file gets each chunk as it is read, while bao collects all bytes for
						// the end-marker check.
						fout.write(buffer, 0, read);						
						bao.write(buffer, 0, read);
						
						// check to see if we have end marker:
						if(endMarkerBytes != null)
						{
							// The whole received data is rechecked after every read, so a marker
							// split across two reads is still found.
							if(checkEnd(bao.size(), bao.toByteArray(), endMarkerBytes) == true)
							{
								System.out.println("END DETECTED");
								break;
							}
						}
						
					}
					catch(Exception e)
					{
						// An error inside one chunk, such as checkEnd given fewer bytes than the
						// marker, is printed and reading continues.
						e.printStackTrace();
					}
					
				}
				}
				catch(SocketTimeoutException e)
				{
					// 5 s without data end the request as the peer's close does
				}
				
				// Send back the response it should include a marker too...
				if(responseBytes != null)
				{
					try
					{
						// Sent once, after reading stops for any reason; a write failure is
						// ignored so that the close in finally still runs.
						out.write(responseBytes);
						fout.write("\r\nRESPONSE FOLLOWS\r\n".getBytes("utf-8"));
						fout.write(responseBytes);						
					}
					catch(Exception e)
					{
					}
				}
			}
			catch(Exception e)
			{
				fout.write(("\r\nEXCEPTION:"+e.getMessage()+"\r\n").getBytes("utf-8"));
			}
			fout.write(("\r\nCLOSE SOCKET\r\n").getBytes("utf-8"));
			fout.flush();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.out.println("CLOSE SOCKET");
			if(theConnection.isClosed() == false)
				theConnection.close();
			if(fout != null)
				fout.close();
		}
	}
	catch(Exception e)
	{
	}
}
/**
 * A value wrapped in double quotes becomes the UTF-8 bytes of its inside, so "\"OK\"" gives the
 * two bytes of OK. A value that opens with a quote but does not close with one gives null.
 * Anything else is read as a comma list of byte numbers, and a parse error is printed and gives
 * null.
 */
private byte[] responseFromString(String responseDataString) {
	byte[] r = null;
	try{
		if(responseDataString != null)
		{
			if(responseDataString.startsWith("\"") == true)
			{
				if(responseDataString.length() > 1 && responseDataString.endsWith("\"") == true)
				{
					String content = responseDataString.substring(1, (responseDataString.length() - 1));
					r = content.getBytes("utf-8");
				}
			}
			else
			{
				// assume it's fields:
				r = endMarkerFromString(responseDataString);
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return r;
}
/**
 * Wraps a value in square brackets, so "id" gives "[id]"; null gives an empty string.
 */
private static String formatHashEntry(String strEntry)
{
	String strRet = null;
	if(strEntry != null)
	{
		strRet = "["+strEntry+"]";
	}
	else
	{
		strRet = "";
	}
	return strRet;
}

/**
 * Any exception is swallowed, so a null result covers a missing document, element, attribute or
 * class; if Init throws, the instance already created is still returned.
 */
IServiceProvider getMessageHandler(Document docMessage)
{
	// Instantiates the class named by the "handler" attribute of the first "Message" element:
	IServiceProvider pOut = null;
	try
	{
		if(docMessage != null)
		{
			NodeList listMessage = docMessage.getElementsByTagName("Message");
			if(listMessage != null)
			{
				if(listMessage.getLength() > 0)
				{
					Node nodeMessage = listMessage.item(0);
					if(nodeMessage != null)
					{
						NamedNodeMap attrMsg = nodeMessage.getAttributes();
						if(attrMsg != null)
						{
							Node nodeHandler = attrMsg.getNamedItem("handler");
							if(nodeHandler != null)
							{
								String strObjectName = nodeHandler.getNodeValue();
								pOut = (IServiceProvider) Class.forName(strObjectName).newInstance();
								if(pOut != null)
								{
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
	}
	catch(Exception e)
	{

	}
	return pOut;
}

	/**
	 * Runs main's accept loop on the calling thread, so this returns only after endStaticServer or
	 * an exception that ends main's loop.
	 */
	public void startStaticServer(int nPort)
	{
			String[] args = new String[1];
			if(args != null)
			{
				args[0] = Integer.valueOf(nPort).toString();
				SocketListenerServer.main(args);
			}
	}
	public void endStaticServer()
	{
		SocketListenerServer.endStaticServer(0);
	}

}
