/*
 * Renders from method, path and query strings onto a print stream, returning an int.
 */
package com.renbetix.util.net.web;

import java.io.DataInputStream;
import java.io.PrintStream;

public interface IHTMLRenderer
{
	public abstract int	Render(String strMethod, String strPath, String strQuery, DataInputStream in, PrintStream out) ;
}
