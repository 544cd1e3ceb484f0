/*
 * Checked exception type that only carries a message, a cause, or both, through its three
 * Exception constructors.
 */
package com.selvavia.dataProc.actions;

public class NoFilesFoundException extends Exception {
    public

    NoFilesFoundException(Exception e) {
        super(e);
    }

    public

    NoFilesFoundException(String message) {
        super(message);
    }

    public

    NoFilesFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
