/*
 * Immutable smart-card response: the last two bytes form the status word and everything before
 * them is the payload. Arrays are copied on the way in and out, so callers cannot change the
 * stored bytes. Equality and hashing compare byte content.
 */
package com.brilavio.apdu;

import java.io.Serializable;
import java.util.Arrays;

public final class ResponseApdu implements Serializable {
	private byte[] data;

	public ResponseApdu(final byte[] data) {
        super();
        // The copy is checked, not the argument, so the stored length cannot change after
        // validation. A null array fails here.
        final byte[] d = data.clone();
       
        if (d.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        this.data = d;
    }

    public final byte[] getPayload() {
        // An input of exactly two bytes yields an empty payload.
        final byte[] result = new byte[data.length - 2];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    public final int getStatusWord() {
        // The masks stop sign extension, so trailing bytes 0x90 0x00 give 0x9000 (36864) instead
        // of a negative value.
        return ((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF);
    }

    public final byte[] getRawBytes() {
        return data.clone();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ResponseApdu)) {
            return false;
        } else {
            final ResponseApdu resp = (ResponseApdu) obj;
            return Arrays.equals(data, resp.data);
        }
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public final String toString() {
        return "ResponseAPDU: " + data.length + " bytes, SW=" + Integer.toHexString(getStatusWord());
    }

}
