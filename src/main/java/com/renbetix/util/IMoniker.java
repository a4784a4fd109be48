package com.renbetix.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class which implements the Moniker Interface should store its data in
 * the Moniker Storage.
 * 
 * Note : This Moniker Storage or the location where the data is accessible
 * might be redirected to different location by the user. This will helps user
 * to redirect the data to another media like temporary or permanent storage
 * providing to space dimension.
 * 
 * 
 */
public interface IMoniker {
	
	/**
	 * Moniker address is the location where the data is stored. This name
	 * hopefully would be unique to the class which implements the class.
	 * 
	 * 
	 * @return return the moniker address. 
	 */
	public String getMoniker();
	
	/**
	 * this method will set the moniker address. The address might be reset
	 * because of the new environment 
	 * 
	 * 
	 * @param moniker
	 */
	public void setMoniker(String moniker);
	
	/**
	 * this method will return the inputStream. You can set the Moniker address
	 * and then get the input stream for that repository. 
	 * 
	 * @return
	 */
	public InputStream getMonikerInputStream();
	
	/**
	 * this method will return the output stream. This stream will connect to 
	 * the pre defined repository
	 *  
	 * @return
	 */
	public OutputStream getMonikerOutputStream();
	
}
