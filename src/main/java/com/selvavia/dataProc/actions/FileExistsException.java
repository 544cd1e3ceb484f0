/*
 * Checked exception type that only carries a message, a cause, or both, through its three
 * Exception constructors.
 */
package com.selvavia.dataProc.actions;

public class FileExistsException extends Exception {

    public

    FileExistsException(Exception e) {
        super(e);
    }

    public

    FileExistsException(String message) {
        super(message);
    }

    public

    FileExistsException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
