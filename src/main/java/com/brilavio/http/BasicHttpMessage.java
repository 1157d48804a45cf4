/*
 * Holds the headers and raw body shared by requests and responses. Headers live in one map keyed
 * by the exact name string, so lookups are case-sensitive. toString prints each header on its own
 * line, then the body through HexConverter.
 */
package com.brilavio.http;

import com.brilavio.util.HexConverter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of message
 */
public class BasicHttpMessage implements HttpMessage {

	private Map<String, String> headers = new HashMap<String, String>();
	private byte[] body;

	@Override
	public final String getHeader(final String name) {
		return headers.get(name);
	}

	@Override
	public final Map<String, String> getHeaders() {
		// A read-only view of the live map: later setHeader calls show through it, and writes
		// through it throw.
		return Collections.unmodifiableMap(headers);
	}

	@Override
	public final void setHeader(final String name, final String value) {
		headers.put(name, value);
	}

	@Override
	public final void setBody(final byte[] body) {
		this.body = body;
	}

	@Override
	public final byte[] getBody() {
		return body;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("BasicHttpMessage {\n");
		for (String name: headers.keySet()) {
			builder.append('\t').append(name).append(": ").append(headers.get(name)).append('\n');
		}
		if (body!=null) {
			builder.append('\n').append('\t').append(HexConverter.toHex(body)).append('\n');
		}
		builder.append('}');
		return builder.toString();
	}
}
