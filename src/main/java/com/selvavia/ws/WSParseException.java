/*
 * Checked exception for parse failures that can carry the raw response text alongside its message.
 */
package com.selvavia.ws;

public class WSParseException extends Exception {
	private String message;
	private String messageString;
	
	public WSParseException(Throwable cause) {
		super(cause);
	}

	public WSParseException(String message) {
		super(message);
		this.message = message;
	}

	public WSParseException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}
	
	public WSParseException(String message, Throwable cause, String messageString) {
		super(message, cause);
		this.message = message;
		this.messageString = messageString;
	}
	
	public String getMessageString() {
		return messageString;
	}

	public String getFullMessage() {
		// With only the cause constructor, both fields stay null, so this returns "null. Response:
		// null".
		return message + ". Response: " + messageString;
	}

}
