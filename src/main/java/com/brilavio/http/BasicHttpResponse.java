/*
 * Response message that adds a status line and version to the shared headers and body; the version
 * is set here but read only by toString.
 */
package com.brilavio.http;

/**
 * Basic implementation of HTTP response
 */
public final class BasicHttpResponse extends BasicHttpMessage implements HttpResponse {

	private StatusLine status;
	private String version;

	@Override
	public final void setStatus(final StatusLine status) {
		this.status = status;
	}

	@Override
	public final void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public final StatusLine getStatus() {
		return this.status;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("BasicHttpResponse {\n");
		// Needs setStatus first, since the status fields are read directly; prints e.g. "HTTP/1.1
		// 200 OK".
		builder.append("\t").append(this.version).append(' ').append(this.status.code).append(' ').append(this.status.reason).append('\n');
		String msg = super.toString();
		builder.append("\t").append(msg.replace("\n", "\n\t")).append('\n');
		builder.append("}");
		return builder.toString();
	}

}
