/*
 * Builds a BLOBMonikerImpl, whose constructor prints the blob it wrote and read back to
 * System.out, and checks the captured output for the expected five-level XML.
 */
package com.renbetix.util.system.io;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BLOBMonikerImplTest {

	@Test
	public void constructorWritesAndReadsBackTheBlob() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			new BLOBMonikerImpl("blob://test");
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString(), captured.toString()
				.contains("BLOB:<root><level /><level /><level /><level /><level /></root>"));
	}
}
