/*
 * Checked throwable, extending Throwable directly, that carries an optional message or cause for
 * HTTP client failures.
 */
package com.brilavio.http;

/**
 * Unexpected exceptions in HTTP client
 */
public final class HttpException extends Throwable {

	public HttpException() {
		super();
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
