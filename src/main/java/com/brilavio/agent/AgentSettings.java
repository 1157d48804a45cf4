/*
 * Mutable statics that any class may assign at any time; the two flags start false, and nothing
 * here resets any field.
 */
package com.brilavio.agent;

/**
 * Process-wide agent settings kept in static fields, shared by the agent, the HTTP helper and the
 * admin session. The strings are null until set.
 */
public final class AgentSettings {
	public static String agentId;
	public static String euid;
	public static String authenticationPattern;
	public static String proxyUrl;
	public static String subjectId;
	public static boolean waitForProcessing;
	public static boolean initialLoad;
}
