package com.renbetix.util.net.web;

/**
 * IHTMLRenderer4
 * Renderer that reports the name it is cached under.
 */
public interface IHTMLRenderer4 extends IHTMLRenderer3 
{
	/**
	 * Returns the name this renderer instance is cached under.
	 */
	public abstract String getCacheName(); 
}
