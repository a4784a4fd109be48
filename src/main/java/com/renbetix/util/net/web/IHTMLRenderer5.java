package com.renbetix.util.net.web;

import java.net.Socket;

/**
 * IHTMLRenderer5
 * Renderer that is handed the raw client socket.
 *
 */

public interface IHTMLRenderer5 extends IHTMLRenderer3
{
	/**
	 * Receives the raw client socket, in addition to the inherited IHTMLRenderer3 methods.
	 */
	public abstract void setRawSocket(Socket sock); 
}
