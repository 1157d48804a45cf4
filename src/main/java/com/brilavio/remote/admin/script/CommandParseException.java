/*
 * Extends Throwable directly, so it is checked but not caught by catch (Exception).
 */
package com.brilavio.remote.admin.script;

public final class CommandParseException extends Throwable {
	public CommandParseException() {
	}

	public CommandParseException(String message) {
		super(message);
	}

	public CommandParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
