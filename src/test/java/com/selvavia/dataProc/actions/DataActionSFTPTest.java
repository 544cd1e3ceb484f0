package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.niku.dms.util.FileUtil;
import com.niku.union.gel.ClarityJob;
import com.niku.union.security.StringEncrypter;
import com.regoconsulting.crypto.PGPUtility;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.ws.sftp.TestSftpServer;
import com.selvavia.xml.XmlFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bouncycastle.openpgp.PGPSecretKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * SFTP action (22): get and put against a local SFTP server, from the command
 * line and from the Clarity job
 * 
 */
class DataActionSFTPTest {
	@TempDir
	static Path dir;
	static TestSftpServer server;
	static long passwordConn;
	static long keyConn;

	@BeforeAll
	static void start() throws Exception {
		server = new TestSftpServer(dir);
		// Connection type 10 logs in with a password; type 11 below uses the encrypted SSH private
		// key.
		passwordConn = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "sftp_pw", "NAME", "SFTP password", "rego_conn_type", 10, "rego_host", "127.0.0.1",
				"rego_user", TestSftpServer.USER, "rego_password", TestSftpServer.PASSWORD, "rego_port", server.port);
		keyConn = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "sftp_key", "NAME", "SFTP key", "rego_conn_type", 11, "rego_host", "127.0.0.1",
				"rego_user", TestSftpServer.USER, "rego_ssh_key_e", StringEncrypter.getDefaultInstance().encrypt(server.privateKey), "rego_port", server.port);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Adds an SFTP action to a process (1 get from remote to local, 2 put from
	 * local to remote) that deletes the source after the transfer
	 */
	static long sftpAction(String process, String code, long connection, int sftpAction, String from, String prefix, int prefixOption, String extension, String to,
			int noFilesOption) throws Exception {
		// Type 22 with rego_delete_file 1, so each test can check that the transferred sources are
		// gone.
		return DataActionImportTest.action(process, code, 22, "rego_connection", connection, "rego_sftp_action", sftpAction, "rego_file_path", from,
				"rego_file_name_prefix", prefix, "rego_file_prefix_option", prefixOption, "rego_file_extension", extension, "rego_sftp_destination", to,
				"rego_no_files_found_option", noFilesOption, "rego_delete_file", 1);
	}

	@Test
	void commandLinePutsByPrefixAndGetsByName() throws Exception {
		Path local = Files.createDirectories(dir.resolve("cl"));
		Files.writeString(local.resolve("out_1.csv"), "one");
		Files.writeString(local.resolve("out_2.csv"), "two");
		Files.writeString(local.resolve("other.csv"), "other");
		Files.createDirectories(server.root.resolve("inbox"));
		Files.writeString(Files.createDirectories(server.root.resolve("outbox")).resolve("report.csv"), "report");
		Files.writeString(server.root.resolve("outbox/report_old.csv"), "old");
		// Prefix option 2 takes out_1.csv and out_2.csv by prefix and leaves other.csv both
		// locally and remotely.
		sftpAction("sftp_cl", "sftp_cl_put", passwordConn, 2, local.toString(), "out_", 2, ".csv", "/inbox", 1);
		// Prefix option 1 takes only "report" + ".csv" = report.csv, so report_old.csv stays on
		// the server.
		sftpAction("sftp_cl", "sftp_cl_get", keyConn, 1, "/outbox", "report", 1, ".csv", local.toString(), 1);

		DataProcessor.main(TestDB.commandLine("sftp_cl"));

		assertEquals("one", Files.readString(server.root.resolve("inbox/out_1.csv")));
		assertEquals("two", Files.readString(server.root.resolve("inbox/out_2.csv")));
		assertFalse(Files.exists(server.root.resolve("inbox/other.csv")));
		assertFalse(Files.exists(local.resolve("out_1.csv")));
		assertTrue(Files.exists(local.resolve("other.csv")));
		assertEquals("report", Files.readString(local.resolve("report.csv")));
		assertFalse(Files.exists(server.root.resolve("outbox/report.csv")));
		assertTrue(Files.exists(server.root.resolve("outbox/report_old.csv")));
	}

	@Test
	void clarityJobLoadsJSchAndPGPFromTheKnowledgeStore() throws Exception {
		PGPSecretKey pgpKey = DataActionEncryptionTest.pgpKey();
		long keyID = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "sftp_pgp", "NAME", "SFTP PGP key", "rego_private_key", DataActionEncryptionTest.armor(pgpKey),
				"rego_password", DataActionEncryptionTest.PASS_PHRASE);
		Path remote = Files.createDirectories(server.root.resolve("gelbox"));
		Files.writeString(remote.resolve("enc_1.csv"), "n,q\nAnn,3\n");
		PGPUtility.encryptWithKey(remote.resolve("enc_1.csv.pgp").toString(), remote.resolve("enc_1.csv").toString(),
				new ByteArrayInputStream(DataActionEncryptionTest.armor(pgpKey.getPublicKey()).getBytes()), true, true, true, "enc_1.csv");
		Path local = Files.createDirectories(dir.resolve("gel"));
		// The extension "pgp" is given without a dot; option 3 makes an empty folder an error, as
		// the last tests show.
		sftpAction("sftp_gel", "sftp_gel_get", passwordConn, 1, "/gelbox", "enc_", 2, "pgp", local.toString(), 3);
		// The decrypt writes enc_1.csv.pgp.txt and removes the .pgp file.
		DataActionEncryptionTest.encryptionAction("sftp_gel", "sftp_gel_decrypt", keyID, local, "enc_", "pgp", 1, 1);

		ByteArrayOutputStream pgpJar = new ByteArrayOutputStream();
		// A jar holding only PGPUtility.class, to be served from the knowledge store.
		try (JarOutputStream jar = new JarOutputStream(pgpJar)) {
			jar.putNextEntry(new JarEntry("com/regoconsulting/crypto/PGPUtility.class"));
			jar.write(PGPUtility.class.getResourceAsStream("PGPUtility.class").readAllBytes());
		}
		// ON CONFLICT keeps this from failing when folder 0 already exists.
		TestDB.execute("INSERT INTO CLB_DMS_FOLDERS (ID, NAME, PATH_NAME) VALUES (0, 'Data Processor', '/Root/DMS/KS') ON CONFLICT DO NOTHING");
		// Reads the jar file JSch was loaded from, so JSch must come from a jar on the test class
		// path.
		storeInKnowledgeStore("sftp_jsch.jar", Files.readAllBytes(Path.of(JSch.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
		storeInKnowledgeStore("sftp_pgp.jar", pgpJar.toByteArray());
		Map<String, Object> variables = new HashMap<>(Map.of("jschClassName", "com.jcraft.jsch.JSch", "dataProcessorJschJarFilePath", "sftp_jsch.jar", "pgpClassName",
				"com.regoconsulting.crypto.PGPUtility", "dataProcessorPgpJarFilePath", "sftp_pgp.jar"));

		// Clarity's class loader here has neither JSch nor PGPUtility: the code must load them from the knowledge store
		ClassLoader testLoader = getClass().getClassLoader();
		// Parent null and child-first: classes come from DataProcessor's code source, then from
		// the test loader, except com.jcraft and com.regoconsulting, which fail so they must come
		// from the knowledge store jars.
		try (URLClassLoader clarityLoader = new URLClassLoader(new URL[] { DataProcessor.class.getProtectionDomain().getCodeSource().getLocation() }, null) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Held under the per-name loading lock, as ClassLoader.loadClass does, so two
				// threads cannot define the same class twice.
				synchronized (getClassLoadingLock(name)) {
					if (name.startsWith("com.jcraft.") || name.startsWith("com.regoconsulting.")) throw new ClassNotFoundException(name);
					Class<?> loaded = findLoadedClass(name);
					try {
						return loaded != null ? loaded : findClass(name);
					} catch (ClassNotFoundException e) {
						return testLoader.loadClass(name);
					}
				}
			}
		}) {
			// Called by reflection so that ClarityJob, and the classes it links, are loaded by
			// clarityLoader and not by the test loader.
			clarityLoader.loadClass(ClarityJob.class.getName()).getMethod("runDataProcessor", Document.class, Map.class).invoke(null,
					new XmlFile("<request><processes><process processID=\"sftp_gel\"/></processes></request>").getDocument(), variables);
		}

		assertEquals("n,q\nAnn,3\n", Files.readString(local.resolve("enc_1.csv.pgp.txt")));
		assertFalse(Files.exists(local.resolve("enc_1.csv.pgp")));
		assertFalse(Files.exists(remote.resolve("enc_1.csv.pgp")));
	}

	private static void storeInKnowledgeStore(String fileName, byte[] data) throws Exception {
		// The file is placed in folder 0, created above.
		long versionID = TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", TestDB.insert("CLB_DMS_FILES", "NAME", fileName, "PARENT_FOLDER_ID", 0), "BYTE_SIZE", data.length);
		FileUtil.storeFileData(versionID, data, false);
	}

	@Test
	void wrongPasswordAndNothingToTransferAreErrors() throws Exception {
		long wrongConn = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "sftp_wrong", "NAME", "SFTP wrong password", "rego_conn_type", 10, "rego_host", "127.0.0.1",
				"rego_user", TestSftpServer.USER, "rego_password", "wrong", "rego_port", server.port);
		// The wrong password fails the login, so the error ends up on the process record as "Auth
		// fail".
		sftpAction("sftp_wrong", "sftp_wrong_get", wrongConn, 1, "/empty", "x", 1, "csv", dir.toString(), 1);
		// With option 3 an empty /empty folder is an error recorded on the action.
		long noneAction = sftpAction("sftp_none", "sftp_none_get", passwordConn, 1, "/empty", "none", 2, "csv", dir.toString(), 3);
		Files.createDirectories(server.root.resolve("empty"));

		DataProcessor.main(TestDB.commandLine("sftp_wrong"));
		DataProcessor.main(TestDB.commandLine("sftp_none"));

		assertTrue(TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_processor WHERE rego_is_error = 1 AND CODE = 'sftp_wrong'").toString()
				.contains("Auth fail"));
		assertTrue(TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_action WHERE rego_is_error = 1 AND ID = ?", noneAction).toString()
				.contains("No files were found"));
	}

	@Test
	void getWithPrefixStarTakesTheFilesOnly() throws Exception {
		// Creates star/sub and the file star/a.csv next to it; prefix "*" must take a.csv and skip
		// the sub directory without error.
		Files.writeString(Files.createDirectories(server.root.resolve("star/sub")).resolveSibling("a.csv"), "a");
		Path local = Files.createDirectories(dir.resolve("star"));
		long actionID = sftpAction("sftp_star", "sftp_star_get", passwordConn, 1, "/star", "*", 2, "csv", local.toString(), 1);

		DataProcessor.main(TestDB.commandLine("sftp_star"));

		assertEquals("a", Files.readString(local.resolve("a.csv")));
		assertEquals(0, ((Number) TestDB.value("SELECT rego_is_error FROM odf_ca_rego_data_action WHERE ID = ?", actionID)).intValue());
	}
}
