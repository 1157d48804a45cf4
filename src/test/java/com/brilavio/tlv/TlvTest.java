/*
 * Plain JUnit tests of Tlv encoding and parsing and of TlvElement.findByTag, with inputs and
 * expected results written in hex.
 */
package com.brilavio.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brilavio.tlv2.HexEncoder;
import com.brilavio.tlv2.TlvElement;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

public class TlvTest {

    @Test
    public void lengthsUseTheMinimalFormAndParseBack() {
        // A length of 100 fits one length byte, 0x64; 200 needs 81 C8, and 300 below needs 82 01
        // 2C after the tag 7F0102.
        assertEquals("2264", HexEncoder.encode(new Tlv(new BytesValue((byte) 0x22), Tlv.TagFormat.SINGLE_BYTE, false,
                new byte[100]).encode()).substring(0, 4));
        assertEquals("2281C8", HexEncoder.encode(new Tlv(new BytesValue((byte) 0x22), Tlv.TagFormat.SINGLE_BYTE, false,
                new byte[200]).encode()).substring(0, 6));
        byte[] three = new Tlv(new BytesValue((byte) 0x01, (byte) 0x02), Tlv.TagFormat.THREE_BYTE, false,
                new byte[300]).encode();
        assertEquals("7F010282012C", HexEncoder.encode(three).substring(0, 12));

        // Two zero bytes follow the element, and parseAll still returns only that element.
        byte[] data = new byte[three.length + 2];
        System.arraycopy(three, 0, data, 0, three.length);
        List<Tlv> parsed = Tlv.parseAll(data, 0);
        assertEquals(1, parsed.size());
        assertEquals(300, parsed.get(0).getValue().length);
        // a non-minimal length is an error
        try {
            // 81 01 carries a length that the short form 01 could hold, so parsing throws
            // TlvException.
            Tlv.parseAll(HexEncoder.fromHex("22810101" + "0000"), 0);
            fail("parsed a non-minimal length");
        } catch (TlvException expected) {
        }
    }

    @Test
    public void elementsAreFoundByTag() {
        byte[] data = HexEncoder.fromHex("5A0201029F7F8103AABBCC");
        // The search skips the 5A element and finds 9F7F, whose long-form length 81 03 gives three
        // bytes.
        assertEquals("AABBCC", HexEncoder.encode(TlvElement.findByTag(new ByteArrayInputStream(data), "9F7F").value));
        assertNull(TlvElement.findByTag(new ByteArrayInputStream(data), "9F70"));
        // A declared length of five with only two bytes present gives null.
        assertNull(TlvElement.findByTag(new ByteArrayInputStream(HexEncoder.fromHex("9F7F05AABB")), "9F7F"));
    }
}
