package org.simalliance.openmobileapi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's embedded secure element, behind the Open Mobile API stand-in. Its
 * contents come from a data file, stubs/ese.properties unless the system property ese.data names
 * another, and stay in memory until {@link #reset()}:
 * <ul>
 * <li>the issuer security domain (A000000151000000) answers GET DATA for the CPLC (80CA9F7F00)
 * and PUT DATA of a new CPLC (80DA9F7F);</li>
 * <li>the contactless registry service (A00000015143525300) answers GET STATUS (80F24000 4F00)
 * with a 61 template per card applet (4F AID, 9F70 life cycle state unless the data leaves it out,
 * A6 holding 80 family),
 * at most four an answer with 6310 while more follow on the same channel, and SET STATUS
 * (80F001 P2 4F AID) activating (P2 01) or deactivating (P2 00) an applet; activating one
 * deactivates the other applets of its family;</li>
 * <li>every other command answers 6D00.</li>
 * </ul>
 */
public final class EmbeddedSecureElement {
    public static final String ISD_AID = "A000000151000000";
    public static final String CRS_AID = "A00000015143525300";
    private static final int APPLETS_PER_ANSWER = 4;

    private static String sCplc;
    private static List<String[]> sApplets; // {AID, family, life cycle state}

    /** Forgets all changes; the next command reads the data file again. */
    public static synchronized void reset() {
        sApplets = null;
        sCplc = null;
    }

    static synchronized boolean holds(String aid) {
        load();
        return ISD_AID.equals(aid) || CRS_AID.equals(aid) || find(aid) != null;
    }

    static synchronized byte[] process(Channel channel, byte[] command) throws IOException {
        load();
        String apdu = toHex(command);
        if (ISD_AID.equals(channel.aid)) {
            if (apdu.equals("80CA9F7F00")) {
                return sCplc == null ? fromHex("6A88")
                        : fromHex("9F7F" + String.format("%02X", sCplc.length() / 2) + sCplc + "9000");
            }
            if (apdu.startsWith("80DA9F7F") && apdu.length() > 10) {
                sCplc = apdu.substring(10);
                return fromHex("9000");
            }
        } else if (CRS_AID.equals(channel.aid)) {
            // A card asks for further GET STATUS pages with P2 01 (next occurrence). Here only P2
            // 00 is accepted, repeated, and pages follow a counter kept on the channel.
            if (apdu.equals("80F24000024F0000")) {
                return getStatus(channel);
            }
            if (apdu.startsWith("80F001") && apdu.length() > 14 && apdu.substring(10, 12).equals("4F")) {
                return setStatus(apdu.substring(14), apdu.substring(6, 8).equals("01"));
            }
        }
        // Every unmatched command gets 6D00 here, even one with an unknown class byte, for which
        // ISO 7816-4 cards answer 6E00.
        return fromHex("6D00");
    }

    private static byte[] getStatus(Channel channel) {
        StringBuilder answer = new StringBuilder();
        int end = Math.min(channel.statusOffset + APPLETS_PER_ANSWER, sApplets.size());
        for (int i = channel.statusOffset; i < end; i++) {
            String[] applet = sApplets.get(i);
            String body = "4F" + lengthOf(applet[0]) + applet[0]
                    + (applet[2].isEmpty() ? "" : "9F7002" + applet[2]) + "A603" + "8001" + applet[1];
            answer.append("61").append(lengthOf(body)).append(body);
        }
        channel.statusOffset = end < sApplets.size() ? end : 0;
        answer.append(end < sApplets.size() ? "6310" : "9000");
        return fromHex(answer.toString());
    }

    private static byte[] setStatus(String aid, boolean activate) {
        String[] target = find(aid);
        if (target == null) {
            return fromHex("6A88");
        }
        if (activate) {
            for (String[] applet : sApplets) {
                if (applet[1].equals(target[1])) {
                    applet[2] = applet[2].substring(0, 2) + "00";
                }
            }
        }
        target[2] = target[2].substring(0, 2) + (activate ? "01" : "00");
        return fromHex("9000");
    }

    private static String[] find(String aid) {
        for (String[] applet : sApplets) {
            if (applet[0].equalsIgnoreCase(aid)) {
                return applet;
            }
        }
        return null;
    }

    private static void load() {
        if (sApplets != null) {
            return;
        }
        sApplets = new ArrayList<String[]>();
        String file = System.getProperty("ese.data", "stubs/ese.properties");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("cplc=")) {
                    sCplc = line.substring(5).toUpperCase();
                } else if (line.startsWith("applet.")) {
                    String[] parts = line.substring(7).split("[=,]");
                    sApplets.add(new String[] { parts[0].toUpperCase(), parts[1], parts.length > 2 ? parts[2] : "" });
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the secure element data " + file, e);
        }
    }

    private static String lengthOf(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }
}
