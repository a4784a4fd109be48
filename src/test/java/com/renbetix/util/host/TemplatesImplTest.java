/*
 * Loads a template document from a temporary file and checks how TemplatesImpl builds templates
 * from it: the ordered process steps, the before and after key lists, and the inline scripts.
 */
package com.renbetix.util.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jagacy.Key;
import com.renbetix.util.host.process.ProcessItem;
import com.renbetix.util.host.template.Template;
import com.renbetix.util.host.template.impl.TemplatesImpl;
import com.renbetix.util.xml.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplatesImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Process steps are written out of order (2, then 1), and keys carry their own step numbers,
	 * so the test can check that both are sorted by step.
	 */
	private static final String XML = "<Templates name='hosts'>"
			+ "<Template name='main' host='mainframe'>"
			+ "<Logon step='0'><Location text='LOGON' row='1' column='2'/></Logon>"
			+ "<Process step='2'><Location text='MENU' row='5' column='7' wait='3'>"
			+ "<Key context='after' value='PF3' step='2'/>"
			+ "<Key context='before' value='Clear' step='1'/>"
			+ "<Key value='Enter' step='1'/>"
			+ "<Script name='acct'>function execute(v) { return 'acct-' + v + '-' + processArguments.get('user'); }</Script>"
			+ "</Location></Process>"
			+ "<Process step='1'><Location text='FIRST'/></Process>"
			+ "</Template></Templates>";

	private TemplatesImpl load() throws Exception {
		File file = tmp.newFile("templates.xml");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = new FileInputStream(file)) {
			return new TemplatesImpl(XMLHelper.load(in).getDocumentElement());
		}
	}

	@Test
	public void templatesBuildStepsKeysAndRunScripts() throws Exception {
		TemplatesImpl templates = load();
		assertEquals("hosts", templates.getName());
		Template main = templates.getTemplate("main");
		assertEquals("mainframe", main.getDNS());
		assertEquals("LOGON", main.getLogonItem().getText());
		assertNull(main.getLogoutItem());

		// Items are ordered by step, so FIRST (step 1) comes before MENU (step 2) even though MENU
		// is written first.
		ProcessItem[] items = main.getProcessItems();
		assertEquals("FIRST", items[0].getText());
		ProcessItem menu = items[1];
		assertEquals(5, menu.getRow());
		// wait='3' is expected to turn into a timeout of 3000.
		assertEquals(3000, menu.getTimeout());
		// A key with context before goes to the before list. A key with no context joins the after
		// keys, which are sorted by step: Enter (step 1), then PF3 (step 2). The value 'Clear'
		// gives the same key as Key.find("CLEAR").
		assertArrayEquals(new Key[] { Key.find("CLEAR") }, menu.getBeforeKeys());
		assertArrayEquals(new Key[] { Key.find("ENTER"), Key.find("PF3") }, menu.getAfterKeys());

		// %acct% names the acct script, which gets the acct value 42 as its argument and reads
		// user from processArguments. An unknown name gives an empty string.
		assertEquals("acct-42-ann", menu.executeScript("%acct%",
				java.util.Map.of("acct", "42", "user", "ann")));
		assertEquals("", menu.executeScript("missing", Collections.<String, String>emptyMap()));
	}
}
