/*
 * A mutable pair of public strings, text and detail.
 */
package com.brilavio.agent;

public final class ResponseHolder {
	public String text;
    public String detail;
}
