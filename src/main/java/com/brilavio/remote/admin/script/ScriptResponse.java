/*
 * Holds R-APDU TLVs and encodes them as an indefinite-length response template: the template tag,
 * 0x80, each TLV's encoding in list order, an optional trailer, then two zero bytes. The
 * constructor rejects any TLV not tagged 0x23 with ResponseParseException and accepts an empty
 * list.
 */
package com.brilavio.remote.admin.script;

import com.brilavio.tlv.ByteSource;
import com.brilavio.tlv.BytesValue;
import com.brilavio.tlv.Tag;
import com.brilavio.tlv.Tlv;

import java.util.List;

public final class ScriptResponse {
    public static final ByteSource TAG_RAPDU = new BytesValue((byte) 0x23);
    public static final ByteSource TAG_RESPONSE_TEMPLATE = new BytesValue((byte) 0xAF);
    private final List<Tlv> responses;
    private Tag trailer = null;

    public ScriptResponse(List<Tlv> responses) throws ResponseParseException {
        for (Tlv tlv : responses) {
            if (!tlv.getTagValue().equals(TAG_RAPDU)) {
                throw new ResponseParseException("Only R-APDU comprehensionTlv supported");
            }
        }
        this.responses = responses;
    }

    public final byte[] encode() {
        // Each TLV is encoded twice, once to size the array and again to copy it, so encode() must
        // return the same length both times.
        int totalLength = 0;
        for (Tlv tlv : this.responses) {
            byte[] encoded = tlv.encode();
            totalLength += encoded.length;
        }
        byte[] templateTag = TAG_RESPONSE_TEMPLATE.getBytes();
        totalLength += templateTag.length + 1;

        int trailerSize = this.trailer != null ? this.trailer.toBytes().length : 0;
        // two extra bytes for the end-of-contents marker
        byte[] result = new byte[totalLength + trailerSize + 2];

        int pos = 0;
        System.arraycopy(templateTag, 0, result, 0, templateTag.length);
        pos += templateTag.length;
        // indefinite length form
        result[pos++] = (byte) 0x80;
        for (Tlv tlv : this.responses) {
            byte[] encoded = tlv.encode();
            System.arraycopy(encoded, 0, result, pos, encoded.length);
            pos += encoded.length;
        }
        if (this.trailer != null) {
            byte[] tb = this.trailer.toBytes();
            System.arraycopy(tb, 0, result, pos, tb.length);
            pos += tb.length;
        }
        // The two reserved closing bytes start as 0x00 because Java zero-fills new arrays. With a
        // one-byte tag and one TLV encoded in 4 bytes, the result is 8 bytes: AF 80, those 4
        // bytes, then 00 00.
        byte[] endSequence = ScriptCommand.TAG_EMPTY.getBytes();
        System.arraycopy(endSequence, 0, result, pos, endSequence.length);
        return result;
    }
}
