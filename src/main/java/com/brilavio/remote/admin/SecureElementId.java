/*
 * Pairs an SE type with a serial and renders them as a URI, e.g. ("CPLC", "01AB") becomes
 * "//se-id/CPLC/01AB".
 */
package com.brilavio.remote.admin;

import java.util.regex.Pattern;

public final class SecureElementId {
    private static final Pattern SE_ID_PATTERN = Pattern.compile("^//se-id/(.+)/(.+)$");
    private String seType;
    private String seSerial;

    public SecureElementId(String seType, String seSerial) {
        this.seType = seType;
        this.seSerial = seSerial;
    }

    public final String toUri() {
        return "//se-id/" + this.seType + "/" + this.seSerial;
    }
}
