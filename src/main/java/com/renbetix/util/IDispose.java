package com.renbetix.util;

/**
 * Indicates the implementation is ready for disposing operation. Dispose ideally should clear object/class
 * resources, breaking potential circular references. This method should be called as part of a higher process,
 * like: finalize or <code>System.gc()</code>.
 * 
 */
public interface IDispose {

	/**
	 * Releases resources held by the implementation; the caller decides when to call it.
	 */
	public void dispose();
}
