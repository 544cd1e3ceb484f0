package com.selvavia.utils;

import com.niku.union.security.StringEncrypter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A set of static AES methods: reading sensitive values, converting values of the legacy Rego encryption to Clarity's
 * own (OOTB) StringEncrypter format, and building the AES cipher of encrypted import files.
 * <p>
 * <b>AES key:</b> {@link #getAesCipher} derives 48 bytes with PBKDF2WithHmacSHA256 (65536 iterations) from the key
 * string as password and the key pass phrase (UTF-8) as salt: the first 32 bytes are the AES-256 key, the last 16 the
 * IV used when none is given.
 * <p>
 * <b>Rego format:</b> Base64 of (16-byte random IV + ciphertext), the ciphertext being the UTF-8 value encrypted with
 * AES/CBC/PKCS5Padding under the key derived as above from the fixed Rego key string and pass phrase.
 */
public class EncryptionUtilsAES {

	/** The direction of a cipher. */
	public enum CipherMode { ENCRYPT, DECRYPT }

	static final String REGO_ALGORITHM = "AES/CBC/PKCS5Padding";
	static final String REGO_KEY_STRING = "RegoDataProcessorKey";
	static final String REGO_KEY_PASS = "RegoDataProcessorPass";

	/**
	 * Returns a sensitive value: the encrypted value decrypted with Clarity's StringEncrypter when it is set, otherwise
	 * the clear value.
	 *
	 * @param clearValue
	 *            the value stored in clear
	 * @param encryptedValue
	 *            the value stored encrypted by Clarity (the *_E column)
	 * @return the clear text of the sensitive value
	 * @throws EncryptionException
	 * @throws StringEncrypter.EncryptionException
	 *             when the encrypted value cannot be decrypted
	 */
	public static String getSensitiveInfo(String clearValue, String encryptedValue) throws EncryptionException, StringEncrypter.EncryptionException {
		if (encryptedValue == null || encryptedValue.isEmpty()) {
			return clearValue;
		}
		return StringEncrypter.getDefaultInstance().decrypt(encryptedValue);
	}

	/**
	 * Decrypts a value of the legacy Rego format (see the class comment) and encrypts it again with Clarity's
	 * StringEncrypter.
	 *
	 * @param regoEncrypted
	 *            the Rego encrypted value
	 * @return the value in StringEncrypter format; null (or empty) when regoEncrypted is null (or empty)
	 * @throws EncryptionException
	 *             when the value cannot be decrypted
	 * @throws StringEncrypter.EncryptionException
	 *             when the value cannot be encrypted again
	 */
	public static String convertRegoToOotb(String regoEncrypted) throws EncryptionException, StringEncrypter.EncryptionException {
		if (regoEncrypted == null || regoEncrypted.isEmpty()) {
			return regoEncrypted;
		}
		String clearValue;
		try {
			byte[] data = Base64.getDecoder().decode(regoEncrypted);
			Cipher cipher = getAesCipher(CipherMode.DECRYPT, REGO_ALGORITHM, REGO_KEY_PASS, REGO_KEY_STRING, Arrays.copyOf(data, 16));
			clearValue = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new EncryptionException("Unable to decrypt the Rego encrypted value. " + e.getMessage(), e);
		}
		return StringEncrypter.getDefaultInstance().encrypt(clearValue);
	}

	/**
	 * Builds an AES cipher whose key is derived from the key string and pass phrase (see the class comment).
	 *
	 * @param mode
	 *            encrypt or decrypt
	 * @param algorithm
	 *            the transformation, e.g. AES/CBC/PKCS5Padding
	 * @param keyPass
	 *            the key pass phrase, used as salt of the key derivation
	 * @param keyString
	 *            the key string, used as password of the key derivation
	 * @param iv
	 *            the 16-byte IV, or null to use the IV derived with the key
	 * @return the initialised cipher
	 * @throws EncryptionException
	 *             when the cipher cannot be built
	 */
	public static Cipher getAesCipher(CipherMode mode, String algorithm, String keyPass, String keyString, byte[] iv) throws EncryptionException {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(keyString.toCharArray(), keyPass.getBytes(StandardCharsets.UTF_8), 65536, 384);
			byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"),
					new IvParameterSpec(iv != null ? iv : Arrays.copyOfRange(derived, 32, 48)));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Unable to build the AES cipher. " + e.getMessage(), e);
		}
	}

}
