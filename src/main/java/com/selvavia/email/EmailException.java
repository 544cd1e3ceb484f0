package com.selvavia.email;

/**
 * Thrown when an email cannot be built or sent.
 */
public class EmailException extends Exception {

	public EmailException(String message) {
		super(message);
	}

	public EmailException(String message, Throwable t) {
		super(message, t);
	}

}
