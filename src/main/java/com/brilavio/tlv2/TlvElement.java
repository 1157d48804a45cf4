package com.brilavio.tlv2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A single BER-TLV element (tag, length, value).
 */
public final class TlvElement
{
	public byte[] value;

	private byte[] tag;
	private int length;

	private TlvElement(final byte[] tag, final int length, final byte[] value)
	{
		// A parsed element never claims more bytes than its value array holds.
		if (length != value.length)
		{
			throw new IllegalArgumentException("length != bytes.length");
		}
		this.tag = tag;
		this.value = value;
		this.length = length;
	}

	/**
	 * Reads elements from the stream until one with the given hexadecimal tag
	 * is found.
	 *
	 * @return the matching element, or <code>null</code> if none was found.
	 */
	public static TlvElement findByTag(final ByteArrayInputStream tlvByteStream,
			final String tag)
	{
		// Elements before the match are consumed and skipped. The stream is left just past the
		// returned element, and values are never searched inside.
		do
		{
			if (tlvByteStream.available() < 2)
			{
				return null;
			}

			final ByteArrayOutputStream tagAccumulator = new ByteArrayOutputStream();
			byte currentTagByte = (byte) tlvByteStream.read();
			tagAccumulator.write(currentTagByte);
			if ((currentTagByte & 0x1F) == 0x1F)
			{ // The tag continues in the following bytes while their high bit is set
				do
				{
					final int nextTagByte = tlvByteStream.read();
					if (nextTagByte < 0)
					{
						return null;
					}
					currentTagByte = (byte) nextTagByte;
					tagAccumulator.write(currentTagByte);
				}
				while (IsoCurrencies.hasHighBit(currentTagByte));
			}
			byte[] elementTag = tagAccumulator.toByteArray();

			int elementLength = tlvByteStream.read();
			if (elementLength > 0x80)
			{
				// Long form, e.g. 0x82 0x01 0x00 gives 256. More than four length bytes would not
				// fit in an int.
				final int lengthLength = elementLength & 0x7F;
				if (lengthLength > 4 || lengthLength > tlvByteStream.available())
				{
					return null;
				}
				elementLength = 0;
				for (int i = 0; i < lengthLength; i++)
				{
					elementLength = (elementLength << 8) | tlvByteStream.read();
				}
			}

			// read() returns -1 at end of stream, which this rejects.
			if (elementLength < 0 || elementLength > tlvByteStream.available())
			{
				return null;
			}

			final byte[] elementValue = new byte[elementLength];
			tlvByteStream.read(elementValue, 0, elementLength);

			final TlvElement tlvElement = new TlvElement(elementTag, elementLength,
					elementValue);
			if (IsoCurrencies.toHexString(tlvElement.tag).equalsIgnoreCase(tag))
			{
				return tlvElement;
			}
		}
		while (tlvByteStream.available() >= 2);
		return null;
	}

}
