package com.selvavia.utils;

/**
 * Thrown when a value or a file cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable t) {
		super(message, t);
	}

	public EncryptionException(Throwable t) {
		super(t);
	}

}
