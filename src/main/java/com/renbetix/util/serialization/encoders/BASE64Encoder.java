/*
 * Encodes bytes as padded standard Base64 text with no line breaks.
 */
package com.renbetix.util.serialization.encoders;

import java.util.Base64;

public class BASE64Encoder
{
	public String encode(byte[] encodeBytes)
	{
		return Base64.getEncoder().encodeToString(encodeBytes);
	}
}
