/*
 * Adds request-line fields (URI, method and version) to the message's header and body accessors.
 */
package com.brilavio.http;

/**
 * HTTP request
 */
public interface HttpRequest extends HttpMessage {

	void setUri(final String uri);

	String getUri();

	void setMethod(final String method);

	String getMethod();

	void setVersion(final String version);

	String getVersion();

}
