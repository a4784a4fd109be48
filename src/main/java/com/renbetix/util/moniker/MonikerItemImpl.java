/*
 * Implements IMoniker and IDispose with no state. getMoniker returns null, setMoniker and dispose
 * do nothing, and both stream getters print a trace line to standard output before returning null.
 */
package com.renbetix.util.moniker;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;

import java.io.InputStream;
import java.io.OutputStream;

public class MonikerItemImpl implements IMoniker, IDispose {

	@Override
	public String getMoniker() {
		return null;
	}

	@Override
	public void setMoniker(String strNewVal) {
	}

	@Override
	public InputStream getMonikerInputStream() {
		System.out.println("MonikerItemImpl::getMonikerInputStream...");
		return null;
	}

	@Override
	public OutputStream getMonikerOutputStream() {
		System.out.println("MonikerItemImpl::getMonikerOutputStream...");
		return null;
	}

	@Override
	public void dispose() {
	}
}
