/* Stand-in for Clarity PPM's com.niku.union.exceptions.DMSException: a file store failure thrown by FileUtil. */
package com.niku.union.exceptions;

/**
 * File store failure
 * 
 */
public class DMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMSException(String message) {
		super(message);
	}
}
