/*
 * Turns Java-serialized objects and maps into Base64 text and back, and encodes strings as UTF-8
 * Base64. Encoding serializes with ObjectOutputStream and then Base64-encodes the bytes, and
 * decoding reverses those steps. The decode methods also accept a compound form split on "!":
 * getDecodedMap keeps the first segment and getDecodedPhrase the second. The decode methods catch
 * and print failures and return null.
 */
package com.renbetix.util.serialization;

import com.renbetix.util.serialization.encoders.BASE64Decoder;
import com.renbetix.util.serialization.encoders.BASE64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SerializeUtil
{

	public static String getEncodedMap(Map map)
	{
		byte[] encodeBytes = hashMapSerialization(map);
		BASE64Encoder encoder = new BASE64Encoder(); 
		return encoder.encode(encodeBytes);
	}

	public static String getEncodedObject(Serializable t)
	{
		byte[] encodeBytes = hashSerialization(t);
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encode(encodeBytes);
	}
	
	/**
	 * getEncodedString
	 * 
	 * This is used to encode a string using Base64 with a UTF-8 protocol.
	 * 
	 * @param text the text to be encoded
	 * 
	 * @return the encoded string.
	 */
	public static String getEncodedString(String text)
	{
		// Null text returns null, and UTF-8 support is guaranteed by the platform.
		String encoded = null;
		BASE64Encoder encoder = new BASE64Encoder();
		
		try {
		if (text != null)
		{
			encoded = encoder.encode(text.getBytes("UTF-8"));
		}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	protected static byte[] hashMapSerialization(Map map)
	{
		byte[] retVal = null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(map);
			// Closing flushes ObjectOutputStream's buffered data into out, so the bytes must be
			// taken after this call or the stream could be truncated.
			objOut.close();
			retVal = out.toByteArray();
		} catch ( IOException e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	protected static byte[] hashSerialization(Object object)
	{
		byte[] retVal = null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(object);
			objOut.close();
			retVal = out.toByteArray();
		} catch ( IOException e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	public static Map<String, ?> getDecodedMap(String encodedMap)
	{
		Map<String, ?> map = null;
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] decodeBytes = null;
		try
		{
			// For "AAA!BBB" only "AAA" is decoded. "AAA!" splits to a single segment because
			// trailing empty strings are dropped, so the "!" stays, Base64 decoding rejects it,
			// and the result is null. A null argument throws inside the try and also gives null.
			if (encodedMap.contains("!"))
			{
				
				String[] complex = encodedMap.split("!");
				if (complex.length > 1)
				{
					encodedMap = complex[0];
				}
			}
			decodeBytes = decoder.decodeBuffer(encodedMap);
			if (decodeBytes != null) map = hashMapDeserialization(decodeBytes);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}
	
	public static <T> T getDecodedObject(String encodedObject)
	{
		T obj = null;
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] decodeBytes = null;
		try
		{
			decodeBytes = decoder.decodeBuffer(encodedObject);
			// The cast is unchecked and erased, so a wrong target type surfaces as
			// ClassCastException at the caller's assignment, not here.
			if (decodeBytes != null) obj = (T)hashDeserialization(decodeBytes);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}
	
	public static String getDecodedPhrase(String encodedPhrase)
	{
		String strRet = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try
		{
			// Only the second "!"-separated segment is used, minus its first four characters: for
			// "a!wxyzPAYLOAD" only "PAYLOAD" is decoded. Input without "!", or a second segment
			// shorter than four characters, yields null.
			if (encodedPhrase.contains("!"))
			{
				
				String[] complex = encodedPhrase.split("!");
				if (complex.length > 1)
				{
					try
					{
						strRet = new String(decoder.decodeBuffer(complex[1].substring(4)), "UTF-8");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return strRet;
	}

	protected static Map hashMapDeserialization(byte[] bytes)
	{
		Map actual = null;
		try
		{
			ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// A stream holding something other than a Map fails this cast, and the method returns
			// null.
			actual = (Map) objIn.readObject();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return actual;
	}
	
	protected static Object hashDeserialization(byte[] bytes)
	{
		Object actual = null;
		try
		{
			ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
			actual = objIn.readObject();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return actual;
	}
	
}
