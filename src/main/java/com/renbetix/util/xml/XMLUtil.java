package com.renbetix.util.xml;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Text encoding helpers for the HTTP providers.
 */
public class XMLUtil {

	/**
	 * Appends the first cBytes bytes, decoded as UTF-8 and escaped for display inside a TEXTAREA.
	 */
	public static void encodeUTF8String(byte[] bytes, int cBytes, StringBuffer sbOut) {
		String text = new String(bytes, 0, cBytes, StandardCharsets.UTF_8);
		sbOut.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	/**
	 * Decodes the %xx escapes of a URL as UTF-8; a '+' stays as it is.
	 */
	public static String unescapeUTF8URL(String strURL) {
		return URLDecoder.decode(strURL.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
