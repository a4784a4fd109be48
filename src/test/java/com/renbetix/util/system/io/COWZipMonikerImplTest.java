/*
 * Tests the copy-on-write zip moniker. An archive entry is read from the zip until it is written;
 * the write then goes to the copy path that the archive's index.xml names, the index's convobj
 * class is told of the redirect, and later reads use the copy. It also round-trips an ArchiveIndex
 * through XML.
 */
package com.renbetix.util.system.io;

import static org.junit.Assert.assertEquals;

import com.renbetix.util.xml.XMLHelper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class COWZipMonikerImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The convobj class of the index: records the names it resolves.
	 */
	public static class Resolver implements ICOWResolve {
		/**
		 * Static because the resolver is created by name from the index, so the test cannot reach
		 * the instance.
		 */
		static String resolved;

		@Override
		public int resolveNaming(ICOWResolveEntry entry) {
			return 0;
		}

		@Override
		public int resolveSimpleNaming(String strNewFile, String strOldFile) {
			resolved = strNewFile + " -> " + strOldFile;
			return 0;
		}
	}

	@Test
	public void outputCopiesTheEntryAndLaterReadsUseTheCopy() throws Exception {
		File dir = tmp.newFolder("dir");
		File copy = new File(tmp.getRoot(), "copies/doc.txt");
		Files.write(new File(dir, "doc.txt").toPath(), "original".getBytes());
		// index.xml is packed into the archive along with doc.txt and names the copy location and
		// this Resolver class for that entry.
		Files.write(new File(dir, "index.xml").toPath(), ("<index><entry name='doc.txt' src='" + copy.getPath()
				+ "' convobj='" + Resolver.class.getName() + "' /></index>").getBytes());
		ZipMonikerImpl.ZipDirectory(dir.getPath());
		String archive = new File(dir, "archive.zip").getPath();

		COWZipMonikerImpl cow = new COWZipMonikerImpl(archive + "!doc.txt");
		assertEquals("original", FileUtil.initStringFromInputStream(cow.getMonikerInputStream()));
		try (OutputStream out = cow.getMonikerOutputStream()) {
			out.write("changed".getBytes());
		}
		assertEquals("cowarchive://" + archive + "!doc.txt -> " + copy.getPath(), Resolver.resolved);
		assertEquals("changed", FileUtil.initStringFromInputStream(cow.getMonikerInputStream()));
		// The zip entry itself stays unchanged.
		assertEquals("original", ZipMonikerImplTest.entry(new File(archive), "doc.txt"));
	}

	@Test
	public void indexSerializesItsEntries() throws Exception {
		ArchiveIndex index = new ArchiveIndex(XMLHelper.load(ArchiveIndex.serialize(new HashMap())));
		// Names with XML special characters, and below a non-ASCII name with null fields, must
		// survive serialization.
		index.add(new ArchiveIndexEntry("a<&'b.trn", "/home/user1/file1.trn", "x.Conv", "elsewhere"));
		index.add(new ArchiveIndexEntry("café.txt", "/home/user1/café.trn", null, null));
		ArchiveIndex back = new ArchiveIndex(XMLHelper.load(index.serialize()));
		ArchiveIndexEntry entry = (ArchiveIndexEntry) back.getEntries().get("a<&'b.trn");
		assertEquals("/home/user1/file1.trn", entry.getSourceLocation());
		assertEquals("x.Conv", entry.getConversionClassName());
		assertEquals("elsewhere", entry.getRedirection());
		assertEquals("/home/user1/café.trn", ((ArchiveIndexEntry) back.getEntries().get("café.txt")).getSourceLocation());
		assertEquals(2, back.getEntries().size());
		back.setEntires(back.getEntries());
		assertEquals(2, back.getEntries().size());
	}
}
