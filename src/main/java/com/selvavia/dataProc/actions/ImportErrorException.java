/*
 * Checked exception type that only carries a message, a cause, or both, through its three
 * Exception constructors.
 */
package com.selvavia.dataProc.actions;

public class ImportErrorException extends Exception {

    public

    ImportErrorException(Exception e) {
        super(e);
    }

    public

    ImportErrorException(String message) {
        super(message);
    }

    public

    ImportErrorException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
