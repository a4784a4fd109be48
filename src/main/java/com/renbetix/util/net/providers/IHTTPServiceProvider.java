/*
 * Extends IServiceProvider with one method that takes a request string and character streams.
 */
package com.renbetix.util.net.providers;

import com.renbetix.util.net.IServiceProvider;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public interface IHTTPServiceProvider extends IServiceProvider {
	/**
	 * Implementations decide what the returned string means.
	 */
	public String Process(String strRequest, InputStreamReader in, OutputStreamWriter out);
}
