package com.brilavio.http;

import java.util.Map;

/**
 * Basic class for HTTP request and response
 */
public interface HttpMessage {
	/**
	 * Shared header and body access for requests and responses.
	 */
	public String getHeader(final String name);
	public Map<String, String> getHeaders();
	public void setHeader(final String name, final String value);
	public void setBody(final byte[] body);
	public byte[] getBody();
}
