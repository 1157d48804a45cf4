/*
 * Direct Throwable subclass, so catch (Exception) misses it; holds an optional message.
 */
package com.brilavio.remote.admin.script;

public final class ResponseParseException extends Throwable {
	public ResponseParseException() {
	}

	public ResponseParseException(String disp) {
		super(disp);
	}
}
