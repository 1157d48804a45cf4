/*
 * Reads a secure element's CPLC data and handles //aid/ URIs. readCplc opens a session on the card
 * manager, sends GET DATA for tag 9F7F, unwraps the TLV and closes the session on every path.
 * getCplcString hex-encodes that result into an //se-id/CPLC/ URI. extractAid and isValidAid test
 * the same two patterns, so any input isValidAid accepts gives a non-null result from extractAid.
 * Log output appears only while AdminSession.loggingEnabled is set.
 */
package com.brilavio.remote.admin;

import android.util.Log;

import com.brilavio.apdu.ResponseApdu;
import com.brilavio.tlv2.HexEncoder;
import com.brilavio.tlv2.TlvElement;
import com.brilavio.otdeviceagent.SecureElementListener;
import com.brilavio.otdeviceagent.exception.AppNotFoundException;
import com.brilavio.remote.admin.script.ScriptResponse;
import com.brilavio.tlv.Tlv;
import com.brilavio.util.CollectionJoiner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecureElementUtils {
    private static final String LOG_TAG = SecureElementUtils.class.getSimpleName();
    /**
     * Exactly ten hex digits, a slash, then zero to 22 more, e.g. "//aid/A000000151/0000".
     */
    private static final Pattern AID_WITH_SERIAL_PATTERN = Pattern.compile("^//aid/([a-fA-F0-9]{10})/([a-fA-F0-9]{0,22})$");
    /**
     * A single run of 10 to 22 hex digits with no inner slash.
     */
    private static final Pattern AID_PATTERN = Pattern.compile("^//aid/([a-fA-F0-9]{10,22})$");

    /**
     * Puts the raw response bytes under the single-byte 0x23 tag, the only tag ScriptResponse
     * accepts.
     */
    public static Tlv toRequestApdu(ResponseApdu rapdu) {
        return new Tlv(ScriptResponse.TAG_RAPDU, Tlv.TagFormat.SINGLE_BYTE, false, rapdu.getRawBytes());
    }

    public static String getCplcString(SecureElementListener seListener) throws IOException, SecurityException {

        List<String> seIds = new ArrayList();
        String cplcAsString = HexEncoder.toHex(readCplc(seListener));

        // At most one id is added, so the joined result holds no ";" separator.
        if (cplcAsString != null) {
            seIds.add(new SecureElementId("CPLC", cplcAsString).toUri());
        }

        return CollectionJoiner.join(seIds, ";");
    }

    public static String extractAid(String input) {
        Matcher matcher = AID_WITH_SERIAL_PATTERN.matcher(input);
        Matcher matcher2 = AID_PATTERN.matcher(input);

        // The serial form is tried first and its two groups are joined, so "//aid/A000000151/0000"
        // becomes "A0000001510000"; input matching neither pattern returns null.
        if (matcher.matches())
            input = matcher.group(1) + matcher.group(2);
        else if (matcher2.matches())
            input = matcher2.group(1);
        else {
            return null;
        }

        return input;
    }

    public static boolean isValidAid(String input) {
        Matcher matcher1 = AID_WITH_SERIAL_PATTERN.matcher(input);
        Matcher matcher2 = AID_PATTERN.matcher(input);

        if (matcher1.matches() || matcher2.matches()) {
            return true;
        }
        return false;
    }

    public static byte[] readCplc(SecureElementListener seListener) throws IOException, SecurityException{

    	byte[] cplc = null;
        logDebug("Opening session to secure element");
        try {
            logDebug("Selecting Card Manager (A000000151000000)...");
            // The GET DATA command below is sent on the session opened to this AID.
            seListener.open("A000000151000000");
            logDebug("Selecting Card Manager (A000000151000000): success");

            logDebug("Getting CPLC data...");

            // GET DATA for tag 9F7F (CPLC)
            ResponseApdu rApdu = new ResponseApdu(seListener.exchangeAPDU(HexEncoder.fromHex("80CA9F7F00")));
            // 0x9000 is the success status word
            if (rApdu.getStatusWord() != 0x9000) {
                if (AdminSession.loggingEnabled)
                    Log.e(LOG_TAG, "Failed to get CPLC");

                if (AdminSession.loggingEnabled)
                    Log.e(LOG_TAG, "Unexpected status word: " + Integer.toHexString(rApdu.getStatusWord()));
                // A status word other than 9000 returns null instead of throwing, so callers must
                // handle a null CPLC.
                return cplc;
            }
            byte[] body = rApdu.getPayload();

            ByteArrayInputStream bis = new ByteArrayInputStream(body);

            // The payload is searched for the 9F7F element; if it is absent, null is returned,
            // otherwise only its value bytes are kept.
            TlvElement e = TlvElement.findByTag(bis, "9F7F");
            if (e == null)
                return cplc;
            cplc =  e.value;

        }catch (IOException e) {
            if (AdminSession.loggingEnabled) {
                Log.e(LOG_TAG, "Failed to get CPLC", e);
            }
            // AppNotFoundException is also turned into an IOException, so callers see only
            // IOException or SecurityException, with the original message appended to the text.
            throw new IOException("Failed to get CPLC" + e.getMessage());
        } catch (AppNotFoundException e) {
            if (AdminSession.loggingEnabled) {
                Log.e(LOG_TAG, "Failed to get CPLC", e);
            }
            throw new IOException("Failed to get CPLC" + e.getMessage());
        } catch (SecurityException e) {
            if (AdminSession.loggingEnabled) {
                Log.e(LOG_TAG, "Failed to get CPLC", e);
            }
            throw new SecurityException("Failed to get CPLC" + e.getMessage());
        } finally {
            // Runs on every path, including the early null returns; an IOException while closing
            // is ignored, so it cannot replace the result or an exception already being thrown.
            if (seListener != null) {
                logDebug("Closing session");
                try {
                    seListener.close();
                } catch (IOException e) {
                }
            }
        }
      return cplc;
    }


    private static void logDebug(String message) {
        if (AdminSession.loggingEnabled)
            Log.i(LOG_TAG, message);
    }
}
