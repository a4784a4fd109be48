package com.renbetix.util.net.web;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The internal storage bucket of the HTTP Session Object, with the added ability
 * to track time the last accessed for test live session tests and session disposal.
 * Note, Bucket's time as calendar at construction.
 */
public class HTTPSessionBucket extends HashMap {

	// Constructor
	/**
	 * Default Constructor, takes current time as latest access
	 */
	public HTTPSessionBucket() {
		// Base Construction
		super();
		// *** Seed ***
		touch();
	}

	/**
	 * Sets the last access time to the current time
	 */
	public void touch() {
		m_millsAccess = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * @return long - get last access time in milliseconds
	 */
	public long getLastAccessTime() {
		return m_millsAccess;
	}

	/* HashMap Override */
	/**
	 * Derived Get - provide in order to touch the access time
	 */
	@Override
	public Object get(Object key) {
		// Action touch
		touch();
		// Emulate
		return super.get(key);
	}
	
	@Override
	public Object put(Object key, Object value) {
		// Action touch
		touch();
		// Emulate
		return super.put(key, value);
	}

	
	/**
	 * *** Member Data ***
	 */
	protected long m_millsAccess = 0;
	
}
