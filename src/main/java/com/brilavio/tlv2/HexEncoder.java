/*
 * Two encoders delegate to HexConverter, with toHex passing a null array through as null; fromHex
 * parses two characters per byte itself.
 */
package com.brilavio.tlv2;

import com.brilavio.util.HexConverter;

/**
 * Hexadecimal encoding and decoding of byte arrays, in upper case.
 */
public final class HexEncoder
{
	public static String encode(final byte[] bytes)
	{
		return HexConverter.toHex(bytes);
	}

	/**
	 * @return the hex string, or null for a null array
	 */
	public static String toHex(final byte[] bytes)
	{
		return bytes == null ? null : HexConverter.toHex(bytes);
	}

	public static byte[] fromHex(final String hex)
	{
		if (hex.length() % 2 != 0)
		{
			throw new IllegalArgumentException("Hex string length should be even");
		}
		// "0A1B" gives {0x0A, 0x1B}, an empty string gives an empty array, and a non-hex pair
		// makes parseInt throw NumberFormatException.
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
