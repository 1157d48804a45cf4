package com.brilavio.http;

/**
 * Interface for sending HTTP requests
 *
 */
public interface HttpExecutor {
	/**
	 * I/O failures come back as HttpIOException. A request that is not HTTP/1.1 throws the
	 * unchecked UnsupportedVersionException.
	 */
	HttpResponse execute(final HttpRequest request) throws HttpIOException;
}
