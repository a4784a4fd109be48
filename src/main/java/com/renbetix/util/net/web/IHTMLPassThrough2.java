/*
 * Adds overloads that take both the local input and output streams, plus a getter and setter for a
 * referer string kept by the implementer.
 */
package com.renbetix.util.net.web;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pass-through that also receives the local input stream.
 *
 */

public interface IHTMLPassThrough2 extends IHTMLPassThrough {
	public abstract int		postThru(String strQueryString, InputStream lclSocketIn, OutputStream lclSocketOut);
	public abstract int		getThru(String strQueryString, InputStream lclSocketIn, OutputStream lclSocketOut);
	public abstract String getReferer();
	public abstract void setReferer(String strReferer);
}
