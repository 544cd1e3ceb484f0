package com.selvavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.niku.union.security.StringEncrypter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * Sensitive values read in clear or from Clarity's encryption, and Rego values converted to Clarity's encryption
 * 
 */
class EncryptionUtilsAESTest {

	@Test
	void sensitiveInfoIsTheClearValueOrTheDecryptedValue() throws Exception {
		assertEquals("plain", EncryptionUtilsAES.getSensitiveInfo("plain", null));

		String encrypted = StringEncrypter.getDefaultInstance().encrypt("secret");
		assertEquals("secret", EncryptionUtilsAES.getSensitiveInfo("***", encrypted));
	}

	@Test
	void regoValueConvertsToClarityEncryption() throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = EncryptionUtilsAES.getAesCipher(EncryptionUtilsAES.CipherMode.ENCRYPT, EncryptionUtilsAES.REGO_ALGORITHM,
				EncryptionUtilsAES.REGO_KEY_PASS, EncryptionUtilsAES.REGO_KEY_STRING, iv);
		byte[] encrypted = cipher.doFinal("s3cr€t".getBytes(StandardCharsets.UTF_8));
		byte[] regoValue = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, regoValue, 0, 16);
		System.arraycopy(encrypted, 0, regoValue, 16, encrypted.length);

		String ootb = EncryptionUtilsAES.convertRegoToOotb(Base64.getEncoder().encodeToString(regoValue));

		assertEquals("s3cr€t", StringEncrypter.getDefaultInstance().decrypt(ootb));
	}

}
