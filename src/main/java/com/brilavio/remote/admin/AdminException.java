/*
 * Checked exception that can be built with no arguments, with a message or around a wrapped cause.
 */
package com.brilavio.remote.admin;

public final class AdminException extends Exception {
    public AdminException() {
    }

    public AdminException(String disp) {
        super(disp);
    }

    public AdminException(Throwable cause) {
        super(cause);
    }
}
