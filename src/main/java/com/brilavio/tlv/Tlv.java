/*
 * Builds, encodes and parses TLV records. The constructor precomputes the shortest length field,
 * and encode joins the tag bytes, that field and the value. The constructed flag travels in the
 * high bit of the first tag byte, while the stored tag value keeps that bit cleared. parseAll
 * reads records through parseOne, advancing by each one's re-encoded size, until a 0x00 0x00 pair.
 */
package com.brilavio.tlv;

import com.brilavio.util.HexConverter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Binary encoding and parsing of TLV (tag, length, value) objects and their lists.
 * <ul>
 * <li>Tag is either a single byte or three bytes starting with {@code 0x7F}</li>
 * <li>Length is encoded as one, two, three or four bytes</li>
 * </ul>
 */
public class Tlv {

	private static final String className = Tlv.class.getSimpleName();

	public enum TagFormat {
		SINGLE_BYTE, THREE_BYTE;

		public static TagFormat[] copyValues() {
			return values().clone();
		}
	}

	private boolean constructed;
	private TagFormat tagFormat;
	private ByteSource tagValue;
	private byte[] lengthBytes;
	private int valueLength;
	private byte[] value;

	public Tlv(final ByteSource tagValue, final TagFormat tagFormat, final boolean constructed, final byte[] value) {
		this.tagValue = tagValue;
		this.tagFormat = tagFormat;
		this.constructed = constructed;

		this.valueLength = value.length;
		int vlen = value.length;
		if (vlen < 0){
			throw new IllegalArgumentException("Invalid length value");
		}
		byte[] lengthParts;
		// Shortest form: 0 to 127 take one byte; larger lengths take a 0x81, 0x82 or 0x83 prefix
		// plus one to three big-endian bytes. For example, 200 gives 81 C8 and 300 gives 82 01 2C;
		// 16777216 and above are rejected.
		if (vlen < 128){
			lengthParts = new byte[]{(byte)vlen};
		}else if (vlen < 256){
			lengthParts = new byte[]{(byte)0x81, (byte)vlen};
		}else if (vlen < 65536){
			lengthParts = new byte[]{(byte)0x82, (byte)(vlen >> 8), (byte)vlen};
		}else if (vlen < 16777216){
			lengthParts = new byte[]{(byte)0x83, (byte)(vlen >> 16), (byte)(vlen >> 8), (byte)vlen};
		}else{
			throw new IllegalArgumentException("Invalid length value");
		}
		this.lengthBytes = lengthParts;

		// The array is kept without copying, so later changes to it show up in encode.
		this.value = value;
	}

	/**
	 * Two bytes are read at each position before parsing, so the data must hold at least two bytes
	 * there. A parse error is thrown as TlvException.
	 */
	public static List<Tlv> parseAll(final byte[] data, int offset) {
		List<Tlv> tlvs = new ArrayList<Tlv> ();
		
		// two zero bytes terminate the list
		while( !((data[offset] == 0x00) && (data[offset + 1] == 0x00)) ) {
			Tlv oneTlv = parseOne(data, offset);
			tlvs.add(oneTlv);
			// The re-encoded size equals the bytes consumed, because parseOne accepts only the
			// shortest length form and tags re-encode to their parsed width; e.g. 01 02 AA BB
			// advances by 4.
			offset += oneTlv.encode().length;
		}
		
		return tlvs;
	}
	
