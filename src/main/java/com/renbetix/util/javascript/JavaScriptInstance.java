/*
 * Contract for a loaded JavaScript program: its load result, calling its functions by name with
 * arguments either as raw objects or as strings, and wrap and unwrap operations.
 */
package com.renbetix.util.javascript;

public interface JavaScriptInstance {

	public abstract String unwrap();

	public abstract String wrap(String service);

	public abstract Object getLoadResult();

	public abstract Object executeFunction(String functionName, Object[] params);

	public abstract String executeFunctionAsString(String functionName,
			Object[] params);

}
