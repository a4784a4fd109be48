/*
 * Tests ZipMonikerImpl. ZipDirectory and main pack a directory's top-level files into an
 * archive.zip inside it. A path!entry moniker reads one entry or, once disposed, writes it back
 * while the archive keeps its other entries. A truncated archive yields no output stream and is
 * left byte for byte as it was.
 */
package com.renbetix.util.system.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipMonikerImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads an entry straight from the zip as a string, or null if it is absent; the copy-on-write
	 * test reuses it.
	 */
	static String entry(File archive, String name) throws Exception {
		try (ZipFile zf = new ZipFile(archive)) {
			ZipEntry ze = zf.getEntry(name);
			return ze == null ? null : new String(zf.getInputStream(ze).readAllBytes());
		}
	}

	@Test
	public void mainZipsEachFileOfTheDirectory() throws Exception {
		File dir = tmp.newFolder("dir");
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(dir, "b.txt").toPath(), "beta".getBytes());
		Files.write(new File(tmp.newFolder("dir", "sub"), "c.txt").toPath(), "gamma".getBytes());
		// Only a.txt and b.txt are expected: the file in sub is left out, and archive.zip does not
		// list itself.
		ZipMonikerImpl.main(new String[] { dir.getPath() });

		File archive = new File(dir, "archive.zip");
		try (ZipFile zf = new ZipFile(archive)) {
			List<String> names = Collections.list(zf.entries()).stream().map(ZipEntry::getName).sorted().toList();
			assertEquals(List.of("a.txt", "b.txt"), names);
		}
		assertEquals("beta", entry(archive, "b.txt"));
	}

	@Test
	public void writingAnEntryKeepsTheOthers() throws Exception {
		File dir = tmp.newFolder("dir");
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(dir, "b.txt").toPath(), "beta".getBytes());
		ZipMonikerImpl.ZipDirectory(dir.getPath());
		File archive = new File(dir, "archive.zip");

		ZipMonikerImpl writer = new ZipMonikerImpl(archive.getPath() + "!a.txt");
		OutputStream out = writer.getMonikerOutputStream();
		out.write("rewritten".getBytes());
		// The archive is checked only after dispose.
		writer.dispose();

		assertEquals("rewritten", entry(archive, "a.txt"));
		assertEquals("beta", entry(archive, "b.txt"));
		ZipMonikerImpl reader = new ZipMonikerImpl(archive.getPath() + "!a.txt");
		assertEquals("rewritten", FileUtil.initStringFromInputStream(reader.getMonikerInputStream()));
		// An entry the archive lacks gives a null input stream.
		assertNull(new ZipMonikerImpl(archive.getPath() + "!none.txt").getMonikerInputStream());

		// Writing to a missing archive creates it.
		ZipMonikerImpl fresh = new ZipMonikerImpl(new File(dir, "new.zip").getPath() + "!c.txt");
		fresh.getMonikerOutputStream().write("gamma".getBytes());
		fresh.dispose();
		assertEquals("gamma", entry(new File(dir, "new.zip"), "c.txt"));
	}

	@Test
	public void anArchiveCutShortGivesNoStreamAndStaysAsItWas() throws Exception {
		File archive = tmp.newFile("cut.zip");
		// Seeded random bytes barely compress, so the archive exceeds 10000 bytes, and cutting it
		// to 5000 removes its end, including the central directory.
		byte[] data = new byte[10000];
		new Random(1).nextBytes(data);
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(archive))) {
			zo.putNextEntry(new ZipEntry("a.txt"));
			zo.write("alpha".getBytes());
			zo.putNextEntry(new ZipEntry("b.bin"));
			zo.write(data);
		}
		byte[] cut = Arrays.copyOf(Files.readAllBytes(archive.toPath()), 5000);
		Files.write(archive.toPath(), cut);

		ZipMonikerImpl writer = new ZipMonikerImpl(archive.getPath() + "!c.txt");
		assertNull(writer.getMonikerOutputStream());
		writer.dispose();
		// A failed write leaves the file's bytes untouched.
		assertArrayEquals(cut, Files.readAllBytes(archive.toPath()));
	}
}
