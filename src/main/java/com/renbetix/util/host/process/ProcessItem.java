/*
 * Holds one step of a host process read from an XML element: a text, row and column location, a
 * wait time, ordered lists of Key values for before and after the step, and named JavaScript
 * snippets. The Element constructor reads the step attribute and the first Location child, whose
 * Key children are sorted by their own step attribute and whose Script children are stored by
 * name. executeScript later runs one stored script through Rhino, exposing the caller's argument
 * map as processArguments and calling the script's execute function.
 */
package com.renbetix.util.host.process;

import com.renbetix.util.xml.XMLHelper;
import com.renbetix.util.xml.XMLHelperElement;
import com.jagacy.Key;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

public class ProcessItem {
	private String text;
	private int row;
	private int column;
	/**
	 * Milliseconds when read from XML, since the wait attribute is multiplied by 1000; the
	 * three-argument constructor sets it to -1.
	 */
	private int timeout;
	/**
	 * Ordering key used by TemplateImpl, which sorts Process items by this value.
	 */
	private int step;	
	private Key[] beforeKeys;
	private Key[] afterKeys;
	private Map<String,String> scripts;
	private boolean isDebug = false;	
	
	/**
	 * A null element leaves every field at its default, such as step 0 and no keys or scripts.
	 */
	public ProcessItem(Element el) {
		if (el != null) {
			
			// DOM returns an empty string for a missing attribute, so a missing or blank step
			// gives 0; a non-numeric value throws NumberFormatException.
			if (el.getAttribute("step") != null && el.getAttribute("step").trim().length() > 0 ) {
				step = Integer.parseInt(el.getAttribute("step"));				
			}
			else {
				step = 0;
			}
			
			XMLHelperElement location = XMLHelper.getFirstElement(el, "Location", XMLHelperElement.class);
			
			
			if (location != null) {
				
				// Only the first Location element is read, so this loop runs exactly once.
				XMLHelperElement[] locations = {location};
				
				for (int index=0; index < locations.length; index++) {
					
					Map<String,String> map = locations[index].getAttributes();
					
					if (map.get("text") != null) 
						text = map.get("text");
		
					if (map.get("row") != null)
						row = Integer.parseInt(map.get("row"));
					
					if (map.get("column") != null) 
						column = Integer.parseInt(map.get("column"));
					
					if (map.get("wait") != null) 
						timeout = Integer.parseInt(map.get("wait")) * 1000;
					
					if (map.get("debug") != null)
						isDebug =Boolean.parseBoolean(map.get("debug"));
					
					System.out.println("text["+index+"]:" + text);
					
					XMLHelperElement [] keys = locations[index].getChildren("Key");
							
					if (keys != null && keys.length > 0) {
						
						System.out.println("\tkeys:" + keys.length );
						
						// TreeMaps keyed by each Key's step give ascending order, so steps 2 then
						// 1 yield an array of the step-1 key followed by the step-2 key; a
						// repeated step keeps only the later key.
						Map<Integer, Key> before = new TreeMap<Integer,Key>();		
						Map<Integer, Key> after  = new TreeMap<Integer,Key>();
						
						for (int indexKeys = 0; indexKeys < keys.length; indexKeys++) {
							Map<String, String> keyMap = keys[indexKeys].getAttributes();
							// Context defaults to after, and any value other than before, in any
							// case, lands in the after list.
							String context = "after";
							String value = null;
							// A Key without a step leaves this null, and a TreeMap rejects a null
							// key with NullPointerException.
							Integer keyStep = null;
							
							if (keyMap.get("context") != null)
								context = keyMap.get("context");
							
							if (keyMap.get("value") != null)
								value = keyMap.get("value");
							
							if (keyMap.get("step") != null)
								keyStep = Integer.valueOf(keyMap.get("step"));
							
							if (context.equalsIgnoreCase("before")) {
								before.put(keyStep,Key.find(value));
							}
							else {
								after.put(keyStep,Key.find(value));
							}
						}
						
						
						// The arrays stay null when no Key falls in that context.
						if (before != null && before.size() > 0) 
							beforeKeys = before.values().toArray(new Key [before.size()]);
						
						if (after != null && after.size() > 0)
							afterKeys = after.values().toArray(new Key [after.size()]);
						
											
					}
					
					XMLHelperElement[] scripts = locations[index].getChildren("Script");
					
					if (scripts != null && scripts.length > 0) {
						// The script body is the element's text value; a repeated name keeps the
						// later body.
						this.scripts = new HashMap<String,String>();
						
						System.out.println("\tscripts:" + scripts.length );
						
						for (int indexScripts = 0; indexScripts < scripts.length; indexScripts++) {
							Map<String, String> scriptMap = scripts[indexScripts].getAttributes();
							String name = scriptMap.get("name");
							
							String value = scripts[indexScripts].getValue();
							
							this.scripts.put(name,value);
						}
						
					}
				}
			}
		}
	}
	
