/*
 * A responder given the query path, query string and body as strings, plus input and print
 * streams, returning an int.
 */
package com.renbetix.util.net.web;

import java.io.InputStream;
import java.io.PrintStream;

public interface IHTMLPostResponder {
	public abstract int	Response(String strQueryPath, String strQueryString, String strBody, InputStream	lclSocketIn, PrintStream lclSocketOut) ;
	
}
