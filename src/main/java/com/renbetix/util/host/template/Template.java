/*
 * Read-only view of a host template: its name, host, DNS name, debug flag, and the logon, logout
 * and process-step items built from configuration.
 */
package com.renbetix.util.host.template;

import com.renbetix.util.host.process.ProcessItem;

public interface Template {

	public abstract String getName();

	public abstract String getHost();
	
	public abstract String getDNS();

	public abstract boolean isDebug();

	public abstract ProcessItem[] getProcessItems();
	
	public abstract ProcessItem getLogonItem();
	
	public abstract ProcessItem getLogoutItem();

}
