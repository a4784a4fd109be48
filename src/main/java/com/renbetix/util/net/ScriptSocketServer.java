/*
 * Accepts TCP connections and hands each one to a worker from a thread pool shared by the process,
 * where run reads the client's bytes, copies them to a log file for that connection and answers
 * with configured byte sequences. There are two ways to listen: main or startStaticServer use one
 * static socket stopped by endStaticServer, and startServer listens on the port from a Properties
 * set, giving each connection a new instance that carries those properties, the file factory and a
 * loaded script. Each byte setting (endmarker, replyon, reply, response, prolog) is written either
 * as quoted text or as a comma list of decimal or 0x bytes. The stop flag m_bEndServer is static,
 * so every listener in the process reads and resets the same flag.
 */
package com.renbetix.util.net;

import com.renbetix.util.javascript.JavaScriptInstance;
import com.renbetix.util.javascript.JavaScriptLoader;
import com.renbetix.util.net.providers.HTTPHTMLProvider2;
import com.renbetix.util.system.io.FileFactory;
import com.renbetix.util.threading.ThreadManagement;
import com.renbetix.util.threading.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//--------------------------------------------------------------------------
/**
 * Socket server that accepts raw connections, optionally sends a prolog,
 * replies when configured byte markers are seen and logs the traffic
 * to a file per connection.
 */
public class ScriptSocketServer extends Thread implements Runnable
{       
	////////////////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////////////	
	static final int DEFAULT_PORT = 0x2832;
	public static final int ERR_OK = 0;
	public static final int ERR_BAD_PORT = ERR_OK + 1000;
	public static final int ERR_BAD_DEVICE = ERR_BAD_PORT + 10;
	/** Data we'll be transmitting */
	static String theData;
	static String ContentType;
	static int ContentLength;

	/** Socket we're talking to the client with */
	private Socket theConnection;
	/** Socket we're listening with */
	private ServerSocket theServer;
	// Socket we're listening with - static
	private static ServerSocket staticServer;

	/**
	 * Shared stop flag for every accept loop: endStaticServer sets it, and each loop clears it
	 * when it binds a new socket.
	 */
	static boolean m_bEndServer = false;
	public static final String CONST_HTMLRENDERER_CLS_V2 = HTTPHTMLProvider2.class.getCanonicalName();

	/**
	 * Created once in the static initializer from CONST_HTMLRENDERER_CLS_V2; stays null if that
	 * class cannot be loaded or instantiated.
	 */
	private static NetworkDataHandler g_cachedHTMLProvider = null; 
	private static Class g_cachedProviderClass = null;

	/**
	 * One pool runs the connections from every listener in the process.
	 */
	protected static ThreadPool g_threadPool = null;

	/**
	 * Set from main's second argument and passed as the end marker by the two-argument
	 * constructor.
	 */
	protected static String endMarkerString = null;
	protected String name = null;
	protected String address = null;
	protected String port = null;
	/**
	 * Replaced only by the five-argument constructor, which also backs the Properties and
	 * FileFactory constructor.
	 */
	protected int iport = DEFAULT_PORT;
	protected String responseData = null;
	protected String endMarker = null;
	
	protected ServerSocket instanceServerSocket = null; 
	
	/**
	 * When null, run takes the fallback path with endMarker and responseData and never sends a
	 * prolog or reply.
	 */
	private Properties properties;
	private FileFactory fileFactory;
	