	public ProcessItem(String text, int row, int column, int timeout, Key[] beforeKeys,	Key[] afterKeys) {
		this.text = text;
		this.row = row;
		this.column = column;
		this.beforeKeys = beforeKeys;
		this.afterKeys = afterKeys;
		this.timeout = timeout;
	}
	
	public ProcessItem(String text, int row, int column,  int timeout) {
		this(text,row,column,timeout,null,null);
	}
	
	public ProcessItem(String text, int row, int column) {
		this(text,row,column,-1,null,null);
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getRow() {
		return row;
	}
	public void setRow(int row) {
		this.row = row;
	}
	public int getColumn() {
		return column;
	}
	public void setColumn(int column) {
		this.column = column;
	}
	public Key[] getBeforeKeys() {
		return beforeKeys;
	}
	public void setBeforeKeys(Key[] beforeKeys) {
		this.beforeKeys = beforeKeys;
	}
	public Key[] getAfterKeys() {
		return afterKeys;
	}
	public void setAfterKeys(Key[] afterKeys) {
		this.afterKeys = afterKeys;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	
	

	/**
	 * Returns the number of stored scripts, not the scripts themselves, and 0 when none were read.
	 */
	public int getScripts() {
		return (scripts != null ? scripts.size() : 0);
	}

	/**
	 * Returns an empty string when there are no scripts, the name matches none, the script throws,
	 * or execute returns null.
	 */
	public String executeScript(String scriptVariableName,
			Map<String, String> args) {
		String resultString = "";
		String value = "";
		
		if (scripts != null && scripts.size() > 0) {
			
			String name = scriptVariableName;			
					
			// a %name% field selects the script by name and passes the matching argument to it
			if (isVariableField(name)) {
				// For example %acct% becomes acct, and args.get("acct") becomes the single
				// argument passed to execute; a plain name passes an empty string.
				name = name.substring(1,scriptVariableName.length()-1);
				value = args.get(name);
			}
			
			String scriptText = scripts.get(name);
			
			if (scriptText != null ) {
				
				// Context.enter binds a Rhino context to the current thread, and the Context.exit
				// in finally must pair with it.
				Context cx = Context.enter();

				try {
			        Scriptable scope = cx.initStandardObjects();

				    if (args != null) {
					    Object wrappedRequest = Context.javaToJS(args, scope);
					   	// Exposed as a constant, so the script can read processArguments but not
					   	// reassign it.
					   	ScriptableObject.putConstProperty(scope, "processArguments",
								wrappedRequest);
				    }
				    
					try {
						Object result;									
				        // Evaluating the text only defines its globals; the script must declare a
				        // global function named execute for anything to be returned.
				        cx.evaluateString(scope, scriptText, "ProcessItemScript", 1, null);				        
				        Object function = scope.get("execute", scope);
				        if (function != null && function instanceof Function) {
				        	
				    	    Object [] parg = { value};
			
				    	    result = ((Function) function).call(cx, scope, scope, parg);
				        
			    			if (result != null) 
			    				resultString = Context.toString(result);	
				        }
					} catch (Exception e) {
					}
				    
				    // Debug output lists the arguments after the script has run.
				    if (isDebug && args != null) {
			            for (String s: args.keySet()) {
			            	System.out.println("INIT ARG:" + s + ": " + args.get(s));
			            }
				    }
				} finally {
			        Context.exit();
				}
					
			}	
		}
		
		return resultString;		
	}

	private boolean isVariableField(String field) {
		return (field.startsWith("%") && field.endsWith("%"));
	}

	public boolean isDebug() {
		return isDebug;
	}
	
	
}
