/*
 * STAND-IN. The terminal emulator library that owns com.jagacy.Key is commercial and served by no
 * registry, so this plain stand-in holds only what this project calls: find(String), which answers
 * the emulator key of that name, or null for a name the key set does not have. It drives no
 * terminal.
 */
package com.jagacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Key {
	private static final Map<String, Key> KEYS = new HashMap<String, Key>();

	static {
		for (String name : new String[] { "ENTER", "CLEAR", "PA1", "PA2", "PA3", "ATTN", "SYSREQ", "RESET", "TAB",
				"BACKTAB", "HOME", "ERASE_EOF", "ERASE_INPUT", "NEWLINE", "UP", "DOWN", "LEFT", "RIGHT" }) {
			KEYS.put(name, new Key());
		}
		for (int pf = 1; pf <= 24; pf++) {
			KEYS.put("PF" + pf, new Key());
		}
	}

	private Key() {
	}

	/**
	 * The key of that name, case ignored; null for an unknown or null name.
	 */
	public static Key find(String name) {
		return name == null ? null : KEYS.get(name.trim().toUpperCase(Locale.ROOT));
	}
}
