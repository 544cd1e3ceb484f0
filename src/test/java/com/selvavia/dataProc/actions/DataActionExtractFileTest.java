/*
 * Tests the Extract File action (type 14). Each case builds a process in the database with
 * process(), runs it through DataProcessor.main or ClarityJob.runDataProcessor, then checks the
 * written files, the Knowledge Store tables and two markers. Every process ends with a second
 * action that inserts its code into extract5_marks: marked() shows whether the run got past the
 * extract, and isError() reads the processor's error flag. The tables and rows are shared by all
 * tests and by DataActionExtractExcelTest, so each case uses its own process code.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.ClarityJob;
import com.niku.union.gel.GELContext;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extract File (14): query rows to delimited files, their options and the
 * Knowledge Store copy
 * 
 */
public class DataActionExtractFileTest {

	/**
	 * Per-test directory, so that each test's files start absent.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void rows() throws Exception {
		// The IF NOT EXISTS clauses and the guarded insert let this run more than once. Group a
		// holds ids 1 and 2 (2 has a NULL amount and a name containing ';'), and group b holds ids
		// 3 to 5.
		TestDB.execute("CREATE TABLE IF NOT EXISTS extract5_rows (id INT, grp VARCHAR(10), name VARCHAR(60), amount NUMERIC);"
				+ "CREATE TABLE IF NOT EXISTS extract5_marks (code VARCHAR(60));"
				+ "INSERT INTO extract5_rows SELECT * FROM (VALUES (1, 'a', 'Zoë', 12.5), (2, 'a', 'Bob; Jr.', NULL), (3, 'b', 'C', 1), (4, 'b', 'D', 2), (5, 'b', 'E', 3)) v "
				+ "WHERE NOT EXISTS (SELECT 1 FROM extract5_rows)");
	}

	/**
	 * A process with one extract action (defaults overridden by the given
	 * rego_* columns) followed by an action that marks the process code in
	 * extract5_marks
	 */
	static void process(String code, Path dir, Object... columns) throws Exception {
		long processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", code, "NAME", code);
		// Gives ${grp} in the SQL the value a for this process.
		TestDB.insert("odf_ca_rego_data_params", "CODE", code + "_p", "NAME", "grp", "rego_parameter_name", "grp", "rego_parameter_value", "a", "rego_data_process", processID);
		// The extract is sort order 1 and the mark action is 2, so the mark only happens if the
		// process goes on after the extract.
		Object[] defaults = { "CODE", code + "_x", "NAME", "Extract", "ODF_PARENT_ID", processID, "rego_action_type", 14, "rego_sort_order", 1,
				"rego_sql_text", "SELECT id, name, amount FROM extract5_rows WHERE grp = ${grp} ORDER BY id", "rego_file_path", dir.toString(),
				"rego_file_name_prefix", code, "rego_file_extension", "csv", "rego_file_delimiter", ",", "rego_file_line_separator", 1,
				"rego_file_encoding", "UTF_8", "rego_extract_file_exists", 1, "rego_zero_extracts", 1 };
		Map<String, Object> action = new LinkedHashMap<String, Object>();
		// Defaults are put first and the caller's pairs second. A repeated key keeps its first
		// position but takes the later value; for example "rego_file_delimiter", ";" replaces ",".
		// An odd-length columns array fails on pairs[i + 1].
		for (Object[] pairs : new Object[][] { defaults, columns }) {
			for (int i = 0; i < pairs.length; i += 2) {
				action.put((String) pairs[i], pairs[i + 1]);
			}
		}
		// Flattens the merged map back into the alternating name, value list that TestDB.insert
		// takes.
		TestDB.insert("odf_ca_rego_data_action", action.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray());
		TestDB.insert("odf_ca_rego_data_action", "CODE", code + "_m", "NAME", "Mark", "ODF_PARENT_ID", processID, "rego_action_type", 2, "rego_sort_order", 2,
				"rego_is_commit", 1, "rego_sql_text", "INSERT INTO extract5_marks VALUES ('" + code + "')");
	}

	@AfterEach
	void filesInFileStore() {
		// Clears the properties set by knowledgeStoreCopyReadsBackInGel, so later tests do not see
		// them. @AfterEach runs even when that test fails.
		System.clearProperty("clarity.filesInDatabase");
		System.clearProperty("clarity.install.dir");
	}

	static boolean marked(String code) throws Exception {
		// The cast to Long relies on COUNT(*) coming back as a Long. Exactly one mark counts as
		// marked.
		return (Long) TestDB.value("SELECT COUNT(*) FROM extract5_marks WHERE code = ?", code) == 1;
	}

