/*
 * Immutable holder filled once by the constructor; TlvUtils stores the full tag hex, continuation
 * bytes included, and the value without its length.
 */
package com.lenovo.traffic.ese;

/**
 * One BER-TLV element. Tag and value are upper-case hex strings, so the value of a template can
 * be parsed again with TlvUtils.
 */
public class Tlv {
    private String tag;
    private String value;

    public Tlv(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
