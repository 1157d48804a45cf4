/*
 * Response contract adding a settable version and a status line, a mutable code-and-reason pair.
 */
package com.brilavio.http;

/**
 * HTTP response
 */
public interface HttpResponse extends HttpMessage {

	public final class StatusLine {
		public int code;
		public String reason;
	}

	void setStatus(final StatusLine status);

	void setVersion(final String version);

	StatusLine getStatus();

}
