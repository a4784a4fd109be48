package com.renbetix.util.net.web;

import java.io.DataInputStream;
import java.io.PrintStream;

/**
 * Renderer receiving the HTTP Method, Path, query string and post body 
 * as raw Strings in addition to the array of argument Strings.
 *
 */
public interface IHTMLRenderer3 extends IHTMLRenderer2 
{
	/**
	 * Implementers must also supply RenderEx, which is inherited from IHTMLRenderer2.
	 */
	public abstract int	RenderEx2(String strMethod, String strPath, String strQuery, String strBody, String[] astrArgs, DataInputStream in, PrintStream out) ;
}
