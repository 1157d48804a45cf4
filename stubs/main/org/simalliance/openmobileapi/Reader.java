package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for an Open Mobile API reader: the slot of the embedded secure element.
 */
public class Reader {
    private final String name;

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session openSession() throws IOException {
        // Unlike the Open Mobile API, opening a session never fails here.
        return new Session();
    }
}
