/* Stand-in for Clarity PPM's com.niku.dms.util.DMSException: a document-management error. */
package com.niku.dms.util;

/**
 * Document-management error
 * 
 */
public class DMSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * @param detail
	 *            Clarity's detail text (the stand-in keeps the message only)
	 */
	public DMSException(String message, String detail) {
		super(message);
	}

	public DMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
