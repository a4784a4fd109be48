/*
 * Read-only view of one log entry, read by providers on the logging thread.
 */
package com.renbetix.util.logging;

import java.util.Date;

public interface LogMessage {

	public String getSource();
	
	public String getLevel();
	
	public Date getDate();
	
	public String getThreadName();
	
	public String getMessage();
	
	public String getFullMessage();

}
