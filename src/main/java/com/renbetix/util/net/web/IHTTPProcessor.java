/*
 * Two no-argument methods, post and get, each returning an int.
 */
package com.renbetix.util.net.web;

public interface IHTTPProcessor {
	
	public abstract int				post();
	public abstract int				get();
}
