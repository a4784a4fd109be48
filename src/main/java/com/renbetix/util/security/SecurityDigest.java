/*
 * Converts strings to and from Base64, treating a value as encoded only when it starts with
 * MARKER. The decrypt methods strip MARKER and decode the rest. The encrypt methods return bare
 * Base64 of the string's bytes and do not add MARKER, so a caller must prepend it before decrypt
 * will decode the result.
 */
package com.renbetix.util.security;

import com.renbetix.util.serialization.encoders.BASE64Decoder;
import com.renbetix.util.serialization.encoders.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

public class SecurityDigest {
	public static String MARKER = "<encrypted>";
	private static Random random = new Random(new Date().getTime());

	/**
	 * Throws NullPointerException on null input, and the prefix check is case-sensitive.
	 */
	public static boolean isEncrypted(String encryptKey) {
		return encryptKey.startsWith(MARKER);
	}

	/**
	 * Input without MARKER, or MARKER alone, comes back unchanged. Decoded bytes become text in
	 * the platform default charset, and a decode failure yields null.
	 */
	public static String decrypt(String encryptKey) {
		String marker = MARKER;
		String decrypted = encryptKey;

		if (encryptKey.startsWith(marker)) 
		{
			encryptKey = encryptKey.substring(marker.length());

			if (encryptKey.length() > 0) {
				try {
					BASE64Decoder decoder = new BASE64Decoder();
					decrypted = new String(decoder.decodeBuffer(encryptKey));
				} catch (Exception e) {
					decrypted = null;
				}
			}
		}
		return decrypted;
	}
	
	/**
	 * hint names the charset for the decoded bytes. An unknown charset name is caught like a bad
	 * payload and yields null.
	 */
	public static String decrypt(String encryptKey, String hint) {
		String marker = MARKER;
		String decrypted = encryptKey;

		if (encryptKey.startsWith(marker)) 
		{
			encryptKey = encryptKey.substring(marker.length());

			if (encryptKey.length() > 0) {
				try {
					BASE64Decoder decoder = new BASE64Decoder();
					decrypted = new String(decoder.decodeBuffer(encryptKey), hint);
				} catch (Exception e) {
					decrypted = null;
				}
			}
		}
		return decrypted;
	}

	public static String encrypt(String userId) {
		BASE64Encoder encoder = new BASE64Encoder();
		byte[] salt = new byte[8];

		random.nextBytes(salt);

		return encoder.encode(userId.getBytes());
	}
	
	/**
	 * hint names the charset for getBytes, and an unknown name throws UnsupportedEncodingException
	 * to the caller.
	 */
	public static String encrypt(String userId, String hint) throws UnsupportedEncodingException {
		BASE64Encoder encoder = new BASE64Encoder();
		byte[] salt = new byte[8];

		random.nextBytes(salt);

		return encoder.encode(userId.getBytes(hint));
	}
}
