/*
 * Polls a remote TCP endpoint on a fixed interval. Each round connects, sends an optional prolog,
 * reads the reply until an end marker, a 5 s timeout or the peer's close, then sends an optional
 * response. All settings come from the Properties given to the constructor, and a JavaScript file
 * named by the script property can rewrite the bytes through its sending, receiving and response
 * functions. Each exchange is logged to a file named through the FileFactory when one is given,
 * and an address ending in * fans out into one monitor per host number from 1 to 254.
 */
package com.renbetix.util.net;

import com.renbetix.util.javascript.JavaScriptInstance;
import com.renbetix.util.javascript.JavaScriptLoader;
import com.renbetix.util.system.io.FileFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class SocketMonitor {


	protected Properties properties = null;
	protected FileFactory fileFactory  = null;
	/**
	 * Loaded once in the constructor; it stays null when properties is null, and the data then
	 * pass through unchanged.
	 */
	protected JavaScriptInstance script = null;
	
	public SocketMonitor(Properties properties){
		this.properties = properties;
		if(properties != null){
			// The script path is the renbetix.scripts directory joined with the script property.
			script = JavaScriptLoader.loadScriptFile(System.getProperty("renbetix.scripts")+"/"+properties.getProperty("script"));
		}
	}
	
	public SocketMonitor(Properties properties, FileFactory fileFactory){
		this.properties = properties;
		this.fileFactory = fileFactory;
		if(properties != null){
			script = JavaScriptLoader.loadScriptFile(System.getProperty("renbetix.scripts")+"/"+properties.getProperty("script"));
		}
	}

/**
 * Parses the same way as the listener's version but has no null check; the caller,
 * prologFromString, passes only non-null text.
 */
protected byte[] endMarkerFromString(String endString)
{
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
 * Reads a quoted value as its UTF-8 text and any other value as a comma list of byte numbers;
 * null, an unclosed quote or a parse error gives null.
 */
protected byte[] prologFromString(String responseDataString) {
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
 * Starts monitoring and returns the running thread, or logs and returns null when name, address or
 * port is missing.
 */
public Thread monitorForSocket()
{
	Thread t = null;
	final String name = properties.getProperty("name");
	final String address = properties.getProperty("address");
	final String port = properties.getProperty("port");
	
	if(address != null && address.endsWith("*") == true)
	{
	  // Need to handle the case of * for the address, what this means is that we iterate over all
	  // possible addresses i == 1 <> 254 and try and connect to that address at the designated port:
		final List<SocketMonitor> group = new ArrayList<SocketMonitor>();
		Thread groupThread = null;
		// The text before the first * is the prefix; copy n gets prefix + n as its address and
		// name + "." + n as its name, for n from 1 to 254.
		final String addressTemplate = address.substring(0, address.indexOf("*"));

		for(int addr = 1; addr < 255; addr++){
				Properties tp = new Properties();
				tp.putAll(properties);
				tp.setProperty("name", tp.getProperty("name")+"."+addr);
				tp.setProperty("address", (addressTemplate+addr));
				group.add(new SocketMonitor(tp, fileFactory));
		}
		// Each copy's monitorForSocket starts its own polling thread and returns, so this thread
		// only starts the 254 pollers in turn and then ends.
		groupThread = new Thread(){
			public void run(){
				for(SocketMonitor sm : group){
					try{
						sm.monitorForSocket();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		};
			
		groupThread.start();
		return groupThread;
	}
	if(name != null && address != null && port != null){
		System.out.println("monitorForSocket["+name+"]:"+address+":"+port);
		t = new Thread(){
		
		public void run(){
			int count = 0;
			// The interval property is in seconds, so "30" gives 30000 ms; without it, rounds are
			// 10 s apart, and keepalive defaults to false.
			int interval = 10000;
			boolean keepAlive = false;
			if(properties != null && properties.size() > 0){
				if(properties.getProperty("interval") != null){
					interval = Integer.parseInt(properties.getProperty("interval")) * 1000;
				}
				if(properties.getProperty("keepalive") != null){
					keepAlive = Boolean.parseBoolean(properties.getProperty("keepalive"));
				}
			}
			// Runs until it is interrupted while sleeping; connection and other errors are logged,
			// and the next round follows after the interval.
			while(true){
				try{
					try{
						count++;
						System.out.println("monitorForSocket["+name+"] try:"+count);
						Socket socket = new Socket(InetAddress.getByName(address), Integer.parseInt(port));
						if(socket != null){
							FileOutputStream fout = null;
							try{
								socket.setKeepAlive(keepAlive);
								// a read that waits 5 seconds ends the reading, and the response is still sent
								socket.setSoTimeout(5000);
								byte[] buffer = new byte[8092];
								fout = createTempFile(name+"."+UUID.randomUUID().toString());
								InputStream in = socket.getInputStream();
								java.io.OutputStream out = socket.getOutputStream();
								// Dispatch something as a prolog:
								byte[] writeData = processWrite(properties);
								if(writeData != null){
									out.write(writeData);
									writeData(fout, "\r\nSEND PROLOG:\r\n".getBytes("utf-8"));
									writeData(fout, writeData);
								}
								
								byte[] readData = null;
								// The whole reply is collected before the script sees it.
								ByteArrayOutputStream bao = readSocket(buffer, fout, in);
								if(bao != null){
									readData = processReadData(properties, bao);
									if(readData != null){
										writeData(fout, ("\r\nREAD["+readData.length+"]:\r\n").getBytes("utf-8"));
										writeData(fout, readData);
									}
								}
								// The response property passes through the script function of the
								// same name, response.
								writeData = processWrite(properties, "response");
								if(writeData != null){
									out.write(writeData);
									writeData(fout, "\r\nSEND ACK:\r\n".getBytes("utf-8"));
									writeData(fout, writeData);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								closeData(fout);
								System.out.println("CLOSE SOCKET");
								if(socket.isClosed() == false)
									socket.close();
							}
						}
					}
					catch(Exception e){
						System.out.println("monitorForSocket["+name+"] Exception:"+e.toString());
					}
					java.lang.Thread.sleep(interval);
				}
				catch(InterruptedException e){
					return;
				}
				catch(Exception e){

					e.printStackTrace();
				}
			}
		}
		};
	} 
	if(t != null){
		t.start();
	}
	else{
		System.out.println("Could not monitor with definition:"+name);
	}
	return t;
}

/**
 * Parses the prolog property and lets the script's sending function replace it. A null return
 * keeps the parsed bytes, and so does a script error or a result that is not a byte array, which
 * is printed.
 */
protected byte[] processWrite(Properties properties) {
	byte[] prolog = prologFromString(properties.getProperty("prolog"));
	if(prolog != null){
		Object ret;
		try {
			if(script != null){
				ret = script.executeFunction("sending",new Object[]{prolog});
				if(ret != null){
					prolog = (byte[]) ret;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return prolog;
}

/**
 * Works like processWrite above for any property, calling the script function named like that
 * property.
 */
protected byte[] processWrite(Properties properties, String fragmentName) {
	byte[] prolog = prologFromString(properties.getProperty(fragmentName));
	if(prolog != null){
		Object ret;
		try {
			if(script != null){
				ret = script.executeFunction(fragmentName,new Object[]{prolog});
				if(ret != null){
					prolog = (byte[]) ret;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return prolog;
}

/**
 * Always returns an array, empty if nothing was read; receiving may replace it in the same way as
 * in processWrite.
 */
private byte[] processReadData(Properties properties,
		ByteArrayOutputStream bao) {
	byte[] epilog = bao.toByteArray();
	
	Object ret;
	try {
		if(script != null){
			ret = script.executeFunction("receiving",new Object[]{epilog});
			if(ret != null){
				epilog = (byte[]) ret;
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return epilog;
}

protected void closeData(OutputStream out){
	try{
		if(out != null)
		{
			out.flush();
			out.close();
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
}
protected void writeData(OutputStream out, byte[] data, int offset, int length){
	try{
		if(out != null)
		{
			out.write(data, offset, length);
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
}

protected void writeData(OutputStream out, byte[] data){
	try{
		if(out != null)
		{
			out.write(data);
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
}
/**
 * Gives null when there is no fileFactory, when it gives no name, or when the file cannot be
 * opened; writeData and closeData then do nothing, so logging is optional.
 */
protected FileOutputStream createTempFile(String uniqueName){
	FileOutputStream file = null;
	if(fileFactory != null){
		String name = fileFactory.getNameFile(uniqueName);
		if(name != null){
			try {
				file = new FileOutputStream(name);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	return file;
}


/**
 * Collects all bytes until the peer closes, the read times out, or the data so far end with the
 * endmarker property, which is parsed the same way as a prolog.
 */
private ByteArrayOutputStream readSocket(byte[] buffer,
		FileOutputStream fout, InputStream in) throws IOException{
	int read = -1;
	ByteArrayOutputStream bao = new ByteArrayOutputStream(buffer.length*2);
	// the same forms as the prolog; reading stops once the data read so far ends with it
	byte[] endMarker = prologFromString(properties.getProperty("endmarker"));
	if(bao != null){
		try{
		while((read = in.read(buffer)) > -1){
			try{
				if(bao != null && buffer != null){
					bao.write(buffer, 0, read);
					bao.flush();
					if(endMarker != null && checkEnd(bao.size(), bao.toByteArray(), endMarker)){
						break;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		}
		catch(SocketTimeoutException e){
			// the peer waits for the response without closing
		}
	}
	return bao;
}
/**
 * Applies the same test as the listener's version: true when the first offset bytes end with
 * marker, so offset 3 with marker {10} compares only buffer[2]. Offset must be at least
 * marker.length.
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

}
