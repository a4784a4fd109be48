/*
 * Round-trips values through SerializeUtil's map, object and string encoders and through
 * SecurityDigest's encrypt and decrypt, where decryption acts only on text that starts with
 * SecurityDigest.MARKER.
 */
package com.renbetix.util.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renbetix.util.security.SecurityDigest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SerializeUtilTest {

	@Test
	public void mapsObjectsAndStringsRoundTrip() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("n", 7);
		String encoded = SerializeUtil.getEncodedMap(map);
		assertEquals(map, SerializeUtil.getDecodedMap(encoded));
		// Text from a ! onward after the encoded map is ignored by the decoder.
		assertEquals(map, SerializeUtil.getDecodedMap(encoded + "!ignored"));

		Date date = new Date(1234567L);
		assertEquals(date, SerializeUtil.getDecodedObject(SerializeUtil.getEncodedObject(date)));

		assertEquals("aGVsbG8=", SerializeUtil.getEncodedString("hello"));
		// The phrase is decoded from what follows the prefix; a string without the marker gives
		// null.
		assertEquals("hello", SerializeUtil.getDecodedPhrase("user!xxxx" + SerializeUtil.getEncodedString("hello")));
		assertNull(SerializeUtil.getDecodedPhrase("nomarker"));
	}

	@Test
	public void digestEncryptsAndDecryptsBehindTheMarker() throws Exception {
		String plain = SecurityDigest.decrypt(SecurityDigest.MARKER + SecurityDigest.encrypt("secret"));
		assertEquals("secret", plain);
		// The same charset must be given to both calls to get the text back.
		String hinted = SecurityDigest.decrypt(SecurityDigest.MARKER + SecurityDigest.encrypt("grüße", "UTF-16"), "UTF-16");
		assertEquals("grüße", hinted);
		assertEquals("as-is", SecurityDigest.decrypt("as-is"));
		// A payload behind the marker that cannot be decoded gives null, not an exception.
		assertNull(SecurityDigest.decrypt(SecurityDigest.MARKER + "%%%"));
	}
}
