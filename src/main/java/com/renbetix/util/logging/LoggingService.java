/*
 * Logging entry point, either the shared LogProcessingService or its per-class wrapper.
 */
package com.renbetix.util.logging;

public interface LoggingService {
	public void log(String message);
	public void log(LogProcessingService.MsgLevel level, String message);
	public void stop();
}
