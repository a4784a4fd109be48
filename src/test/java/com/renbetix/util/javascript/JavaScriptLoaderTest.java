/*
 * Checks that scripts loaded from a string or from a UTF-8 file expose their functions and convert
 * their results, and that an undefined function gives null.
 */
package com.renbetix.util.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaScriptLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptsFromStringsAndFilesRunTheirFunctions() throws Exception {
		JavaScriptInstance fromString = JavaScriptLoader.loadScriptString(
				"function add(a, b) { return a + b; } function list() { return new java.util.ArrayList(); } 'loaded'");
		// The load result is the value of the script's last expression, here 'loaded'.
		assertEquals("loaded", fromString.getLoadResult());
		// executeFunctionAsString turns the sum 5 into text, while executeFunction keeps Java
		// objects, so the ArrayList keeps its class.
		assertEquals("5", fromString.executeFunctionAsString("add", new Object[] { 2, 3 }));
		assertEquals(ArrayList.class, fromString.executeFunction("list", new Object[0]).getClass());
		assertNull(fromString.executeFunction("undefinedHook", new Object[0]));
		assertNull(fromString.executeFunctionAsString("undefinedHook", new Object[0]));

		File file = tmp.newFile("greet.js");
		Files.write(file.toPath(), "function greet(n) { return 'héllo ' + n; }".getBytes("UTF-8"));
		JavaScriptInstance fromFile = JavaScriptLoader.loadScriptFile(file.getPath());
		assertEquals("héllo ann", fromFile.executeFunctionAsString("greet", new Object[] { "ann" }));

		// A file that does not exist gives null, not an exception.
		assertNull(JavaScriptLoader.loadScriptFile(new File(tmp.getRoot(), "missing.js").getPath()));
	}
}
