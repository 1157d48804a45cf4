package com.brilavio.util;

/**
 * Utility class which performs various conversions to and from hexadecimal
 * strings.
 */
public final class HexConverter
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array into a hexadecimal string.
     * 
     * @param bytes sequence of bytes to convert.
     * @return The corresponding hexadecimal string.
     */
    public static String toHex(final byte[] bytes)
    {
        final char[] converted = new char[bytes.length * 2];
        for (int byteCounter = 0; byteCounter < bytes.length; ++byteCounter)
        {
            // Masking stops sign extension, so byte 0xAB indexes 10 and 11 rather than a negative
            // value; output is uppercase, e.g. "AB".
            final int currentByte = bytes[byteCounter] & 0xff;
            converted[byteCounter * 2] = HEX_DIGITS[currentByte >>> 4];
            converted[(byteCounter * 2) + 1] = HEX_DIGITS[currentByte & 0x0f];
        }
        return new String(converted);
    }

}
