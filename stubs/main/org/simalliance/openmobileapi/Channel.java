package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for an Open Mobile API logical channel: each command goes to the applet selected when
 * the channel was opened.
 */
public class Channel {
    final String aid;
    int statusOffset; // next applet of a GET STATUS answered with 6310
    private boolean closed;

    Channel(String aid) {
        this.aid = aid;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("Channel is closed");
        }
        // Unlike the Open Mobile API, commands shorter than four bytes are not rejected.
        return EmbeddedSecureElement.process(this, command);
    }

    public void close() {
        closed = true;
    }
}
