/*
 * Tests the PGP handling of the data processor with a key pair made once for the class. The public
 * key and the pass-phrase-locked private key are stored as two odf_ca_rego_conn_manager rows, and
 * their IDs go in static fields. Each test builds a process whose actions point at one of those
 * rows, runs it through DataProcessor.main or ClarityJob.runDataProcessor, and checks the files
 * and error columns. The encryption actions are added through encryptionAction, which adds a type
 * 23 action via DataActionImportTest.action. The extract and import actions call that helper
 * directly.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.gel.ClarityJob;
import com.niku.union.security.StringEncrypter;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.xml.XmlFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.S2K;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PGP: the Encryption action (23), and PGP in the delimited import (3) and
 * the file extract (14), with keys made here
 * 
 */
class DataActionEncryptionTest {
	/**
	 * Locks the private key made in pgpKey and in the subkey test. It is also stored with the key
	 * rows, so the decrypting actions can unlock the key.
	 */
	static final String PASS_PHRASE = "pass phrase";
	@TempDir
	static Path dir;
	/**
	 * Row IDs returned by TestDB.insert in keys(). They are the values of rego_encryption_key in
	 * the actions and are looked up by ID in wrongPassPhraseFailsTheDecryption.
	 */
	static long publicKey;
	static long privateKey;

