/*
 * Unchecked exception that Tlv parsing throws for malformed or truncated data.
 */
package com.brilavio.tlv;

public final class TlvException extends RuntimeException {
	public TlvException() {
		super();
	}

	public TlvException(final String message) {
		super(message);
	}
}
