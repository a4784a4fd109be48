/*
 * Checks FileUtil's copy helpers, which report failure as false, its stream readers, which give
 * null for null or unresolvable input, and its long UTF string writer and reader.
 */
package com.renbetix.util.system.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesFilesAndStreams() throws Exception {
		File src = tmp.newFile("src.txt");
		Files.write(src.toPath(), "contents".getBytes());
		File dst = new File(tmp.getRoot(), "dst.txt");
		// copyFile takes the destination first and the source second.
		assertTrue(FileUtil.copyFile(dst.getPath(), src.getPath()));
		assertEquals("contents", new String(Files.readAllBytes(dst.toPath())));
		assertFalse("an existing destination is not overwritten", FileUtil.copyFile(dst.getPath(), src.getPath()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(FileUtil.copyFileToStream(out, src.getPath()));
		// Both overloads append to the given stream, so the output holds both pieces in order.
		assertTrue(FileUtil.copyFileToStream(out, new ByteArrayInputStream("+more".getBytes())));
		assertEquals("contents+more", out.toString());
		assertFalse(FileUtil.copyFileToStream(out, new File(tmp.getRoot(), "missing").getPath()));
	}

	@Test
	public void readsStringsAndBytes() {
		assertEquals("text", FileUtil.initStringFromInputStream(new ByteArrayInputStream("text".getBytes())));
		assertArrayEquals(new byte[] { 1, 2 }, FileUtil.initBytesFromInputStream(new ByteArrayInputStream(new byte[] { 1, 2 })));
		assertNull(FileUtil.initStringFromInputStream(null));
		// A moniker with an unknown scheme gives null.
		assertNull(FileUtil.initStringFromMoniker("nosuch://x"));
	}

	@Test
	public void longUTFStringRoundTrip() throws Exception {
		// Each 8-character unit takes 10 bytes in modified UTF-8 because ü and ï need two each, so
		// 10000 copies make 100000 bytes, beyond the 65535-byte limit of
		// DataOutputStream.writeUTF.
		String text = "ünïcode ".repeat(10000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileUtil.writeLongUTFString(new DataOutputStream(bytes), text);
		assertEquals(text, FileUtil.readLongUTFString(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}
}
