/*
 * Request message that adds the request line's method, URI and version to the shared headers and
 * body.
 */
package com.brilavio.http;

/**
 * Basic implementation of request
 */
public final class BasicHttpRequest extends BasicHttpMessage implements HttpRequest {

	private String uri;
	private String method;
	private String version;

	@Override
	public final void setUri(final String uri) {
		this.uri = uri;
	}

	@Override
	public final String getUri() {
		return this.uri;
	}

	@Override
	public final void setMethod(final String method) {
		this.method = method;
	}

	@Override
	public final String getMethod() {
		return this.method;
	}

	@Override
	public final void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public final String getVersion() {
		return this.version;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("BasicHttpRequest {\n");
		// Prints the request line, e.g. "GET /index.html HTTP/1.1"; an unset field appears as
		// "null".
		builder.append("\t").append(this.method).append(' ').append(this.uri).append(' ').append(this.version).append('\n');
		String msg = super.toString();
		// Each newline in the parent's text gains a tab, so its headers and body sit one level
		// under the request line.
		builder.append("\t").append(msg.replace("\n", "\n\t")).append('\n');
		builder.append("}");
		return builder.toString();
	}
}