	static // static constructor
	{
		int cProcessors = 1;
		// The pool size is processors times this factor, so 4 processors give 100 workers.
		int cPoolFactor = 25;

		try
		{
			try
			{
				cProcessors = Runtime.getRuntime().availableProcessors();
			}
			catch (java.lang.Error err )
			{
				// some error occurred !
				cProcessors = 1;
				cPoolFactor = 25;
			}					
			catch (Exception e)
			{
				// cannot get processor info
				cProcessors = 1;
				cPoolFactor = 25;
			}
			System.out.println( "NetworkListener::static::Data\nProcessors->" + cProcessors + "\nPoolFactor:" + cPoolFactor + "\nThreadPool Size:" + (cProcessors * cPoolFactor));

			g_threadPool = new ThreadPool( new ThreadGroup( ThreadManagement.manager().getManagedThreadGroup(), "SocketThreadPool" ), cProcessors * cPoolFactor );

			// Any exception in this block is swallowed and skips the steps after it, so a failed
			// provider load still leaves the pool created.
			g_cachedProviderClass = Class.forName( CONST_HTMLRENDERER_CLS_V2 );
			g_cachedHTMLProvider = (NetworkDataHandler) g_cachedProviderClass.newInstance();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The flag is set before the socket is closed so that the SocketException thrown by the
	 * blocked accept ends main's loop instead of starting a retry; before main has run,
	 * staticServer is null and the call does nothing after the flag and the pool.
	 */
	public static void endStaticServer( int nCode )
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

	/**
		main entry point for instance of ScriptSocketServer
	*/
	public static void main( String args[] ) 
    {
		int thePort;
		try 
		{
			// A missing or non-numeric first argument jumps to the catch and also skips the end
			// marker, so {"abc","13,10"} uses the default port with no marker, while
			// {"70000","13,10"} uses the default port and keeps the marker.
			thePort = Integer.parseInt(args[0]);
			if ( (thePort < 0) || (thePort > 65535) )
			{
				thePort = DEFAULT_PORT;
			}
			if( args.length > 1 )
			{
				if( args[1] != null )
				{
					endMarkerString = args[1];
				}
			}
		}
		catch (Exception e) 
		{
			thePort = DEFAULT_PORT;
			System.out.println( "NetworkListener::main using default IP port: " + thePort + " due to Exception:" + e.toString() );
		}
		
        try
        {
			System.out.println( "NetworkListener(" + thePort + ")::main enter..." );
			// Rebinds after any failure such as a port in use, waiting two minutes between tries,
			// until a stop is requested.
			while( true )
			{
		        try 
		        {
			        ServerSocket ss = new ServerSocket(thePort);
					try
					{
						m_bEndServer = false;
						staticServer = ss;
						while ( !m_bEndServer ) 
						{
							// hold up until a connection request comes in...
							Socket s = ss.accept();
							if ( s != null )
							{			
								// This constructor leaves properties and fileFactory null, so run
								// uses the endMarker and responseData fields and logs under
								// renbetix.temp.
								ScriptSocketServer fs = new ScriptSocketServer( ss, s );							
								if ( fs != null ) 
								{
									g_threadPool.execute( fs );
								}
							}
						}
					}
					catch( SocketException se )
					{
					}
					catch( Exception e )
					{
					}
					// Reached after accept fails, whether from endStaticServer or another error.
					ss.close();
		        }
		        catch (Exception e) 
		        {
		        }

				if ( m_bEndServer )
				{
					break;
				}
				Thread.sleep( 1000 * 60 * 2); // 2 minute sleep
			}
        }
        catch(Exception e)
        {
        	System.out.println( "NetworkListener::main EXCEPTION: " + e.toString() );
        }
        System.out.println( "NetworkListener::main::Exiting..." );
    }

    public ScriptSocketServer()
    {        

	}
    /**
    	ScriptSocketServer constructor.  Just save off
    	the connection.
    */
    public ScriptSocketServer(ServerSocket ss, Socket s) 
    {   
    	// Passes a null Properties, so run uses the end marker from main and has no response to
    	// send.
    	this(null,ss,s,null,null,null,endMarkerString);
    }
	/**
	 * This constructor does not parse port, so iport stays DEFAULT_PORT (0x2832, 10290).
	 */
	public ScriptSocketServer( String name, ServerSocket ss, Socket s, String address, String port, String responseData, String endMarker )
	{
		this.name = name;
		theConnection = s;
		this.theServer = ss;
		this.address = address;
		this.port = port;
		this.responseData = responseData;
		this.endMarker = endMarker;
	}
	public ScriptSocketServer( Properties properties, FileFactory fileFactory )
	{
		// The five-argument constructor parses the port into iport, which startServer binds to;
		// the properties and factory are kept so each accepted connection can receive them.
		this( properties.getProperty( "name" ), properties.getProperty( "address" ), properties.getProperty( "port" ), null, null );
		this.properties = properties;
		this.fileFactory = fileFactory;
	}
	/**
	 * Made for each accepted connection, so the script file named by the "script" property is
	 * loaded from the renbetix.scripts directory once per connection.
	 */
	public ScriptSocketServer( ServerSocket ss, Socket s, Properties properties, FileFactory fileFactory )
	{
		theConnection = s;
		this.theServer = ss;
		this.name = properties.getProperty( "name" );
		this.address = properties.getProperty( "address" );
		this.port = properties.getProperty( "port" );
		this.responseData = null;
		this.endMarker = null;
		this.properties = properties;
		this.fileFactory = fileFactory;
		this.script = JavaScriptLoader.loadScriptFile( System.getProperty( "renbetix.scripts" ) + "/" + properties.getProperty( "script" ) );
	}

	public ScriptSocketServer( String name, String address, String port, String responseData, String endMarker )
    {   
      	this.name = name;
      	this.address = address;
      	this.port = port;
		this.responseData = responseData;
		this.endMarker = endMarker;
		
        try 
        {
			// A null or non-numeric port throws and falls back to the default, and so does an
			// out-of-range one such as "-1"; "8080" gives 8080.
			iport = Integer.parseInt(port);
			if ( (iport < 0) || (iport > 65535) )
			{
				iport = DEFAULT_PORT;
			}
		}
		catch (Exception e) 
		{
			iport = DEFAULT_PORT;
			System.out.println( "SocketListenerServer::SocketListenerServer() using default IP port: " + iport + " due to Exception:" + e.toString() );
		}
    }

    /**
     * Returns the already started listener thread; the caller does not block.
     */
    public Thread startServer()
	{
		Thread t;
		
		t = new Thread()
			{
				public void run() 
				{
					try 
					{
						System.out.println( "SocketListenerServer(" + iport + ")::initializing..." );
						while( true )
						{
					        try 
					        {
						        
						        // A bind failure goes to the outer catch, which nulls the field,
						        // and the loop retries after one minute.
						        instanceServerSocket = new ServerSocket( iport );
								try
								{
									// Clearing the static flag here also cancels a stop already
									// requested through endStaticServer.
									m_bEndServer = false;
									while ( !m_bEndServer ) 
									{
										// hold up until a connection request comes in...
										Socket s = instanceServerSocket.accept();
	
										if ( s != null )
										{			
											// The new instance gets this listener's properties and
											// file factory, so every connection uses the same
											// configuration.
											ScriptSocketServer fs = new ScriptSocketServer( instanceServerSocket, s, properties, fileFactory );							
											if ( fs != null ) 
											{
												g_threadPool.execute( fs );
											}
										}
									}
								}
								catch( SocketException es )
								{
									es.printStackTrace();
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}

								instanceServerSocket.close();
					        }
					        catch (Exception e) 
					        {
					        	instanceServerSocket = null;
					        	e.printStackTrace();
					        }
	
							if ( m_bEndServer )
							{
								break;
							}
							Thread.sleep( 1000 * 60 * 1); // 1 minute sleep
						}
					}
					catch(Exception e)
					{
						System.out.println( "SocketListenerServer::SocketListenerServer() EXCEPTION: " + e.toString() );
					}
				}
			};
		t.start();
		return t;
	}
    
    /**
     * Parses a comma-separated byte list where each item is decimal or "0x" hex, so "13,10" and
     * "0x0D, 0x0A" both give {13, 10}. A value from 128 to 255 gives the byte it is written as, so
     * "0x80" gives -128. An upper-case "0X" and an empty string throw. Null gives null, and parse
     * errors reach the caller.
     */
    protected byte [] endMarkerFromString( String endString )
    {
    	if ( endString == null )
    	{
    		return null;
    	}
    	// The regex swallows spaces around each comma and trim removes the outer ones, so " 13 ,
    	// 10 " gives two items.
    	String [] ascii = endString.trim().split("\\s*,\\s*");
    	byte [] bytes = new byte[ascii.length];
    	
    	for ( int index = 0; index < ascii.length; index++ )
    	{
    		byte b = 0;
    		
    		if ( ascii[ index ].startsWith("0x") )
    		{
    			String hex = ascii[ index ].substring(2);
    			// The narrowing cast keeps only the low 8 bits, so "0x1FF" parses to 511 and is
    			// stored as -1.
    			b = (byte)Integer.parseInt( hex, 16 );
    		}
    		else
    		{
    			b = (byte)Integer.parseInt( ascii[ index ] );
    		}
    		bytes[ index ] = b;
    	}
    	return bytes;
    }
    // true when the bytes just before offset match the marker
    public boolean checkEnd( int offset, byte [] buffer, byte [] marker )
    {
    	boolean bRet = true;
    	int sizeMarker = marker.length;
    	
    	// Compares the last marker.length bytes before offset, first to last; for offset 5 and
    	// marker {13,10}, index 3 is compared with marker[0] and index 4 with marker[1].
    	for ( int check = offset - sizeMarker; check < offset; check++ )
    	{
    		int mi = offset - check;
    		if ( buffer[ check ]  != marker[ sizeMarker - mi ] )
    		{
    			bRet = false;
    			break;
    		}
    	}
    	return bRet;
    }
    protected byte [] prologFromString( String responseDataString )
    {        
        byte [] r = null;
		try 
		{
	        if ( responseDataString != null ) 
	        {
		        // Quoted text becomes the UTF-8 bytes between the quotes, so "\"OK\"" gives {79,
		        // 75}; a lone quote or text with no closing quote gives null.
		        if ( responseDataString.startsWith( "\"" ))
		        {
					if ( (responseDataString.length() > 1) && responseDataString.endsWith("\"") )
					{        	
						String content = responseDataString.substring( 1, responseDataString.length() - 1 );
						r = content.getBytes( "utf-8" );        			
					}
		        }
		        else // assume binary data to be entered
		        {
		        	r = endMarkerFromString( responseDataString );
		        }
	        }
		} 
		catch (Exception e) 
		{
			// A bad byte list is printed and null is returned, so the prolog is skipped instead of
			// failing the connection.
			e.printStackTrace();
		}
		return r;
    }
    protected byte [] processWrite( Properties properties )
    {
    	byte [] prolog = prologFromString( properties.getProperty( "prolog" ));
		if ( prolog != null )
		{
			try
			{
				if ( script != null )
				{
					// The script's "sending" function may replace the prolog; a non-null return
					// that is not a byte array fails the cast before assignment, so the original
					// prolog is still sent.
					Object ret = script.executeFunction( "sending", new Object [] { prolog });
					if ( ret != null )
					{
						prolog = (byte[])ret;
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		return prolog;
    }
    /** 
    	Each Listener receives this method when their Thread starts.
    	It processes requests from each newly connected client.
    */
    public void run() 
    {
		byte [] endMarkerBytes;
		byte [] responseBytes;
		byte [] replyonBytes = null;
		byte [] replyBytes = null;
		boolean foundReplyMarker = false;
		
		if ( properties != null )
		{
			// Only this path reads replyon and reply; without properties both stay null and the
			// outer loop runs once.
			endMarkerBytes = endMarkerFromString( properties.getProperty( "endmarker" ) );
			responseBytes = responseFromString( properties.getProperty( "response" ));
			replyonBytes = responseFromString( properties.getProperty( "replyon" ));
			replyBytes = responseFromString( properties.getProperty( "reply" ));
		}
		else
		{
			endMarkerBytes = endMarkerFromString( endMarker );    
			responseBytes = responseFromString( responseData ); 
		}
		try 
		{
			byte buffer[] = new byte[8092]; 
			// A read that waits 10 seconds ends the reading as the peer's close does, and the final
			// response is still sent.
			theConnection.setSoTimeout(10000);
			InputStream in = theConnection.getInputStream();
			OutputStream out = theConnection.getOutputStream();
			FileOutputStream fout = null;
			try
			{
				// The factory names the log file when present; otherwise it goes under the
				// renbetix.temp directory as name.uuid.txt.
				String tempPath = fileFactory != null ? fileFactory.getNameFile( UUID.randomUUID().toString() )
						: System.getProperty( "renbetix.temp" ) + File.separator + name + "." + UUID.randomUUID().toString() + ".txt";
		        fout = new FileOutputStream( tempPath );
		        // The prolog is sent before any client data is read and is logged with an
		        // OUT-PROLOG marker.
		        byte [] writeData = properties != null ? processWrite( properties ) : null;
		        
		        if ( writeData != null )
		        {
		        	out.write( writeData );
		        	writeData(fout, "OUT-PROLOG:".getBytes( "utf-8" ) );
		        	writeData(fout,writeData);
		        }
		        try
		        {
					ByteArrayOutputStream bao = null;
					int read;
					
					// Repeats only after a replyon match, sending the reply and then reading
					// again.
					while (true)
					{
						// Each pass reads until the end marker, the replyon marker, end of
						// stream or a read timeout.
						Arrays.fill(buffer, (byte)0 );
						foundReplyMarker = false;
						
						try
						{
						while((read=in.read(buffer)) > -1 )
						{
							try
							{								
			 					// A new stream for each read means each marker check sees only the
			 					// bytes of that one read.
			 					bao = new ByteArrayOutputStream(8092);
			 					System.out.println( "IN-DATA:"+read); 
			 					fout.write( "IN-DATA:".getBytes("utf-8"));
			 					fout.write(buffer, 0, read);
	 							bao.write(buffer, 0, read);
	     						if ( endMarkerBytes != null )
	     						{
		     						// The end marker is checked before replyon, so bytes that end
		     						// with both count as the end.
		     						if ( checkEnd(read, bao.toByteArray(), endMarkerBytes))
		     						{
	  	    							System.out.println( "END DETECTED");
	  	    							break;
		     						}
	     						}
	     						if ( replyonBytes != null )
	     						{
	      							if ( checkEnd(read, bao.toByteArray(), replyonBytes))
	     							{								
	      	    						System.out.println( "REPLY ASK DETECTED");
	      	    						foundReplyMarker = true;
	     								break;
	     							}
	     						}
					        }
							catch( Exception e )
							{
								e.printStackTrace();
							}                                    
			            }	
						}
						catch( SocketTimeoutException e )
						{
						}
			            // for now...we control forward thru evaluations of other replies
	 					if ( replyonBytes == null || foundReplyMarker == false )
	 					{
	 						break;
	 					}
				    	if ( replyBytes != null )
				    	{
				    		try
				    		{
				    			out.write( replyBytes );
			    				fout.write(  "OUT-REPLY:".getBytes("utf-8"));
			    				fout.write(  replyBytes);
				    		}
				    		catch( Exception e )
				    		{    		
				    		}
				    	}
					}
					// Sent once after the loop however reading ended; a failed write is ignored
					// and not logged.
					if ( responseBytes != null )
					{
						try
						{
							out.write( responseBytes );
							fout.write(  "OUT-FINAL\r\n".getBytes("utf-8"));
							fout.write(  responseBytes);
						}
						catch( Exception e )
						{    		
						}
					}
		        }
		        catch( Exception e )
		        {
		        	// Records the failure in the log before the close line so the file shows why
		        	// the session stopped.
		        	fout.write(("\r\nEXCEPTION:" + e.getMessage() + "\r\n").getBytes("utf-8"));
		        }
		        fout.write("\r\nCLOSE SOCKET\r\n".getBytes("utf-8"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
		        System.out.println( "CLOSE SOCKET" );
		        
		        // The socket and log file are closed even when an exception skipped the rest of
		        // the session.
		        if ( theConnection.isClosed() == false )
		        {
		        	theConnection.close();
		        }
				closeData( fout );
			}
		}
		catch (Exception e) 
		{
		}
	}
    
    
    /**
     * Follows the same quoted-text and byte-list rules as prologFromString.
     */
    private byte [] responseFromString( String responseDataString )
    {        
        byte [] r = null;
		try 
		{
	        if ( responseDataString != null ) 
	        {
		        if ( responseDataString.startsWith( "\"" ))
		        {
					if ( (responseDataString.length() > 1) && responseDataString.endsWith("\"") )
					{        	
						String content = responseDataString.substring( 1, responseDataString.length() - 1 );
						r = content.getBytes( "utf-8" );        			
					}
		        }
		        else // assume binary data to be entered
		        {		        	
		        	r = endMarkerFromString( responseDataString ); 
		        }
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return r;
    }
    
	/**
	 * Wraps a value in square brackets, as "a" to "[a]", and gives an empty string for null.
	 */
	private static String formatHashEntry( String strEntry )
	{
		String strRet = null;
		if( strEntry != null )
			strRet = "[" + strEntry + "]";
		else
			strRet = "";
		return strRet;
	}
	/**
	 * Instantiates the class named by the handler attribute of the first Message element through
	 * its no-argument constructor and passes that element to Init; without the document, element
	 * or attribute, or when loading the class fails, the result is null.
	 */
	IServiceProvider getMessageHandler( Document docMessage )
	{
		IServiceProvider pOut = null;

		try
		{
			if( docMessage != null )
			{
				NodeList listMessage = docMessage.getElementsByTagName( "Message" );
				if( listMessage != null )
				{
					if( listMessage.getLength() > 0 )
					{
						Node nodeMessage = listMessage.item( 0 );
						if( nodeMessage != null )
						{
							NamedNodeMap attrMsg = nodeMessage.getAttributes();
							if( attrMsg != null )
							{
								Node nodeHandler = attrMsg.getNamedItem( "handler" );
								if( nodeHandler != null )
								{
									String strObjectName = nodeHandler.getNodeValue();
									pOut = (IServiceProvider)Class.forName( strObjectName ).newInstance();
									if( pOut != null )
									{
										pOut.Init( nodeMessage );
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
		catch( Exception e )
		{
			// no-op
		}
		return pOut;
	}

	/**
	 * Runs main on the calling thread, so this call blocks until the static server stops.
	 */
	public void startStaticServer( int nPort )
	{
		String [] args = new String[ 1 ];
		if( args != null )
		{
			args[ 0 ] = Integer.valueOf( nPort ).toString();
			main( args );
		}
	}

	public void endStaticServer()
	{
		endStaticServer( 0 );
	}
	
	/**
	 * Flushes before closing; null is skipped and errors are printed, not thrown.
	 */
	protected void closeData(OutputStream out )
	{
		try
		{
			if ( out != null )
			{
				out.flush();
				out.close();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes only data[offset .. offset+length); a null stream is skipped and errors are printed.
	 */
	protected void writeData(OutputStream out, byte[] data, int offset, int length )
	{
		try
		{
			if ( out != null )
			{
				out.write( data, offset, length );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	protected void writeData(OutputStream fout, byte[] data) 
	{
		try
		{
			if ( fout != null )
			{
				fout.write( data );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loaded by the per-connection constructor and used by processWrite; null when no script was
	 * loaded.
	 */
	protected JavaScriptInstance script = null;
	
	/**
	 * Returns null when there is no file factory, when it gives no name, or when the file cannot
	 * be opened.
	 */
	protected FileOutputStream createTempFile( String uniqueName ) 
	{
		FileOutputStream file = null;
		
		if ( fileFactory != null )
		{
			String fileName = fileFactory.getNameFile( uniqueName );
			
			if ( fileName != null )
			{
				try
				{
					file = new FileOutputStream( fileName );
				}
				catch( FileNotFoundException fe )
				{
					fe.printStackTrace();
				}		
			}
		}
		return file;	
	}
}
// END CLASS
