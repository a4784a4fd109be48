/*
 * A task kept in HTTPUtil's registry under an "aio_" key that yields HTML and XML text.
 */
package com.renbetix.util.net.web;

public abstract interface IAsynchHTTPTask
{
	public abstract String getHTML();
	public abstract String getXML();
	
}//end interface
