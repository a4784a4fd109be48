/*
 * Writes each log message to standard output as one line: formatted time, level, source (NOSRC
 * when null), thread name in brackets, then '>' and the text, for example
 * ...:INFO:Parser[main]>loaded. No setup or teardown is needed.
 */
package com.renbetix.util.logging;

import java.text.SimpleDateFormat;

public class SystemOutLoggerImpl implements LogProcessingServiceProvider {
	protected static SimpleDateFormat formatDate = new SimpleDateFormat("hh:mm:ss:S:MM-dd-yyyy");

	@Override
	public void providerMessage(LogMessage message) {
		String source = "NOSRC";
		if(message.getSource() != null) {
			source = message.getSource();
		}
		final String formattedMessageText = formatDate.format(message.getDate()) + ":" + message.getLevel() + ":" + source + "[" + message.getThreadName() + "]>" + message.getMessage();
		System.out.println(formattedMessageText);
	}

	@Override
	public void providerInit() {
		// not required
	}
	
	@Override
	public void providerUninit() {
		// not required		
	}

}
