/*
 * Decodes standard Base64 text to bytes with java.util.Base64's basic decoder.
 */
package com.renbetix.util.serialization.encoders;

import java.util.Base64;

public class BASE64Decoder
{
	public byte[] decodeBuffer(String source)
	{
		return Base64.getDecoder().decode(source);
	}
}
