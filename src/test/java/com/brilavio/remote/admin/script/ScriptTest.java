/*
 * Plain JUnit tests of ScriptCommand.parse and ScriptResponse.encode, with both the input and the
 * expected bytes written in hex through HexEncoder.
 */
package com.brilavio.remote.admin.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brilavio.apdu.ResponseApdu;
import com.brilavio.remote.admin.SecureElementUtils;
import com.brilavio.tlv.Tlv;
import com.brilavio.tlv2.HexEncoder;

import org.junit.Test;

import java.util.Arrays;

public class ScriptTest {

    @Test
    public void aCommandScriptGivesItsCApdusInOrder() throws Throwable {
        // An indefinite AE80 template holding two tag-22 elements, of five bytes and then two,
        // closed by 0000.
        ScriptCommand script = ScriptCommand.parse(HexEncoder.fromHex("AE80" + "22050102030405" + "22020A0B" + "0000"));
        assertEquals(2, script.getCommandBytes().size());
        assertEquals("0102030405", HexEncoder.encode(script.getCommandBytes().get(0)));
        assertEquals("0A0B", HexEncoder.encode(script.getCommandBytes().get(1)));

        // Each differs from a valid script in one way: another template tag, a definite template
        // length, an inner tag other than 22, a bare tag, and a last element shorter than its
        // declared five bytes.
        for (String bad : new String[] { "AF80220101" + "0000", "AE05220101", "AE80" + "240101" + "0000", "AE",
                "AE80" + "22050102030405" + "220501" + "0000" }) {
            try {
                ScriptCommand.parse(HexEncoder.fromHex(bad));
                fail("parsed " + bad);
            } catch (CommandParseException expected) {
            }
        }
    }

    @Test
    public void responsesAreEncodedInAnIndefiniteTemplate() throws Throwable {
        ScriptResponse response = new ScriptResponse(Arrays.asList(
                SecureElementUtils.toRequestApdu(new ResponseApdu(HexEncoder.fromHex("9000"))),
                SecureElementUtils.toRequestApdu(new ResponseApdu(HexEncoder.fromHex("01026A88")))));
        // Each R-APDU goes under tag 23 inside the indefinite AF template, which is closed by
        // 0000.
        assertEquals("AF80" + "23029000" + "230401026A88" + "0000", HexEncoder.encode(response.encode()));

        try {
            // An element tagged as a C-APDU is refused as a response.
            new ScriptResponse(Arrays.asList(new Tlv(ScriptCommand.TAG_CAPDU, Tlv.TagFormat.SINGLE_BYTE, false,
                    new byte[] { 1 })));
            fail("a C-APDU taken as a response");
        } catch (ResponseParseException expected) {
        }
    }
}
