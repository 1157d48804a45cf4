/*
 * Tracks one channel to a secure element application by wrapping a SecureElementListener.
 * openChannel turns an //aid/ URI into a hex AID and opens it. closeChannel calls the listener's
 * close only while a channel is marked open, then resets the recorded aid and name. exchangeApdu
 * forwards command bytes to the listener unchanged.
 */
package com.brilavio.remote.admin.script;

import android.util.Log;

import com.brilavio.remote.admin.AdminSession;
import com.brilavio.remote.admin.SecureElementUtils;
import com.brilavio.otdeviceagent.SecureElementListener;
import com.brilavio.otdeviceagent.exception.AppNotFoundException;

import java.io.IOException;

public final class CommandSession {
	public String aid;
	public String appName;
	public boolean channelOpen = false;
	private SecureElementListener listener;

	public CommandSession(SecureElementListener listener) {
		this.listener = listener;
		this.aid = "";
		this.appName = "";
		this.channelOpen = false;
	}

	public final void closeChannel() {

		if (AdminSession.loggingEnabled)
			Log.i("CommandSession", "closeChannel()");

		// Skipped when called from openChannel's failure paths, which clear channelOpen first;
		// close errors are swallowed so the reset below still runs.
		if (this.channelOpen) {
			try {
				this.listener.close();
			} catch (IOException e) {

			}

		}

		this.channelOpen = false;
		this.aid = "";
		this.appName = "";
	}

	public final void openChannel(String name, String aid) throws AppNotFoundException,
			IOException, SecurityException {

		if (AdminSession.loggingEnabled) {
			Log.i("CommandSession", "CommandSession -> open AID");
		}

		try {
			String extractAid = SecureElementUtils.extractAid(aid);
			this.listener.open(extractAid);
			this.channelOpen = true;
		} catch (AppNotFoundException e) {

			if (AdminSession.loggingEnabled) {
				Log.i("CommandSession", "NoSuchElementException: " + e.getMessage());
			}

			this.channelOpen = false;
			throw e;
		} catch (IOException e) {

			if (AdminSession.loggingEnabled) {
				Log.i("CommandSession", "IOException: " + e.getMessage());
			}

			this.channelOpen = false;
			closeChannel();
			throw e;

		} catch (SecurityException e) {

			if (AdminSession.loggingEnabled)
				Log.i("CommandSession", "SecurityException: " + e.getMessage());

			this.channelOpen = false;
			closeChannel();
			throw e;

		} finally {
			// The finally block runs after the catches, so the name and raw URI are stored even
			// when opening fails, replacing the empty values closeChannel just set.
			this.appName = name;
			this.aid = aid;
		}
	}

	public final byte[] exchangeApdu(byte[] command) throws IOException {
		if (AdminSession.loggingEnabled) {
			Log.i("CommandSession", "exchangeAPDU()");
		}
		return this.listener.exchangeAPDU(command);
	}
}
