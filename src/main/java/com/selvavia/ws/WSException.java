package com.selvavia.ws;

/**
 * 
 * Web Service Exception when an exception occurs 
 *
 */
public class WSException extends Exception {

	public WSException(Throwable cause) {
		super(cause);
	}

	public WSException(String message) {
		super(message);
	}

	public WSException(String message, Throwable cause) {
		super(message, cause);
	}

}
