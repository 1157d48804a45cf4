/*
 * Unit tests of TlvUtils.builderTlvList on hex strings: templates whose value parses again into
 * elements, two-byte tags such as 9F70 kept whole, a long-form length, and trailing data too short
 * for its stated length.
 */
package com.lenovo.traffic.ese;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class TlvUtilsTest {

    @Test
    public void templatesParseAgainAndMultiByteTagsStayWhole() {
        // The 61 template has length 14 (20 bytes): 4F 08 plus the AID is 10 bytes, 9F70 02 0701
        // is 5, and A6 03 80 01 01 is 5. The space is removed before parsing.
        List<Tlv> outer = TlvUtils.builderTlvList("61144F0891560000140100019F700207 01A603800101".replace(" ", ""));
        assertEquals(1, outer.size());
        assertEquals("61", outer.get(0).getTag());

        List<Tlv> inner = TlvUtils.builderTlvList(outer.get(0).getValue());
        assertEquals(3, inner.size());
        assertEquals("4F", inner.get(0).getTag());
        assertEquals("9156000014010001", inner.get(0).getValue());
        assertEquals("9F70", inner.get(1).getTag());
        assertEquals("0701", inner.get(1).getValue());
        assertEquals("80", TlvUtils.builderTlvList(inner.get(2).getValue()).get(0).getTag());
    }

    @Test
    public void longLengthsAndTruncatedData() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            value.append("AB");
        }
        // The lowercase tag c2 is followed by 81 82, a one-byte long-form length of 0x82 = 130
        // bytes, matching the 130 AB pairs. 4F05 then promises five bytes but only four follow, so
        // that element is dropped.
        List<Tlv> tlvs = TlvUtils.builderTlvList("c28182" + value + "4F05A0000001");
        assertEquals(1, tlvs.size()); // the second element is cut short
        assertEquals("C2", tlvs.get(0).getTag());
        assertEquals(value.toString(), tlvs.get(0).getValue());
    }
}
