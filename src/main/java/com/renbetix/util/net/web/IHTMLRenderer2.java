/*
 * Like IHTMLRenderer, but gets the arguments as a string array instead of a query string.
 */
package com.renbetix.util.net.web;

import java.io.DataInputStream;
import java.io.PrintStream;

public interface IHTMLRenderer2 {
	
	public abstract int	RenderEx(String strMethod, String strPath, String[] astrArgs, DataInputStream in, PrintStream out) ;
}
