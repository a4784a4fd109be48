/*
 * Declares the calls NetworkListener implements to start and stop its listening server and to look
 * up or message a registered device by name.
 */
package com.renbetix.util.net;

public interface INetworkListener {
	public void startStaticServer(int nPort);
	public void endStaticServer();
	//
	//  WEB services functions
	//
	public String getJobDeviceObjectWS(String strJobDevice);
	public String getWorkstationInfoWS(String strObjectId, String strJobName);
	public int SendJobDeviceMessageWS(String strJobDevice, String strMessage);
}
