/* Replacement for Rego Consulting's com.regoconsulting.crypto.PGPUtility (the maker's own jar, not to be had): the members the
 * Data Processor calls by reflection, doing the OpenPGP work with BouncyCastle (bcpg-jdk18on). */
package com.regoconsulting.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Encrypts to an OpenPGP public key and decrypts with the matching private key.
 * Inputs and outputs are file paths (String) or streams; keys are ASCII-armored
 * or binary key streams. The streams given are closed when done.
 * 
 */
public class PGPUtility {

	/**
	 * Encrypts the input to the first key of the public key ring(s) whose flags
	 * allow encryption, a subkey before a primary key
	 * 
	 * @param out
	 *            the output path or OutputStream
	 * @param in
	 *            the input path or InputStream
	 * @param publicKey
	 *            an InputStream holding the public key
	 * @param armor
	 *            true writes ASCII armor
	 * @param withIntegrityCheck
	 *            true adds a modification detection code
	 * @param compress
	 *            true compresses (ZIP) the data before encryption
	 * @param fileName
	 *            the file name stored with the data
	 * @throws IOException
	 * @throws PGPException
	 *             when the key holds no encryption key or encryption fails
	 */
	public static void encryptWithKey(Object out, Object in, Object publicKey, boolean armor, boolean withIntegrityCheck, boolean compress, String fileName)
			throws IOException, PGPException {
		PGPPublicKey encryptionKey = null;
		try (InputStream keyIn = PGPUtil.getDecoderStream((InputStream) publicKey)) {
			for (PGPPublicKeyRing keyRing : new PGPPublicKeyRingCollection(keyIn, new BcKeyFingerprintCalculator())) {
				for (PGPPublicKey key : keyRing) {
					if (key.isEncryptionKey() && allowsEncryption(key) && (encryptionKey == null || encryptionKey.isMasterKey() && !key.isMasterKey())) encryptionKey = key;
				}
			}
		}
		if (encryptionKey == null) throw new PGPException("The public key holds no encryption key");

		try (InputStream input = input(in); OutputStream output = output(out)) {
			OutputStream target = armor ? new ArmoredOutputStream(output) : output;
			PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
					.setWithIntegrityPacket(withIntegrityCheck).setSecureRandom(new SecureRandom()));
			encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey));
			OutputStream encrypted = encryptor.open(target, new byte[1 << 16]);
			PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(compress ? CompressionAlgorithmTags.ZIP : CompressionAlgorithmTags.UNCOMPRESSED);
			OutputStream literal = new PGPLiteralDataGenerator().open(compressor.open(encrypted), PGPLiteralData.BINARY, fileName, new Date(), new byte[1 << 16]);
			input.transferTo(literal);
			literal.close();
			compressor.close();
			encrypted.close();
			target.close();
		}
	}

	/**
	 * Decrypts the input with the private key it was encrypted to
	 * 
	 * @param out
	 *            the output path or OutputStream
	 * @param in
	 *            the input path or InputStream (armored or binary)
	 * @param privateKey
	 *            an InputStream holding the secret key ring(s)
	 * @param passPhrase
	 *            the pass phrase of the private key
	 * @throws IOException
	 * @throws PGPException
	 *             when no key fits, the pass phrase is wrong or the integrity
	 *             check fails
	 */
	public static void decryptWithKey(Object out, Object in, Object privateKey, char[] passPhrase) throws IOException, PGPException {
		PGPSecretKeyRingCollection secretKeys;
		try (InputStream keyIn = PGPUtil.getDecoderStream((InputStream) privateKey)) {
			secretKeys = new PGPSecretKeyRingCollection(keyIn, new BcKeyFingerprintCalculator());
		}

		try (InputStream input = PGPUtil.getDecoderStream(input(in))) {
			for (PGPEncryptedData data : (PGPEncryptedDataList) new BcPGPObjectFactory(input).nextObject()) {
				PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) data;
				PGPSecretKey secretKey = secretKeys.getSecretKey(encrypted.getKeyID());
				if (secretKey == null) continue;

				BcPublicKeyDataDecryptorFactory decryptor = new BcPublicKeyDataDecryptorFactory(
						secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passPhrase)));
				Object content = new BcPGPObjectFactory(encrypted.getDataStream(decryptor)).nextObject();
				if (content instanceof PGPCompressedData) {
					content = new BcPGPObjectFactory(((PGPCompressedData) content).getDataStream()).nextObject();
				}
				try (OutputStream output = output(out)) {
					((PGPLiteralData) content).getDataStream().transferTo(output);
				}
				if (encrypted.isIntegrityProtected() && !encrypted.verify()) throw new PGPException("The message failed the integrity check");
				return;
			}
			throw new PGPException("None of the private keys fits the message");
		}
	}

	/**
	 * @return the version of this utility and of BouncyCastle
	 */
	public static String getVersion() {
		return "PGPUtility replacement 1.0, BouncyCastle " + new BouncyCastleProvider().getVersionStr();
	}

	/**
	 * @return true unless the key's signatures carry key flags and none of them
	 *         allows encryption (keys without flags go by their algorithm)
	 */
	private static boolean allowsEncryption(PGPPublicKey key) {
		boolean flagged = false;
		for (Iterator<PGPSignature> signatures = key.getSignatures(); signatures.hasNext();) {
			PGPSignatureSubpacketVector subpackets = signatures.next().getHashedSubPackets();
			if (subpackets == null || !subpackets.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) continue;
			if ((subpackets.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0) return true;
			flagged = true;
		}
		return !flagged;
	}

	private static InputStream input(Object in) throws IOException {
		return in instanceof InputStream ? (InputStream) in : new FileInputStream((String) in);
	}

	private static OutputStream output(Object out) throws IOException {
		return out instanceof OutputStream ? (OutputStream) out : new FileOutputStream((String) out);
	}
}
