package com.brilavio.otdeviceagent;

import com.brilavio.otdeviceagent.exception.AppNotFoundException;

import java.io.IOException;

/**
 * Object returned method invocations when on the Secure Element must be done
 */
public interface SecureElementListener {

	/**
	 * Open a logical channel on the secure element
	 * 
	 * @param appKey
	 *            the application key
	 */
	public void open(String appKey) throws AppNotFoundException, IOException, SecurityException;

	/**
	 * close a logical channel on the secure element
	 * @return true on success
	 */
	public boolean close() throws IOException;

	/**
	 * Send a byte[] to be sent to the Secure Element
	 * 
	 * @param data
	 *            a byte[] to be sent to the secure element
	 * @return a byte[] response from the secure element
	 */
	public byte[] exchangeAPDU(byte[] data) throws IOException;

}
