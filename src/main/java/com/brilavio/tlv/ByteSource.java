package com.brilavio.tlv;

/**
 * Provides identity byte sequence
 */
public interface ByteSource {
	/**
	 * Tlv.encode expects one byte for SINGLE_BYTE tags and two bytes for THREE_BYTE tags.
	 */
	public byte[] getBytes();
}
