/*
 * Checked exception from UrlConnectionExecutor.execute that wraps a transport failure's cause.
 */
package com.brilavio.http;

/**
 * IOException in HTTP client
 */
public final class HttpIOException extends Exception {

	public HttpIOException() {
		super();
	}

	public HttpIOException(Throwable cause) {
		super(cause);
	}
}
