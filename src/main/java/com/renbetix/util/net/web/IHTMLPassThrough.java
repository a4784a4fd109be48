/*
 * A contract with two methods; each takes a query string and an output stream and returns an int.
 */
package com.renbetix.util.net.web;

import java.io.OutputStream;

public interface IHTMLPassThrough {
	public abstract int		postThru(String strQueryString, OutputStream lclSocket);
	public abstract int		getThru(String strQueryString, OutputStream lclSocket);
}