	private static Tlv parseOne(final byte[] data, int offset) {
		try {
			ByteSource tagValue;

			int currentByte;
			boolean tagConstructed;
			TagFormat tagFormat;
			currentByte = data[offset] & 0xFF;
			// 0x7F selects the three-byte tag; 0x00, 0x80 and 0xFF are rejected; any other byte is
			// a one-byte tag.
			switch (currentByte) {
				case 127 : //three-byte format
					tagFormat = TagFormat.THREE_BYTE;
					byte b_tagFirstValue = data[offset + 1];
					byte b_tagSecondValue = data[offset + 2];
					// E.g. 7F 85 10 yields tag bytes 05 10 with constructed set.
					tagValue = new BytesValue(new byte[]{(byte)(b_tagFirstValue & 0x7F), b_tagSecondValue});
					offset += 3;
					tagConstructed = (b_tagFirstValue & 0x80) == 0x80;
					break;

				case 0:
				case 128:
				case 255:
					throw new TlvException("Unused or RFU format");
				default: // single-byte format
					tagFormat = TagFormat.SINGLE_BYTE;
					byte b_singleTagValue = (byte)currentByte;
					tagConstructed = (b_singleTagValue & 0x80) == 0x80;
					tagValue = new BytesValue((byte)(b_singleTagValue & 0x7F));
					offset++;
			}
			// The first length byte is read as an unsigned value; 0 to 127 is the length itself.
			currentByte = Integer.parseInt(HexConverter.toHex(new byte[]{data[offset]}), 16);
			int vlen = currentByte;
			if (currentByte > 127) {
				// Each long form must need its extra bytes: 0x81 needs 128 or more, 0x82 needs 256
				// or more, and 0x83 needs 65536 or more. Any other first byte from 0x80 up is
				// illegal.
				switch(currentByte){
					case 129:
						vlen = data[offset + 1] & 0xFF;
						if (vlen >= 128){
							break;
						}else{
							throw new TlvException("Invalid length value");
						}
					
					case 130:
						vlen = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
						if (vlen >= 256){
							break;
						}else{
							throw new TlvException("Invalid length value");
						}
					
					case 131:
						vlen = ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
						if (vlen >= 65536){
							break;
						}else{
							throw new TlvException("Invalid length value");
						}
				
					default:
						throw new TlvException("Illegal value of first length byte");
					
				}
			}
			
			int valueOffset = 0;
			currentByte = Integer.parseInt(HexConverter.toHex(new byte[]{data[offset]}), 16);
			if (currentByte > 127) {
				switch(currentByte){
					case 129:
						valueOffset = offset + 2;
						break;
					
					case 130:
						valueOffset = offset + 3;
						break;
					
					case 131:
						valueOffset = offset + 4;
						break;
					
					default:
						throw new TlvException("Illegal value of first length byte");
				}
			}else{
				valueOffset = offset + 1;
			}
			
			byte[] valueBytes = new byte[vlen];
			// A value running past the end of data makes this copy throw, which the catch below
			// reports as TlvException.
			System.arraycopy(data, valueOffset, valueBytes, 0, vlen);
			
			return new Tlv(tagValue, tagFormat, tagConstructed, valueBytes);
		} catch (IndexOutOfBoundsException e) {
			throw new TlvException("Unexpected data length");
		}

	}

	/**
	 * @return tag object
	 */
	public final ByteSource getTagValue() {
		return tagValue;
	}

	/**
	 * @return value bytes
	 */
	public final byte[] getValue() {
		return value;
	}

	/**
	 * @return encoded TLV
	 */
	public final byte[] encode() {
		byte[] output;

		byte[] tagData = tagValue.getBytes();

		int maskedFirstTagByte;
		byte[] tagParts;
		switch (tagFormat) {
			case SINGLE_BYTE:
				maskedFirstTagByte = tagData[0] & 0xFF;
				// A one-byte tag must have its high bit clear; constructed sets it, e.g. 0x21
				// becomes 0xA1.
				if ((tagData.length == 1) && ((maskedFirstTagByte & 0x80) != 128)) {
					tagParts = new byte[]{(byte)(maskedFirstTagByte | (constructed ? 128 : 0))};
					break;
				} else {
					throw new IllegalArgumentException("Illegal tag value");
				}

			case THREE_BYTE:
				maskedFirstTagByte = tagData[0] & 0xFF;
				if ((tagData.length == 2) && ((maskedFirstTagByte & 0x80) != 128)) {
					int firstTagByte = maskedFirstTagByte;
					if (constructed) {
						firstTagByte = firstTagByte | 128;
					}
					// Emits 7F, then the first tag byte with the constructed bit, then the second
					// tag byte.
					tagParts = new byte[]{(byte)127, (byte)firstTagByte, tagData[1]};
					break;
				} else {
					throw new IllegalArgumentException("Illegal tag value");
				}
			default:
				throw new IllegalArgumentException("Unknown format");
		}

		// E.g. tag 0x01, not constructed, with value AA BB encodes as 01 02 AA BB.
		output = new byte[tagParts.length + lengthBytes.length + value.length];

		int offset = 0;
		System.arraycopy(tagParts, 0, output, offset, tagParts.length);
		offset += tagParts.length;

		System.arraycopy(lengthBytes, 0, output, offset, lengthBytes.length);
		offset += lengthBytes.length;

		if (valueLength > 0) {
			System.arraycopy(value, 0, output, offset, value.length);
		}
		return output;
	}

}
