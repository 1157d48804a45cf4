package com.brilavio.http;

/**
 * HTTP versions, other than 1.1, are not supported
 */
public final class UnsupportedVersionException extends RuntimeException {

	/**
	 * Unchecked, so callers of execute are not forced to handle it.
	 */
	public UnsupportedVersionException() {
		super();
	}

	public UnsupportedVersionException(final String message) {
		super(message);
	}
}
