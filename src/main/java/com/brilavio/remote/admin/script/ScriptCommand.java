package com.brilavio.remote.admin.script;

import com.brilavio.tlv.ByteSource;
import com.brilavio.tlv.BytesValue;
import com.brilavio.tlv.Tlv;
import com.brilavio.tlv.TlvException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed command script: an AE template in indefinite length form whose entries must all be C-APDU
 * TLVs with tag 22.
 */
public final class ScriptCommand {
    public static final ByteSource TAG_CAPDU = new BytesValue((byte) 0x22);
    public static final ByteSource TAG_SCRIPT_TEMPLATE = new BytesValue((byte) 0xAE);
    public static final ByteSource TAG_EMPTY = new BytesValue((byte) 0x00);
    private List<Tlv> commands;

    /**
     * The whole script is rejected if any entry has a different tag.
     */
    private ScriptCommand(List<Tlv> commands) throws CommandParseException {
        for (Tlv tlv : commands) {
            if (!tlv.getTagValue().equals(TAG_CAPDU)) {
                throw new CommandParseException("Only C-APDU comprehensionTlv supported");
            }
        }
        this.commands = commands;
    }

    /**
     * Expects AE 80 followed by TLVs. A null buffer raises NullPointerException. Any index error,
     * such as a buffer too short to hold the tag and the length byte, and any invalid or truncated
     * command TLV become a CommandParseException.
     */
    public static ScriptCommand parse(byte[] buffer) throws CommandParseException {
        if (buffer == null) {
            throw new NullPointerException("EncodedRemoteCommand can't be null");
        }
        int startPos = 0; // Template Start position in buffer
        try {
            ByteSource tag = new BytesValue(buffer[startPos]);
            if (!TAG_SCRIPT_TEMPLATE.equals(tag)) {
                throw new CommandParseException("Only indefinite length coding command script " + "template supported");
            }
            startPos++;
            // 0x80 marks the indefinite length form
            int len = buffer[startPos++] & 0xFF;
            if (len != 0x80) {
                throw new CommandParseException("Illegal length value");
            }
            List<Tlv> lt = Tlv.parseAll(buffer, startPos);
            return new ScriptCommand(lt);

        } catch (IndexOutOfBoundsException ie) {
            throw new CommandParseException("EncodedRemoteCommand length is invalid", ie);
        } catch (TlvException te) {
            throw new CommandParseException("EncodedRemoteCommand holds an invalid TLV", te);
        }
    }

    /**
     * Returns each C-APDU value in script order, without its tag or length.
     */
    public final List<byte[]> getCommandBytes() {
        List<byte[]> ret = new ArrayList<byte[]>();
        for (Tlv tlv : commands) {
            ret.add(tlv.getValue());
        }
        return ret;
    }
}
