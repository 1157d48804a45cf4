/*
 * Walks the string with one cursor, pos, counted in hex characters, reading tag, length and value
 * in turn; an early return keeps every element already added.
 */
package com.lenovo.traffic.ese;

import java.util.ArrayList;
import java.util.List;

public class TlvUtils {

    /**
     * Parses a hex string into its list of BER-TLV elements, one level deep. A tag whose low five
     * bits are all set continues while the next bytes have their high bit set, so 9F70 is one tag.
     * Lengths may use the long form (81 xx, 82 xx xx). Parsing stops at the first element that
     * runs past the end of the data.
     */
    public static List<Tlv> builderTlvList(String hex) {
        List<Tlv> tlvs = new ArrayList<Tlv>();
        // Upper-casing makes tags compare as upper-case hex; a null argument throws
        // NullPointerException here.
        String data = hex.toUpperCase();
        int pos = 0;
        // Four characters are the least that a tag byte and a length byte need, so a trailing lone
        // byte is ignored.
        while (pos + 4 <= data.length()) {
            int tagStart = pos;
            int b = Integer.parseInt(data.substring(pos, pos + 2), 16);
            pos += 2;
            if ((b & 0x1F) == 0x1F) {
                do {
                    if (pos + 2 > data.length()) {
                        return tlvs;
                    }
                    b = Integer.parseInt(data.substring(pos, pos + 2), 16);
                    pos += 2;
                } while ((b & 0x80) == 0x80);
            }
            String tag = data.substring(tagStart, pos);
            if (pos + 2 > data.length()) {
                return tlvs;
            }
            int length = Integer.parseInt(data.substring(pos, pos + 2), 16);
            pos += 2;
            if (length > 0x80) {
                // "82012C" gives lengthBytes 2 and a length of 0x012C = 300 bytes, so the value
                // spans 600 characters.
                int lengthBytes = length & 0x7F;
                if (pos + lengthBytes * 2 > data.length()) {
                    return tlvs;
                }
                length = Integer.parseInt(data.substring(pos, pos + lengthBytes * 2), 16);
                pos += lengthBytes * 2;
            }
            if (pos + length * 2 > data.length()) {
                return tlvs;
            }
            // Lengths count bytes, hence the doubling to hex characters.
            tlvs.add(new Tlv(tag, data.substring(pos, pos + length * 2)));
            pos += length * 2;
        }
        return tlvs;
    }
}
