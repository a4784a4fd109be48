/*
 * Output sink for LogProcessingService: the logging thread calls providerInit, then
 * providerMessage for each message, then providerUninit.
 */
package com.renbetix.util.logging;

public interface LogProcessingServiceProvider {

	public void providerInit();
	
	public void providerMessage(LogMessage message);
	
	public void providerUninit();
	
}