	static boolean isError(String code) throws Exception {
		return ((Number) TestDB.value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE code = ?", code)).intValue() == 1;
	}

	@Test
	public void commandLineWritesDelimitedFile() throws Exception {
		// Line separator 3 gives CRLF, ISO_8859_1 writes Zoë with one byte per character, and the
		// embed character quotes every field, including headers and the empty NULL amount.
		process("ext5_cl", dir, "rego_file_date_stamp", "_yyyyMMdd", "rego_file_delimiter", ";", "rego_file_line_separator", 3, "rego_file_encoding", "ISO_8859_1",
				"rego_file_include_headers", 1, "rego_file_data_embed_char", "\"");

		DataProcessor.main(TestDB.commandLine("ext5_cl"));

		// The date stamp pattern is applied to the current date and placed between prefix and
		// extension. For example, ext5_cl plus _20240301 gives ext5_cl_20240301.csv.
		Path file = dir.resolve("ext5_cl_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
		assertEquals("\"id\";\"name\";\"amount\"\r\n\"1\";\"Zoë\";\"12.5\"\r\n\"2\";\"Bob; Jr.\";\"\"\r\n", Files.readString(file, StandardCharsets.ISO_8859_1));
		assertTrue(marked("ext5_cl"));
	}

	@Test
	public void knowledgeStoreCopyReadsBackInGel() throws Exception {
		long folderID = TestDB.insert("CLB_DMS_FOLDERS", "NAME", "ext5_folder", "PATH_NAME", "/Root/DMS/KS");
		// Grants principal 1 the FOLDER_VIEW permission on the new folder.
		TestDB.insert("CMN_SEC_ASSGND_OBJ_PERM", "PRINCIPAL_ID", 1, "PRINCIPAL_TYPE", "USER", "OBJECT_TYPE", "CLB_DMS_FOLDERS", "OBJECT_INSTANCE_ID", folderID,
				"PERMISSION_CODE", "FOLDER_VIEW");
		process("ext5_ks", dir, "rego_ks_folder_id", folderID);
		System.setProperty("clarity.filesInDatabase", "true"); // copies kept in CLB_DMS_FILE_STORE, read back through clarity.install.dir
		System.setProperty("clarity.install.dir", dir.toString());
		XmlFile payload = new XmlFile("<request><processes><process processID=\"ext5_ks\"/></processes></request>");

		ClarityJob.runDataProcessor(payload.getDocument(), new HashMap<String, Object>()); // the second run replaces the first copy
		Map<String, Object> variables = new HashMap<String, Object>();
		// A fresh variables map for the second run, which is later handed to the GELContext that
		// reads the file back.
		ClarityJob.runDataProcessor(payload.getDocument(), variables);

		// After two runs there is still one file row, and one permission row for it, in the
		// folder.
		assertEquals(1L, TestDB.value("SELECT COUNT(*) FROM CLB_DMS_FILES WHERE PARENT_FOLDER_ID = ? AND NAME = 'ext5_ks.csv'", folderID));
		assertEquals(1L, TestDB.value("SELECT COUNT(*) FROM CMN_SEC_ASSGND_OBJ_PERM P JOIN CLB_DMS_FILES F ON F.ID = P.OBJECT_INSTANCE_ID AND P.OBJECT_TYPE = 'CLB_DMS_FILES' "
				+ "WHERE F.PARENT_FOLDER_ID = ?", folderID));
		try (Connection conn = ConnectionContext.getContext("niku").getConnection(0)) {
			DataProcessor dataProcessor = new DataProcessor();
			// The context uses the admin session and the variables from the second run, and is
			// initialized before getKnowledgeStoreFile is called.
			dataProcessor.initialize(new GELContext(conn, DbVendorType.POSTGRES, UserSessionControllerFactory.getInstance().init("admin"), variables), 0);
			File ksFile = dataProcessor.getKnowledgeStoreFile("ext5_folder", "ext5_ks.csv");
			dataProcessor.close();
			// No headers are set, so the copy holds only the two group a rows.
			assertEquals("1,Zoë,12.5\n2,Bob; Jr.,\n", Files.readString(ksFile.toPath()));
		}
	}

	@Test
	public void fileExistsOptions() throws Exception {
		// Each option starts from an existing file holding "old", so the value of
		// rego_extract_file_exists decides what happens to it.
		for (int option = 1; option <= 4; option++) {
			String code = "ext5_fe" + option;
			Path file = Files.writeString(dir.resolve(code + ".csv"), "old");
			process(code, dir, "rego_extract_file_exists", option);

			DataProcessor.main(TestDB.commandLine(code));

			assertEquals(option == 1 ? "1,Zoë,12.5\n2,Bob; Jr.,\n" : "old", Files.readString(file), code);
			assertEquals(option <= 2, marked(code), code); // 1 overwrite, 2 skip the extract, 3 warn and end, 4 error
			assertEquals(option == 4, isError(code), code);
			// The extract's last run date is set for every option, including those that skip, warn
			// or fail.
			assertEquals(1L, TestDB.value("SELECT COUNT(*) FROM odf_ca_rego_data_action WHERE CODE = ? AND rego_last_run_date IS NOT NULL", code + "_x"), code);
		}
	}

	@Test
	public void zipThatCannotReplaceItsTargetFails() throws Exception {
		// A non-empty directory already holds the zip's name, so the zip cannot be written.
		Files.createDirectories(dir.resolve("ext5_zipped.zip/kept")); // the zip's place is taken
		process("ext5_zipped", dir, "rego_compressed_file", 1);

		DataProcessor.main(TestDB.commandLine("ext5_zipped"));

		assertTrue(isError("ext5_zipped"));
		// The failure stops the process before the mark action.
		assertFalse(marked("ext5_zipped"));
	}

	@Test
	public void zeroExtractsAndEmptyFiles() throws Exception {
		for (int option = 1; option <= 3; option++) {
			String code = "ext5_zero" + option;
			// Group z has no rows, so every option sees zero extracts.
			process(code, dir, "rego_zero_extracts", option, "rego_sql_text", "SELECT id FROM extract5_rows WHERE grp = 'z'");

			DataProcessor.main(TestDB.commandLine(code));

			// No file is written for any zero-extract option.
			assertFalse(Files.exists(dir.resolve(code + ".csv")), code);
			assertEquals(option == 1, marked(code), code); // 1 go on, 2 warn and end, 3 error
			assertEquals(option == 3, isError(code), code);
		}
		// With rego_produce_empty_files set, the empty result still gives a file with the header
		// line only.
		process("ext5_empty", dir, "rego_produce_empty_files", 1, "rego_file_include_headers", 1, "rego_sql_text", "SELECT id FROM extract5_rows WHERE grp = 'z'");
		DataProcessor.main(TestDB.commandLine("ext5_empty"));
		assertEquals("id\n", Files.readString(dir.resolve("ext5_empty.csv")));
	}

	@Test
	public void batchesChecksumsAndZip() throws Exception {
		// Batch size 2 splits ids 3, 4 and 5 into -1 (3 and 4) and -2 (5), and each batch file
		// repeats the header. The two-character \t delimiter is written as a tab.
		process("ext5_batch", dir, "rego_file_batch_size", 2, "rego_checksum_algorithm", "sha256", "rego_file_include_headers", 1, "rego_file_delimiter", "\\t",
				"rego_sql_text", "SELECT id, name FROM extract5_rows WHERE grp = 'b' ORDER BY id");
		DataProcessor.main(TestDB.commandLine("ext5_batch"));
		assertEquals("id\tname\n3\tC\n4\tD\n", Files.readString(dir.resolve("ext5_batch-1.csv")));
		assertEquals("id\tname\n5\tE\n", Files.readString(dir.resolve("ext5_batch-2.csv")));
		// Each batch file gets a sibling .sha256 file holding its lowercase hex SHA-256.
		assertEquals(DigestUtils.sha256Hex(Files.readAllBytes(dir.resolve("ext5_batch-2.csv"))), Files.readString(dir.resolve("ext5_batch-2.csv.sha256")));

		long folderID = TestDB.insert("CLB_DMS_FOLDERS", "NAME", "ext5_zips", "PATH_NAME", "/Root/DMS/KS");
		// Same split, but zipped and copied to a Knowledge Store folder.
		process("ext5_zip", dir, "rego_file_batch_size", 2, "rego_compressed_file", 1, "rego_ks_folder_id", folderID, "rego_sql_text",
				"SELECT id FROM extract5_rows WHERE grp = 'b' ORDER BY id");
		DataProcessor.main(TestDB.commandLine("ext5_zip"));
		try (ZipFile zip = new ZipFile(dir.resolve("ext5_zip.zip").toFile())) {
			assertEquals("ext5_zip-1.csv ext5_zip-2.csv", String.join(" ", zip.stream().map(e -> e.getName()).toArray(String[]::new)));
			assertArrayEquals("5\n".getBytes(), zip.getInputStream(zip.getEntry("ext5_zip-2.csv")).readAllBytes());
		}
		// The batch files are removed once they are in the zip.
		assertFalse(Files.exists(dir.resolve("ext5_zip-1.csv")));
		assertEquals("application/x-gzip", TestDB.value("SELECT MIME_TYPE FROM CLB_DMS_FILES WHERE PARENT_FOLDER_ID = ? AND NAME = 'ext5_zip.zip'", folderID));

		// Both processes end in error before the mark: one asks for checksum algorithm crc32, the
		// other writes into a directory that does not exist.
		process("ext5_badsum", dir, "rego_checksum_algorithm", "crc32");
		process("ext5_nodir", dir.resolve("missing"));
		DataProcessor.main(TestDB.commandLine("ext5_badsum"));
		DataProcessor.main(TestDB.commandLine("ext5_nodir"));
		assertTrue(isError("ext5_badsum") && isError("ext5_nodir"));
		assertFalse(marked("ext5_badsum") || marked("ext5_nodir"));
	}
}
