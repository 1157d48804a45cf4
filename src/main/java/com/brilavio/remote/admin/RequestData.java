package com.brilavio.remote.admin;

/**
 * Plain holder of request fields; it can be created and filled only within this package.
 */
public final class RequestData {
    byte[] data;
    String type;
    String owner;
    String label;
    String value;

    RequestData() {
    }
}
