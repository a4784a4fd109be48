/*
 * Evaluates a script once with Rhino when constructed, in a fresh scope that holds the standard
 * JavaScript objects plus a global out bound to System.out. The scope is kept so that named
 * top-level functions can be called later. Each call enters a Rhino context on the calling thread,
 * runs the function against that scope, and converts the return value.
 */
package com.renbetix.util.javascript.impl;

import com.renbetix.util.javascript.JavaScriptInstance;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DefaultJavaScriptInstanceImpl implements JavaScriptInstance {
	private String script = null;
	private Object result = null;
	private Context ctx = null;
	private Scriptable scope = null;
	
	public DefaultJavaScriptInstanceImpl(final String script) {
		super();
		this.script = script;		
		initJSContext(this.script);
	}
	
	private void initJSContext(final String script) {
		ctx = Context.enter();
		if(ctx != null) {
			scope = ctx.initStandardObjects();
			if(scope != null) {
				ScriptableObject.putProperty(scope, "out", Context.javaToJS(System.out, scope));
				// Rhino reports this script under this object's toString as its source name, with
				// the first line numbered 1. The value of the last statement is kept for
				// getLoadResult.
				result = ctx.evaluateString(scope, script, this.toString(), 1, null);
			}
		}
	}
	
	public String unwrap() {
		return script;
	}

	/**
	 * Only the stored text changes. The scope and the load result still come from the script
	 * evaluated in the constructor.
	 */
	public String wrap(String script) {
		String old = this.script;
		this.script = script;
		return old;
	}
	
	public Object getLoadResult() {
		return result;
	}
	
	/**
	 * Calls the function with a context entered on the calling thread, which need not be the
	 * thread that loaded the script.
	 */
	private Object callFunction(Function function, Object[] args) {
		Context cx = Context.enter();
		try {
			return function.call(cx, scope, scope, args);
		} finally {
			Context.exit();
		}
	}
	
	@Override
	public String executeFunctionAsString(String functionName, Object[] args) {
		String retVal = null;
		// A missing name yields Rhino's not-found marker, which is not a Function, so the method
		// returns null.
		Object function =  scope.get(functionName, scope);
		if(function instanceof Function) {
			final Object out = callFunction((Function)function, args);
			if(out != null) {
				retVal = Context.toString(out);
			}
		}
		return retVal;
	}
	

	@Override
	public Object executeFunction(String functionName, Object[] args) {
		Object retVal = null;
		Object function =  scope.get(functionName, scope);
		if(function instanceof Function) {
			final Object out = callFunction((Function)function, args);
			if(out != null) {
				// Java objects returned through the script come back wrapped, and unwrap hands
				// back the original Java value. JavaScript values pass through unchanged.
				if(out instanceof NativeJavaObject) {
					retVal =  ((NativeJavaObject)out).unwrap();
				} else {
					retVal = out;
				}
			}
		}
		return retVal;
	}
}
