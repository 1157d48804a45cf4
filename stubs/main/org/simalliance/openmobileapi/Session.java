package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Stand-in for an Open Mobile API session with the embedded secure element.
 */
public class Session {

    /**
     * Opens a logical channel to the applet with the given AID. An empty or null AID selects the
     * issuer security domain, as on the phone.
     *
     * @throws NoSuchElementException when the secure element holds no such applet
     */
    public Channel openLogicalChannel(byte[] aid) throws IOException {
        String hex = aid == null || aid.length == 0
                ? EmbeddedSecureElement.ISD_AID : EmbeddedSecureElement.toHex(aid);
        if (!EmbeddedSecureElement.holds(hex)) {
            throw new NoSuchElementException("Applet not found: " + hex);
        }
        // Channels never run out here, whereas the Open Mobile API returns null when none is free.
        return new Channel(hex);
    }
}
