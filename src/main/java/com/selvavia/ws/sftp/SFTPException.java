package com.selvavia.ws.sftp;

/**
 * Thrown when an SFTP connection or transfer fails.
 */
public class SFTPException extends Exception {

	public SFTPException(String message, Throwable t) {
		super(message, t);
	}

	public SFTPException(Throwable t) {
		super(t);
	}

}
