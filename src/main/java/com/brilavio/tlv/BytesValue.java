/*
 * Byte-array ByteSource compared by content: equals and hashCode use the array's elements, so
 * instances built from the same bytes are equal.
 */
package com.brilavio.tlv;

import java.util.Arrays;

public final class BytesValue implements ByteSource {

	private byte[] bytes;

	public BytesValue(final byte val) {
		this.bytes = new byte[] {val};
	}

	public BytesValue(final byte... bytes) {
		this.bytes = new byte[bytes.length];
		// The constructor keeps its own copy, but getBytes hands out that internal array, which
		// callers can still modify.
		System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
	}

	@Override
	public final byte[] getBytes() {
		return bytes;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		BytesValue that = (BytesValue) obj;

		if (!Arrays.equals(bytes, that.bytes)) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