	/**
	 * Runs once before any test, so all tests encrypt to, and decrypt with, the same 2048-bit key.
	 */
	@BeforeAll
	static void keys() throws Exception {
		PGPSecretKey secretKey = pgpKey();
		// The public half goes in armored, in the plain rego_public_key column.
		publicKey = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "pgp_public", "NAME", "PGP public key", "rego_public_key", armor(secretKey.getPublicKey()));
		// The private row uses the _e columns, with both the armored secret key and the pass
		// phrase encrypted by StringEncrypter. The subkey test stores its key in the plain
		// rego_private_key and rego_password columns instead, so both ways of storing a key are
		// run.
		privateKey = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "pgp_private", "NAME", "PGP private key", "rego_private_key_e",
				StringEncrypter.getDefaultInstance().encrypt(armor(secretKey)), "rego_password_e", StringEncrypter.getDefaultInstance().encrypt(PASS_PHRASE));
	}

	/**
	 * @return a new RSA key pair for PGP, its private key locked with PASS_PHRASE
	 */
	static PGPSecretKey pgpKey() throws PGPException {
		// Self-certifies the user ID with DEFAULT_CERTIFICATION and passes no hashed or unhashed
		// subpackets. It signs with RSA over SHA-256, uses a SHA-1 calculator for the secret key
		// checksum, and encrypts the secret part with AES-256 keyed from PASS_PHRASE.
		return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, rsa(), "test@localhost",
				new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).build(PASS_PHRASE.toCharArray()));
	}

	/**
	 * @return a new RSA key pair for PGP
	 */
	static BcPGPKeyPair rsa() throws PGPException {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// Public exponent 0x10001 (65537), a 2048-bit modulus, and a prime certainty of 80 for the
		// generated primes.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
		return new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
	}

	/**
	 * @return self-signature subpackets holding the key flags
	 */
	static PGPSignatureSubpacketVector flags(int keyFlags) {
		PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
		// The flags subpacket is marked non-critical (the false). The subkey test uses these
		// vectors as the hashed subpackets of the primary key's and the subkey's self-signatures.
		subpackets.setKeyFlags(false, keyFlags);
		return subpackets.generate();
	}

	/**
	 * @return the key (PGPPublicKey, PGPSecretKey or a key ring) in ASCII armor
	 */
	static String armor(Object key) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The armored stream must be closed before the bytes are read, because closing writes the
		// armor footer. The try block ends before the return for that reason.
		try (ArmoredOutputStream armored = new ArmoredOutputStream(bytes)) {
			// Anything that is not a PGPPublicKey or PGPSecretKey is cast to PGPKeyRing, so any
			// other type fails with ClassCastException.
			if (key instanceof PGPPublicKey) ((PGPPublicKey) key).encode(armored);
			else if (key instanceof PGPSecretKey) ((PGPSecretKey) key).encode(armored);
			else ((PGPKeyRing) key).encode(armored);
		}
		return bytes.toString();
	}

	/**
	 * Adds an Encryption action of the files by prefix and extension in path to a
	 * process: encrypts when the key row has no private key, else decrypts
	 */
	static long encryptionAction(String process, String code, long key, Path path, String prefix, String extension, int deleteFile, int armorAndCheck)
			throws Exception {
		// armorAndCheck drives both rego_pgp_armor and rego_pgp_integrity_check, so a test turns
		// both on or both off. rego_file_encryption is always 1 here, and the returned value is
		// the new action's ID.
		return DataActionImportTest.action(process, code, 23, "rego_encryption_key", key, "rego_file_encryption", 1, "rego_file_path", path.toString(),
				"rego_file_name_prefix", prefix, "rego_file_prefix_option", 2, "rego_file_extension", extension, "rego_delete_file", deleteFile, "rego_pgp_armor",
				armorAndCheck, "rego_pgp_integrity_check", armorAndCheck);
	}

	@Test
	void commandLineEncryptsAndDecryptsFiles() throws Exception {
		// Two files match prefix plain_ and extension .csv, so one encrypting action has to handle
		// several files.
		Path files = Files.createDirectories(dir.resolve("cl"));
		Files.writeString(files.resolve("plain_1.csv"), "a,b\n1,2\n");
		Files.writeString(files.resolve("plain_2.csv"), "c,d\n3,4\n");
		// deleteFile 1 on encryption removes each source after it is encrypted. The decrypting
		// action below matches the .pgp outputs and keeps them (deleteFile 0).
		encryptionAction("pgp_cl", "pgp_cl_encrypt", publicKey, files, "plain_", ".csv", 1, 1);
		encryptionAction("pgp_cl", "pgp_cl_decrypt", privateKey, files, "plain_", ".pgp", 0, 1);

		DataProcessor.main(TestDB.commandLine("pgp_cl"));

		assertFalse(Files.exists(files.resolve("plain_1.csv")));
		// Names grow by suffix at each step. For example, plain_1.csv is encrypted to
		// plain_1.csv.pgp, which is decrypted to plain_1.csv.pgp.txt, and the text comes back byte
		// for byte.
		assertEquals("a,b\n1,2\n", Files.readString(files.resolve("plain_1.csv.pgp.txt")));
		assertEquals("c,d\n3,4\n", Files.readString(files.resolve("plain_2.csv.pgp.txt")));
	}

	@Test
	void commandLineExtractsToPgpAndImportsTheFileBack() throws Exception {
		Path files = Files.createDirectories(dir.resolve("rt"));
		TestDB.execute("CREATE TABLE pgp_rows (name VARCHAR(60), qty NUMERIC)");
		TestDB.execute("INSERT INTO pgp_rows VALUES ('Ann', 3), ('Bob', 4.5)");
		// The type 14 extract writes the table as rows.csv with headers and encrypts it, armored,
		// to the public key row.
		DataActionImportTest.action("pgp_rt", "pgp_rt_x", 14, "rego_sql_text", "SELECT name, qty FROM pgp_rows", "rego_file_path", files.toString(),
				"rego_file_name_prefix", "rows", "rego_file_extension", "csv", "rego_file_line_separator", 1, "rego_file_include_headers", 1,
				"rego_extract_file_exists", 1, "rego_zero_extracts", 1, "rego_file_encryption", 1, "rego_encryption_key", publicKey, "rego_pgp_armor", 1,
				"rego_pgp_integrity_check", 1);
		// The type 3 import reads the same path, prefix and extension, so it picks up the
		// extract's encrypted output and decrypts it with the private key row.
		long importID = DataActionImportTest.action("pgp_rt", "pgp_rt_i", 3, "rego_file_path", files.toString(), "rego_file_name_prefix", "rows",
				"rego_file_extension", "csv", "rego_file_encryption", 1, "rego_encryption_key", privateKey);
		DataActionImportTest.fields(importID, "pgp_rt_i", false, "im_name name string", "im_qty qty number");

		DataProcessor.main(TestDB.commandLine("pgp_rt"));

		// The encrypted file keeps the plain .csv name; the armor header shows the content is a
		// PGP message and not CSV text.
		assertTrue(Files.readString(files.resolve("rows.csv")).startsWith("-----BEGIN PGP MESSAGE-----"));
		// Both sides are read through the same helper, so 'Ann' 3 and 'Bob' 4.5 must survive
		// extract, encryption, decryption and import with their types.
		assertEquals(DataActionImportTest.rows("SELECT name, qty FROM pgp_rows ORDER BY name"),
				DataActionImportTest.rows("SELECT im_name, im_qty FROM odf_ca_pgp_rt_i ORDER BY im_name"));
	}

	@Test
	void clarityJobEncryptsAndDecryptsWithoutArmorOrIntegrityCheck() throws Exception {
		Path files = Files.createDirectories(dir.resolve("gel"));
		Files.writeString(files.resolve("data.txt"), "x|y");
		// With armor and the integrity check both off, the output is binary. The decrypting action
		// finds it by prefix data and extension .pgp.
		encryptionAction("pgp_gel", "pgp_gel_encrypt", publicKey, files, "data", ".txt", 0, 0);
		encryptionAction("pgp_gel", "pgp_gel_decrypt", privateKey, files, "data", ".pgp", 0, 0);

		// Runs the same action types through the XML request entry point instead of the command
		// line.
		ClarityJob.runDataProcessor(new XmlFile("<request><processes><process processID=\"pgp_gel\"/></processes></request>").getDocument(), new HashMap<>());

		// Read as ISO_8859_1 because that charset maps every byte to a character, so the binary
		// file can be read without decoding errors. The check is only that it lacks the armor's
		// leading dashes.
		assertFalse(Files.readString(files.resolve("data.txt.pgp"), StandardCharsets.ISO_8859_1).startsWith("-----"));
		assertEquals("x|y", Files.readString(files.resolve("data.txt.pgp.txt")));
	}

	@Test
	void encryptsToTheEncryptionSubkeyOfAKeyMadeAsGpgDoes() throws Exception {
		// The primary key carries only CERTIFY_OTHER, so it may not encrypt. Encryption to this
		// ring must choose the subkey added below.
		PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsa(), "gpg@localhost",
				new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), flags(KeyFlags.CERTIFY_OTHER), null,
				new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).build(PASS_PHRASE.toCharArray()));
		generator.addSubKey(rsa(), flags(KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE), null);
		// the decrypting row holds the subkey's secret only, the primary key as a stub (gpg --export-secret-subkeys)
		Iterator<PGPSecretKey> keys = generator.generateSecretKeyRing().getSecretKeys();
		PGPPublicKey primary = keys.next().getPublicKey();
		// NULL cipher with a GNU dummy S2K of kind noPrivateKey makes a secret key packet with no
		// private material, wrapping only the primary's public packet.
		PGPSecretKey stub = new PGPSecretKey(new SecretKeyPacket(primary.getPublicKeyPacket(), SymmetricKeyAlgorithmTags.NULL, SecretKeyPacket.USAGE_CHECKSUM,
				S2K.gnuDummyS2K(S2K.GNUDummyParams.noPrivateKey()), null, null), primary);
		// This ring can only decrypt with its subkey, so the decrypting action has to find the
		// secret key by the subkey ID named in the message.
		long subkey = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "pgp_gpg_subkey", "NAME", "PGP subkey", "rego_private_key",
				armor(new PGPSecretKeyRing(List.of(stub, keys.next()))), "rego_password", PASS_PHRASE);
		// The encrypting row gets the full public ring, primary and subkey, and not a single key.
		long gpgPublic = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "pgp_gpg_public", "NAME", "PGP gpg public key", "rego_public_key",
				armor(generator.generatePublicKeyRing()));
		Path files = Files.createDirectories(dir.resolve("gpg"));
		Files.writeString(files.resolve("gpg.csv"), "e,f");
		encryptionAction("pgp_gpg", "pgp_gpg_encrypt", gpgPublic, files, "gpg", ".csv", 0, 1);
		encryptionAction("pgp_gpg", "pgp_gpg_decrypt", subkey, files, "gpg", ".pgp", 0, 1);

		DataProcessor.main(TestDB.commandLine("pgp_gpg"));

		// Decryption succeeds only if encryption targeted the subkey, since the primary's secret
		// is absent from the decrypting row.
		assertEquals("e,f", Files.readString(files.resolve("gpg.csv.pgp.txt")));
	}

	@Test
	void encryptionThatCannotReplaceItsTargetKeepsTheSource() throws Exception {
		Path files = Files.createDirectories(dir.resolve("busy"));
		Files.writeString(files.resolve("busy.csv"), "x");
		// The directory is given a child, so it is not empty and a file cannot take its name.
		Files.createDirectories(files.resolve("busy.csv.pgp/kept")); // the encrypted file's place is taken
		// deleteFile is 1, so the check below shows the source is kept when writing the encrypted
		// file fails.
		encryptionAction("pgp_busy", "pgp_busy_encrypt", publicKey, files, "busy", ".csv", 1, 1);

		DataProcessor.main(TestDB.commandLine("pgp_busy"));

		assertEquals("x", Files.readString(files.resolve("busy.csv")));
		// The failed step marks the whole process row as in error.
		assertEquals(1, ((Number) TestDB.value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE CODE = 'pgp_busy'")).intValue());
	}

	@Test
	void wrongPassPhraseFailsTheDecryption() throws Exception {
		Path files = Files.createDirectories(dir.resolve("err"));
		Files.writeString(files.resolve("secret.csv"), "x");
		// Copies the good encrypted private key from the privateKey row but pairs it with a wrong
		// plain rego_password, so only the pass phrase differs.
		long wrongPass = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "pgp_wrong", "NAME", "PGP wrong pass phrase", "rego_private_key_e",
				TestDB.value("SELECT rego_private_key_e FROM odf_ca_rego_conn_manager WHERE ID = ?", privateKey), "rego_password", "wrong");
		encryptionAction("pgp_err", "pgp_err_encrypt", publicKey, files, "secret", ".csv", 0, 1);
		long decryptID = encryptionAction("pgp_err", "pgp_err_decrypt", wrongPass, files, "secret", ".pgp", 0, 1);

		DataProcessor.main(TestDB.commandLine("pgp_err"));

		// The error is recorded on the decrypting action's own row, with the message from
		// unlocking the secret key.
		assertTrue(TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_action WHERE rego_is_error = 1 AND ID = ?", decryptID).toString()
				.contains("checksum mismatch"));
		// No decrypted file is left behind after the failure.
		assertFalse(Files.exists(files.resolve("secret.csv.pgp.txt")));
	}
}
