/*
 * Request handler contract: for each HTTP request NetworkListener calls Init with the socket, then
 * Process with the first request line and the streams, then Uninit.
 */
package com.renbetix.util.net;

import java.io.DataInputStream;
import java.io.PrintStream;

public interface IServiceProvider {
	public void Init(Object thisConnection);
	public String Process(String strRequest,  DataInputStream inFromClient, PrintStream outToClient);
	public byte[] getBinaryStreamData();
	public void Uninit();
}
