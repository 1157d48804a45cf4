/*
 * Checked exception, with an optional message, for a malformed HTTP request.
 */
package com.brilavio.http;

/**
 * Malformed HTTP request
 */
public final class HttpRequestException extends Exception {

	public HttpRequestException() {
		super();
	}

	public HttpRequestException(String detailMessage) {
		super(detailMessage);
	}
}
