/*
 * Checked exception holding only a message, so code that throws it must declare it or catch it.
 */
package com.brilavio.otdeviceagent.exception;

/**
 * Thrown when the application addressed on the secure element cannot be found.
 */
public class AppNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppNotFoundException(String message) {
		super(message);
	}
}
