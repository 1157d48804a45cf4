/*
 * Process-wide static status and message strings, starting as "IDLE" and "".
 */
package com.brilavio.agent;

public final class StatusHolder {
	public static String status = "IDLE";
    public static String message = "";
}
