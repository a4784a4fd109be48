package com.renbetix.util;

/**
 * Listener for untyped events; sender and implementer agree on what args holds.
 */
public interface IListener {

	/**
	 * 
	 * Create specific args/events from your the ussage of the interface
	 * 
	 * Defines and argumented
	 * 
	 * @param args
	 */
	public void listenedEvent(Object args);
}
