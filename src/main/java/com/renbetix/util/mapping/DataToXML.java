/*
 * Renders a value of type T as XML text.
 */
package com.renbetix.util.mapping;

public interface DataToXML<T> {
	public String getXML(T data);
}
