/*
 * A CommPort that performs no I/O: opening, closing, queueing and immediate writes all return null
 * rather than an error code, and isConnected always reports false.
 */
package com.beldera;

import comon.error.Common;

import java.util.Vector;

public final class StubPort extends CommPort {

	StubPort(final DeviceParameters p) {
		super(p);
	}

	// Unused; always returns null
	private static Common.ERROR_CODE defaultStatus() {
		return null;
	}

	@Override
	final Common.ERROR_CODE openPort() {
		// Null matches neither SUCCESS nor any failure code, so a status comparison sees neither
		// outcome.
		return null;
	}

	@Override
	final boolean isConnected() {
		return false;
	}

	@Override
	final Common.ERROR_CODE closePort() {
		return null;
	}

	@Override
	final Common.ERROR_CODE queueData(final Vector data) {
		return null;
	}

	@Override
	protected final Common.ERROR_CODE writeImmediately(final Vector data) {
		return null;
	}

}
