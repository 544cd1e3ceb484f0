/*
 * Checked exception type that only carries a message, a cause, or both, through its three
 * Exception constructors.
 */
package com.selvavia.dataProc.actions;

public class FileProcessedException extends Exception {

    public

    FileProcessedException(Exception e) {
        super(e);
    }

    public

    FileProcessedException(String message) {
        super(message);
    }

    public

    FileProcessedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
