package com.renbetix.util;

/**
 * 
 * Second Version of the Core Callback that include Initialization context.
 * Ideally we should use this version of the callback in all situations.
 * 
 * This should be a bean over a simple Object as there can be more than one
 * parameter in the initialization context of the listener.
 * 
 * 
 */
public interface IILACallback2 extends IILACallback {

	/**
	 * Takes the initialization context as one Object; implementers define the returned int.
	 */
	public int Init(Object init);

}
