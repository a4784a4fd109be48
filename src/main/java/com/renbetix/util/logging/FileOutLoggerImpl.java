/*
 * Logging provider that writes each message as one formatted line to the file named by the
 * constructor argument. providerInit creates missing parent directories and opens the file,
 * providerMessage writes and flushes one line per message, and providerUninit flushes and closes
 * the file. Messages that arrive while no writer is open are dropped.
 */
package com.renbetix.util.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class FileOutLoggerImpl implements LogProcessingServiceProvider {
	protected static SimpleDateFormat formatDate = new SimpleDateFormat("hh:mm:ss:S:MM-dd-yyyy");
	protected File outputFile = null;
	protected PrintWriter out = null;
	
	public FileOutLoggerImpl(final String arguments) {
		super();
		System.out.println("FileOutLoggerImpl::FileOutLoggerImpl:" + arguments);
		outputFile = new File(arguments);
	}

	@Override
	public void providerMessage(LogMessage message) {
		String source = "NOSRC";
		if(message.getSource() != null) {
			source = message.getSource();
		}
		final String formattedMessageText = formatDate.format(message.getDate()) + ":" + message.getLevel() + ":" + source + "[" + message.getThreadName() + "]>" + message.getMessage();
		if(out != null) {
			out.println(formattedMessageText);
			out.flush();
		}
	}

	@Override
	public void providerInit() {
		System.out.println("FileOutLoggerImpl::FileOutLoggerImpl:providerInit");
		try {
			// create parent path if not found
			final int separatorIndex = outputFile.getPath().lastIndexOf(File.separator);
			if(separatorIndex >= 0) {
				final String path = outputFile.getPath().substring(0, separatorIndex);
				try {
					final File dir = new File(path);
					if(!dir.exists() ) {
						dir.mkdirs();
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// open output file
			out = new PrintWriter(new FileWriter(outputFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void providerUninit() {
		System.out.println("FileOutLoggerImpl::FileOutLoggerImpl:providerUninit");
		if(out != null) {
			out.flush();
			out.close();
		}
	}
}
