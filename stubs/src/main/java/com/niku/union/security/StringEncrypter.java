/* Stand-in for Clarity PPM's com.niku.union.security.StringEncrypter: reversible AES encryption with a fixed stand-in key, Base64 text. */
package com.niku.union.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clarity's out-of-the-box string encryption. The stand-in uses AES/GCM with a
 * fixed key; the output is Base64 of the random IV followed by the cipher text.
 * 
 */
public class StringEncrypter {

	private static final StringEncrypter DEFAULT_INSTANCE = new StringEncrypter();
	private static final SecretKeySpec KEY = new SecretKeySpec("ClarityStandIn16".getBytes(StandardCharsets.UTF_8), "AES");
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encryption failure
	 */
	public static class EncryptionException extends Exception {

		private static final long serialVersionUID = 1L;

		public EncryptionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static StringEncrypter getDefaultInstance() throws EncryptionException {
		return DEFAULT_INSTANCE;
	}

	/**
	 * @param value
	 * @return the encrypted value as Base64 (null stays null)
	 * @throws EncryptionException
	 */
	public String encrypt(String value) throws EncryptionException {
		if (value == null) return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	/**
	 * @param value
	 *            A value made by encrypt
	 * @return the clear value (null stays null)
	 * @throws EncryptionException
	 */
	public String decrypt(String value) throws EncryptionException {
		if (value == null) return null;
		try {
			byte[] bytes = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException("Unable to decrypt: " + e.getMessage(), e);
		}
	}
}
