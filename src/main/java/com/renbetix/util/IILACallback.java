/*
 * Contract for a callback that handles one request object and reports a boolean result.
 */
package com.renbetix.util;

public interface IILACallback {

	public boolean processCallbackRequest(Object request);
	
	}
