/*
 * Error tag that toBytes encodes as three bytes: defaultTag's first byte, a length of 1, then the
 * ErrorType code. For example, ERROR_TYPE_WRONG_LENGTH_FOUND gives 0x90 0x01 0x02. Equality and
 * hash use only type.
 */
package com.brilavio.tlv;

public final class Tag {

	public enum ErrorType {
		ERROR_TYPE_UNKNOWN_TAG_FOUND((byte) 0x01), ERROR_TYPE_WRONG_LENGTH_FOUND(
				(byte) 0x02), ERROR_TYPE_LENGTH_NOT_FOUND((byte) 0x03);

		byte code;

		ErrorType(final byte code) {
			this.code = code;
		}

		public final byte getCode() {
			return this.code;
		}
	}

	/**
	 * Public and non-final: replacing it changes the first byte of every Tag's encoding.
	 */
	public static ByteSource defaultTag = new BytesValue((byte) 0x90);

	ErrorType type;

	public final byte[] toBytes() {
		return new byte[] {defaultTag.getBytes()[0], 0x01, this.type.getCode()};
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Tag tag = (Tag) obj;
		return type == tag.type;
	}

	@Override
	public final int hashCode() {
		return type.hashCode();
	}
}
