/*
 * Package-private holder for a request's payload bytes and its routing strings.
 */
package com.brilavio.remote.admin;

public final class RequestData {
    byte[] data;
    String processDelay;
    String nextUri;
    String targetSe;
    String targetApp;

    RequestData() {
    }
}
