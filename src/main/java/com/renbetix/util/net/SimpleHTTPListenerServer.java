package com.renbetix.util.net;

import com.renbetix.util.net.providers.HTTPHTMLProvider2;
import com.renbetix.util.threading.ThreadManagement;
import com.renbetix.util.threading.ThreadPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//--------------------------------------------------------------------------
/**
 * This class is capable of 
 * 		providing HTTP data for Web Browser Requests (add'l <org.w3c> parsers are needed, 
 * 		but not used at this time)
 */
public class SimpleHTTPListenerServer extends Thread implements Runnable
{       
	////////////////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////////////	
	final static int DEFAULT_PORT = 0x405;
	public final static int ERR_OK = 0;
	public final static int ERR_BAD_PORT = ERR_OK + 1000;
	public final static int ERR_BAD_DEVICE = ERR_BAD_PORT + 10;
	/** Data we'll be transmitting */
	static String theData;
	static String ContentType;
	static int ContentLength;

	/** Socket we're talking to the browser with */
	private Socket theConnection;
	/** Socket we're listening with */
	private ServerSocket theServer;
	// Socket we're listening with - static
	private static ServerSocket staticServer;

	static boolean m_bEndServer = false;
	public final static String CONST_HTMLRENDERER_CLS_V2 = HTTPHTMLProvider2.class.getCanonicalName();

	private static NetworkDataHandler g_cachedHTMLProvider = null; 
	private static Class g_cachedProviderClass = null;

	protected static ThreadPool g_threadPool = null;


	static // static constructor
	{
		// Same pool sizing as in ScriptSocketServer: processors times 25 workers.
		int cProcessors = 1;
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

			g_threadPool = new ThreadPool( new ThreadGroup( ThreadManagement.manager().getManagedThreadGroup(), "HTTPThreadPool" ), cProcessors * cPoolFactor );

			// run creates a new instance of this class for every request line. If the block fails
			// before this line, that creation throws and the line is skipped.
			g_cachedProviderClass = Class.forName( CONST_HTMLRENDERER_CLS_V2 );
			g_cachedHTMLProvider = (NetworkDataHandler) g_cachedProviderClass.newInstance();
		}
		catch (Exception e)
		{
		}
	}

	public static void endStaticServer( int nCode )
	{		
        try
        {
        	// Set the flag before closing so the accept loop exits instead of binding again.
        	m_bEndServer = true;

    		g_threadPool.stopRequestAllWorkers();
    		
        	staticServer.close();
        }
        catch(Exception e)
        {
        }
	}

	/**
		main entry point for instance of SimpleHTTPListenerServer
	*/
	public static void main( String args[] ) 
    {
		int thePort;
		try 
		{
			// A missing, non-numeric or out-of-range port falls back to DEFAULT_PORT.
			thePort = Integer.parseInt(args[0]);
			if ( (thePort < 0) || (thePort > 65535) )
			{
				thePort = DEFAULT_PORT;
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
														
							SimpleHTTPListenerServer fs = new SimpleHTTPListenerServer( ss, s );							
							if ( fs != null ) 
							{
								g_threadPool.execute( fs );
							}
						}
					}
					catch( SocketException se )
					{
					}
					catch( Exception e )
					{
					}
					ss.close();
		        }
		        catch (Exception e) 
		        {
		        }

				if ( m_bEndServer )
				{
					break;
				}
				// Without a stop request, including after a bind failure, the port is bound again
				// after two minutes.
				Thread.sleep( 1000 * 60 * 2); // 2 minute sleep
			}
        }
        catch(Exception e)
        {
        	System.out.println( "NetworkListener::main EXCEPTION: " + e.toString() );
        }
        System.out.println( "NetworkListener::main::Exiting..." );
    }

    public SimpleHTTPListenerServer() 
    {        
	}
    /**
    	SimpleHTTPListenerServer constructor.  Just save off
    	the connection.
    */
    public SimpleHTTPListenerServer(ServerSocket ss, Socket s) 
    {        
		theConnection = s;
		theServer = ss;
	}
	/** 
    	Each Listener receives this method when their Thread starts.
    	It processes requests from each newly connected client.
    */
    public void run() 
    {
		boolean bHTTPRequest = false;
		boolean bConnectionTransfered = false;

		try 
		{
			// Set up the streams.
			String request = null;
			// InputStreamReader uses the platform default charset. A read waits at most 10 s for
			// data, so an idle client does not hold a pool worker.
			PrintStream os = new PrintStream( this.theConnection.getOutputStream() );
			BufferedReader is = new BufferedReader(new InputStreamReader(theConnection.getInputStream()));
			try
			{
				// Turns on TCP keep-alive probes for this connection.
				theConnection.setKeepAlive(true);
				theConnection.setSoTimeout(10000);

				// The connection's streams go to a fresh provider instance, which reads the
				// request line itself.
				if ( !bConnectionTransfered )
				{
					NetworkDataHandler pOut = null;
					try
					{
						pOut = (NetworkDataHandler)g_cachedProviderClass.newInstance();			                    

						if( pOut != null )
						{
							// init, processStream and uninit run in that order. An exception skips
							// uninit; the socket is closed below.
							pOut.init( theConnection );
							pOut.processStream( is, os );
							pOut.uninit();
						}
						pOut = null;
					}
					catch (Exception e)
					{
					}
				}                
			}
			catch (Exception e)
			{
			}
			// Both flags stay false in this method, so reaching here always closes the socket.
			if( !bConnectionTransfered && !bHTTPRequest )
			{
				theConnection.close();
			}
		}
		catch (Exception e) 
		{
        }
	}
    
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
	 * Same lookup as in ScriptSocketServer. A missing element or attribute, or a class that cannot
	 * be created, gives null.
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
	 * Blocks the caller, because main runs on this thread until the server stops.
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
}
// END CLASS
