/*
 * Checked exception that can be built with no arguments or with a message.
 */
package com.brilavio.remote.admin;

public final class ScriptException extends Exception {
    public ScriptException() {
    }

    public ScriptException(String disp) {
        super(disp);
    }
}
