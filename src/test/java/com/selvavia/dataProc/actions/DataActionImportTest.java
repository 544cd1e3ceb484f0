/*
 * Tests that each kind of import action, started the way a real run is started, fills its staging
 * table as expected. The kinds covered are delimited, encrypted and zipped, fixed-width and Excel
 * files, file attachments, uploaded Excel data, and a directory search. Each test writes or serves
 * its source, then adds a process and action with action and the data fields with fields, which
 * also creates the table odf_ca_<code>. It then checks the staged rows with rows and the temporary
 * folder with files. The static helpers, mark and workbook are shared with
 * DataActionImportRulesTest. Because of that, imp_marks is created only if missing, and every
 * process here is deactivated after its test.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.niku.dms.util.FileUtil;
import com.niku.union.gel.ClarityJob;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.xml.XmlFile;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One import action of each type run through a start of the Data Processor,
 * into staging tables odf_ca_&lt;action code&gt; (field prefix im_) created
 * here
 * 
 */
public class DataActionImportTest {

	/**
	 * A new folder for each test. files() lists only what the test left in it.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void createMarks() throws Exception {
		// IF NOT EXISTS lets both test classes call this without failing on the second call.
		TestDB.execute("CREATE TABLE IF NOT EXISTS imp_marks (code VARCHAR(60), val VARCHAR(240))");
	}

	@AfterEach
	void deactivate() throws Exception {
		// The escaped underscore limits the match to codes that begin with "imp_".
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 0 WHERE CODE LIKE 'imp\\_%'");
	}

	@Test
	public void delimitedFileImport() throws Exception {
		// Today's stamp, because with prefix option 2 the action looks for dl_<yyyyMMdd> file
		// names.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Encoded as ISO-8859-1 to match the action's encoding, so the ë only reads back correctly
		// if that setting is used. The last line of each file is a trailer.
		Files.write(dir.resolve("dl_" + day + "_1.txt"), "\"Name\"|\"Qty\"\n\"Zoë\"|\"3\"\n\"T\"|\"1\"\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("dl_" + day + "_2.txt"), "\"Name\"|\"Qty\"\n\"Bob\"|\"4\"\n\"T\"|\"2\"\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.createDirectory(dir.resolve("arch"));
		// The single quotes in the archive stamp make _done literal text, so it is added to each
		// archived name in front of the extension.
		long actionID = action("imp_dl", "imp_dl", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "dl_", "rego_file_date_stamp", "yyyyMMdd",
				"rego_file_prefix_option", 2, "rego_file_extension", "txt", "rego_file_delimiter", "|", "rego_file_data_embed_char", "\"", "rego_file_encoding",
				"ISO_8859_1", "rego_last_row_is_trailer", 1, "rego_file_arch_dir", dir.resolve("arch").toString(), "rego_archive_file_date_stamp", "'_done'");
		// The header is "Name" but the field position is "NAME", so the expected values show that
		// header names are matched regardless of case.
		fields(actionID, "imp_dl", false, "im_name NAME string", "im_qty Qty number");
		// The trailer text is inserted into the SQL as it stands, quotes included. Only the last
		// file's trailer remains in the expected value.
		mark("imp_dl", "${trailer_row_text}");

		DataProcessor.main(TestDB.commandLine("imp_dl"));

		// The row number 2 counts the header as row 1. The trailer row is not staged.
		assertEquals("Zoë|3|3|dl_" + day + "_1.txt|2\nBob|4|4|dl_" + day + "_2.txt|2",
				rows("SELECT im_name, im_qty, im_qty_s, im_file_name, im_file_rnum FROM odf_ca_imp_dl ORDER BY im_file_name"));
		assertEquals("\"T\"|\"2\"", rows("SELECT val FROM imp_marks WHERE code = 'imp_dl'"));
		assertEquals("[arch, arch/dl_" + day + "_1_done.txt, arch/dl_" + day + "_2_done.txt]", files());
	}

	@Test
	public void csvFileImport() throws Exception {
		// Key type 6 with the private key and password that the AES cipher below is built from.
		long keyID = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "imp_key", "NAME", "Key", "rego_conn_type", 6, "rego_private_key", "k3y", "rego_password", "pa55");
		// UTF-16 and tab-delimited. The second field of the first line holds a quoted tab, and the
		// third has quotes escaped with a backslash.
		byte[] text = "Ann\t\"Lee\tJr\"\t\"say \\\"hi\\\"\"\nBob\tB\tC\nCy\tC\tD\n".getBytes(StandardCharsets.UTF_16);
		byte[] encrypted = EncryptionUtilsAES.getAesCipher(EncryptionUtilsAES.CipherMode.ENCRYPT, "AES/CBC/PKCS5Padding", "pa55", "k3y", null).doFinal(text);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("csv.zip")))) {
			zip.putNextEntry(new ZipEntry("csv.txt"));
			zip.write(encrypted);
		}
		// Uses the "<hash>  <name>" checksum line format, naming the zip entry and hashing the
		// encrypted bytes.
		Files.writeString(dir.resolve("csv.txt.sha256"), DigestUtils.sha256Hex(encrypted) + "  csv.txt");
		// File rows 0 to 1 are read, so only the first two of the three lines are staged. Delete
		// option 1 removes the zip, which leaves only the checksum file.
		long actionID = action("imp_csv", "imp_csv", 3, "rego_file_reader", 2, "rego_file_path", dir.toString(), "rego_file_name_prefix", "csv",
				"rego_file_extension", "zip", "rego_compressed_file", 1, "rego_checksum_algorithm", "sha256", "rego_file_encryption", 2, "rego_encryption_key", keyID,
				"rego_file_delimiter", "\\t", "rego_file_escape_character", "\\", "rego_file_encoding", "UTF_16", "rego_file_first_row", 0, "rego_file_last_row", 1,
				"rego_delete_file", 1);
		fields(actionID, "imp_csv", false, "im_name 0 string", "im_alias 1 string", "im_quote 2 string");

		DataProcessor.main(TestDB.commandLine("imp_csv"));

		assertEquals("Ann|Lee\tJr|say \"hi\"\nBob|B|C", rows("SELECT im_name, im_alias, im_quote FROM odf_ca_imp_csv ORDER BY im_file_rnum"));
		assertEquals("[csv.txt.sha256]", files());
	}

	@Test
	public void fixedWidthFileImport() throws Exception {
		// The name takes columns 0 to 5 and the quantity columns 5 to 8, so "003" must import as 3
		// and the padded name without its spaces.
		Files.writeString(dir.resolve("fw.txt"), "Ann  003\nBob  004\n");
		long actionID = action("imp_fw", "imp_fw", 3, "rego_file_reader", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "fw", "rego_file_extension",
				"txt", "rego_file_first_row", 0);
		fields(actionID, "imp_fw", false, "im_name 0-5 string", "im_qty 5-8 number");

		DataProcessor.main(TestDB.commandLine("imp_fw"));

		assertEquals("Ann|3|1\nBob|4|2", rows("SELECT im_name, im_qty, im_file_rnum FROM odf_ca_imp_fw ORDER BY im_file_rnum"));
	}

	@Test
	public void excelFileImport() throws Exception {
		Files.write(dir.resolve("xl.xlsx"), workbook(new XSSFWorkbook()));
		Files.write(dir.resolve("xl.xls"), workbook(new HSSFWorkbook()));
		// With the default tab option 2 and no tab given, every tab of the .xlsx file is read.
		// Fields are found by header name, and the expected rows show "QTY" matching "Qty".
		long allTabsID = action("imp_xl", "imp_xl_all", 5, "rego_file_path", dir.toString(), "rego_file_name_prefix", "xl", "rego_file_extension", "xlsx");
		fields(allTabsID, "imp_xl_all", false, "im_name Name string", "im_qty QTY number", "im_day Day date MM/dd/yyyy HH:mm:ss");
		// Same process but the .xls file, and only tab Two, where fields are found by 1-based
		// column position.
		long oneTabID = action("imp_xl", "imp_xl_one", 5, "rego_file_path", dir.toString(), "rego_file_name_prefix", "xl", "rego_file_extension", "xls",
				"rego_excel_tab_option", 1, "rego_excel_tab", "Two");
		fields(oneTabID, "imp_xl_one", false, "im_name 1 string", "im_qty 2 number", "im_day 3 date MM/dd/yyyy HH:mm:ss");

		DataProcessor.main(TestDB.commandLine("imp_xl"));

		// Each tab's data row is row 2. The _s column keeps the date as text in the field's
		// format.
		assertEquals("Ann|2.5|2024-01-31 10:30:00|01/31/2024 10:30:00|xl.xlsx|2\nBob|3|2024-02-01 00:00:00|02/01/2024 00:00:00|xl.xlsx|2",
				rows("SELECT im_name, im_qty, im_day, im_day_s, im_file_name, im_file_rnum FROM odf_ca_imp_xl_all ORDER BY im_name"));
		// Tab Two holds only the second data row.
		assertEquals("Bob|3|xl.xls", rows("SELECT im_name, im_qty, im_file_name FROM odf_ca_imp_xl_one"));
	}

	@Test
	public void excelDateWithoutFormatKeepsItsTime() throws Exception {
		Files.write(dir.resolve("xd.xlsx"), workbook(new XSSFWorkbook()));
		long actionID = action("imp_xd", "imp_xd", 5, "rego_file_path", dir.toString(), "rego_file_name_prefix", "xd", "rego_file_extension", "xlsx");
		// No date format is given, so the cell's own time must survive the import.
		fields(actionID, "imp_xd", false, "im_name Name string", "im_day Day date");

		DataProcessor.main(TestDB.commandLine("imp_xd"));

		assertEquals("2024-01-31 10:30:00", rows("SELECT im_day FROM odf_ca_imp_xd WHERE im_name = 'Ann'"));
	}

	@Test
	public void excelFormulasImportTheirValues() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("xf.xlsx"))) {
			Row row = wb.createSheet("One").createRow(0);
			row.createCell(0).setCellValue(2.5);
			row.createCell(1).setCellFormula("A1*4");
			// Neither formula is evaluated here, so the expected values show what the import reads
			// for formula cells: 2.5 × 4 = 10, and "Q" followed by 2.5.
			row.createCell(2).setCellFormula("\"Q\"&A1");
			wb.write(out);
		}
		long actionID = action("imp_xf", "imp_xf", 5, "rego_file_path", dir.toString(), "rego_file_name_prefix", "xf", "rego_file_extension", "xlsx",
				"rego_file_first_row", 0);
		fields(actionID, "imp_xf", false, "im_total 2 number", "im_label 3 string");

		DataProcessor.main(TestDB.commandLine("imp_xf"));

		assertEquals("10|Q2.5", rows("SELECT im_total, im_label FROM odf_ca_imp_xf"));
	}

	@Test
	public void fileThatCannotBeArchivedIsKept() throws Exception {
		Files.writeString(dir.resolve("ar.txt"), "Name\nAnn\n");
		// A folder already sits at arch/ar.txt, so the file cannot be archived there.
		Files.createDirectories(dir.resolve("arch/ar.txt/kept")); // the archive copy's place is taken
		long actionID = action("imp_ar", "imp_ar", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "ar", "rego_file_extension", "txt",
				"rego_file_arch_dir", dir.resolve("arch").toString(), "rego_delete_file", 1);
		fields(actionID, "imp_ar", false, "im_name Name string");

		DataProcessor.main(TestDB.commandLine("imp_ar"));

		// Even with delete option 1, the file must keep its contents when archiving fails.
		assertEquals("Name\nAnn\n", Files.readString(dir.resolve("ar.txt")));
	}

	@Test
	public void fileAttachmentImport() throws Exception {
		// Action type 11 reads the files attached to this action. The temporary folder serves as
		// its archive.
		long actionID = action("imp_fa", "imp_fa", 11, "rego_delete_file", 1, "rego_file_arch_dir", dir.toString());
		fields(actionID, "imp_fa", false, "im_name Name string", "im_qty Qty number");
		long versionID = attach(actionID, "att.csv", "Name,Qty\nAnn,3\n".getBytes(StandardCharsets.UTF_8));

		// Started through the XML request path rather than the command line.
		ClarityJob.runDataProcessor(new XmlFile("<request><processes><process processID=\"imp_fa\"/></processes></request>").getDocument(), new HashMap<>());

		assertEquals("Ann|3|att.csv", rows("SELECT im_name, im_qty, im_file_name FROM odf_ca_imp_fa"));
		// After the import, the attached version row and its stored bytes must both be gone, and
		// the archive must hold a copy.
		assertEquals("0", rows("SELECT COUNT(*) FROM CLB_DMS_VERSIONS WHERE ID = " + versionID));
		assertFalse(new File(FileUtil.getCompleteFilePath(versionID)).exists());
		assertEquals("[att.csv]", files());
	}

	@Test
	public void excelAttachmentImport() throws Exception {
		// The query returns the version ID and file name to import. With tab option 1 and no tab
		// named, only the first tab, One, is expected.
		long actionID = action("imp_xa", "imp_xa", 12, "rego_excel_tab_option", 1, "rego_sql_query_optional",
				"SELECT V.ID FILE_VERSION_ID, F.NAME FILE_NAME FROM CLB_DMS_FILES F JOIN CLB_DMS_VERSIONS V ON V.FILE_ID = F.ID WHERE F.NAME = 'imp_xa.xlsx'");
		fields(actionID, "imp_xa", false, "im_name Name string", "im_qty Qty number");
		attach(1, "imp_xa.xlsx", workbook(new XSSFWorkbook())); // not the action's: listed by the query

		ClarityJob.runDataProcessor(new XmlFile("<request><processes><process processID=\"imp_xa\"/></processes></request>").getDocument(), new HashMap<>());

		assertEquals("Ann|2.5|imp_xa.xlsx", rows("SELECT im_name, im_qty, im_file_name FROM odf_ca_imp_xa"));
	}

	@Test
	public void excelDataManagerImport() throws Exception {
		TestDB.insert("odf_ca_rego_excel_dm", "CODE", "imp_edm_1", "NAME", "Upload", "rego_file_contents",
				Base64.getEncoder().encodeToString("Name,Qty\nAnn,3\nBob,4\n".getBytes(StandardCharsets.UTF_8)));
		long actionID = action("imp_edm", "imp_edm", 15);
		// A sub-object table, so it has the ODF_PARENT_ID column that the request parameter fills.
		fields(actionID, "imp_edm", true, "im_name Name string", "im_qty Qty number");

		ClarityJob.runDataProcessor(new XmlFile("<request><excelImports><excelImport dataProcess=\"imp_edm\" excelInstanceCode=\"imp_edm_1\">"
				+ "<params><param name=\"odf_parent_id\" value=\"42\"/></params></excelImport></excelImports></request>").getDocument(), new HashMap<>());

		// The odf_parent_id parameter of the request is set on every staged row.
		assertEquals("Ann|3|42\nBob|4|42", rows("SELECT im_name, im_qty, ODF_PARENT_ID FROM odf_ca_imp_edm ORDER BY im_name"));
	}

	@Test
	public void excelDataManagerImportReadsItsEncoding() throws Exception {
		TestDB.insert("odf_ca_rego_excel_dm", "CODE", "imp_edm8_1", "NAME", "Upload", "rego_file_contents",
				Base64.getEncoder().encodeToString("Name\nZoë\n".getBytes(StandardCharsets.ISO_8859_1)));
		fields(action("imp_edm8", "imp_edm8", 15, "rego_file_encoding", "ISO_8859_1"), "imp_edm8", false, "im_name Name string");

		ClarityJob.runDataProcessor(new XmlFile("<request><excelImports><excelImport dataProcess=\"imp_edm8\" excelInstanceCode=\"imp_edm8_1\"/></excelImports></request>")
				.getDocument(), new HashMap<>());

		assertEquals("Zoë", rows("SELECT im_name FROM odf_ca_imp_edm8"));
	}

	@Test
	public void ldapImport() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system pick a free port, which is then read back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// This entry has two mail values, and the other entry has no mail.
		server.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: Lee", "mail: ann@example.com", "mail: al@example.com",
				"employeeNumber: 7");
		server.add("dn: uid=bob,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: Ray", "employeeNumber: 8");
		server.startListening();
		try {
			long actionID = action("imp_ldap", "imp_ldap", 25, "rego_ldap_url", "ldap://127.0.0.1:" + server.getListenPort(), "rego_ldap_user", "cn=admin",
					"rego_ldap_password", "secret", "rego_ldap_search_base", "dc=example,dc=com", "rego_ldap_filter", "(objectClass=inetOrgPerson)");
			fields(actionID, "imp_ldap", false, "im_uid uid string", "im_dn dn string", "im_mail mail string", "im_num employeeNumber number");

			DataProcessor.main(TestDB.commandLine("imp_ldap"));
		} finally {
			// The server is stopped in finally even if the run throws, but the assertions only run
			// after it has stopped.
			server.shutDown(true);
		}

		// Multiple values are joined with ";", a missing attribute stages as null, and "dn" yields
		// the entry's distinguished name.
		assertEquals("ann|uid=ann,dc=example,dc=com|ann@example.com;al@example.com|7\nbob|uid=bob,dc=example,dc=com|null|8",
				rows("SELECT im_uid, im_dn, im_mail, im_num FROM odf_ca_imp_ldap ORDER BY im_uid"));
	}

	/**
	 * Adds an action to a process (created when missing), after its other
	 * actions; the import settings not given have defaults
	 * 
	 * @return the action ID
	 */
	static long action(String process, String code, int type, Object... columnsAndValues) throws Exception {
		// The process is looked up by code, so later calls with the same process name add to it
		// rather than creating another.
		Object processID = TestDB.value("SELECT ID FROM odf_ca_rego_data_processor WHERE CODE = ?", process);
		if (processID == null) processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", process, "NAME", process, "rego_debug_level", 1);
		// Map.of takes at most ten pairs, so the defaults are split over two calls.
		// rego_sort_order is the count of actions the process already has, so the first action
		// gets 0 and a later mark gets the next number.
		Map<Object, Object> columns = new LinkedHashMap<>(Map.of("CODE", code, "NAME", code, "ODF_PARENT_ID", processID, "rego_action_type", type, "rego_sort_order",
				TestDB.value("SELECT COUNT(*) FROM odf_ca_rego_data_action WHERE ODF_PARENT_ID = ?", processID), "rego_is_commit", 1, "rego_import_type", 0,
				"rego_import_errors", 3, "rego_zero_imports_option", 1, "rego_staging_object_id", code));
		columns.putAll(Map.of("rego_staging_object_name", code, "rego_staging_field_prefix", "im_", "rego_file_prefix_option", 1, "rego_files_to_process", 2,
				"rego_file_processed", 2, "rego_file_encoding", "UTF_8", "rego_file_delimiter", ",", "rego_file_first_row", 1, "rego_no_files_found_option", 1,
				"rego_excel_tab_option", 2));
		// Arguments are read as column and value pairs. A column that already has a default is
		// replaced, because put overwrites it. An odd count fails on the missing value.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		// TestDB.insert takes alternating column and value arguments, so the map is flattened back
		// into that shape.
		List<Object> pairs = new ArrayList<>();
		columns.forEach((column, value) -> {
			pairs.add(column);
			pairs.add(value);
		});
		return TestDB.insert("odf_ca_rego_data_action", pairs.toArray());
	}

	/**
	 * Adds a SQL update action to a process: it stores the value (SQL text) in
	 * imp_marks under the process code
	 */
	static void mark(String process, String value) throws Exception {
		// value is spliced into the SQL as it stands. A literal must come quoted, such as "'x'",
		// while a placeholder such as ${trailer_row_text} only becomes text if the processor
		// replaces it before the SQL runs.
		action(process, process + "_mark", 2, "rego_sql_text", "INSERT INTO imp_marks VALUES ('" + process + "', " + value + ")");
	}

	/**
	 * Adds the data fields of an action and creates its staging table and Studio
	 * object
	 * 
	 * @param specs
	 *            "FIELD_ID FIELD_FILE_POS DATA_TYPE [DATE_FORMAT]", the field
	 *            ID ending with * when required in the source data
	 */
	static void fields(long actionID, String code, boolean subObject, String... specs) throws Exception {
		// A sub-object table gets the two parent ID columns instead of PAGE_LAYOUT. The im_
		// columns match the staging prefix that action sets by default.
		StringBuilder table = new StringBuilder("CREATE TABLE odf_ca_" + code + " (ID NUMERIC PRIMARY KEY, CREATED_DATE TIMESTAMP, CREATED_BY NUMERIC, "
				+ "LAST_UPDATED_DATE TIMESTAMP, LAST_UPDATED_BY NUMERIC, PARTITION_CODE VARCHAR(60), NAME VARCHAR(240), CODE VARCHAR(60), "
				+ (subObject ? "ODF_PARENT_ID NUMERIC, ODF_CNCRT_PARENT_ID NUMERIC" : "PAGE_LAYOUT VARCHAR(60)")
				+ ", im_record_status NUMERIC, im_record_details VARCHAR(2000), im_batch_no NUMERIC, im_import_act_id NUMERIC, im_process_time NUMERIC, "
				+ "im_current_batch NUMERIC(1), im_file_rnum NUMERIC, im_file_name VARCHAR(255)");
		for (String spec : specs) {
			// The limit of 4 keeps a date format that contains spaces whole. For example, "im_day
			// Day date MM/dd/yyyy HH:mm:ss" gives s[3] = "MM/dd/yyyy HH:mm:ss".
			String[] s = spec.split(" ", 4);
			String fieldID = s[0].replace("*", "");
			TestDB.insert("odf_ca_rego_data_fields", "CODE", fieldID, "NAME", fieldID, "ODF_PARENT_ID", actionID, "rego_field_id", fieldID, "rego_field_label", fieldID,
					"rego_field_file_pos", s[1], "rego_data_type", s[2], "rego_date_format", s.length > 3 ? s[3] : null, "rego_is_data_field", 1,
					"rego_required_in_source_data", s[0].endsWith("*") ? 1 : 0);
			// A type that is not in this map gives null, which then fails on startsWith.
			String type = Map.of("string", "VARCHAR(240)", "number", "NUMERIC", "date", "TIMESTAMP", "boolean", "NUMERIC(1)", "clob", "TEXT").get(s[2]);
			// Number, date and boolean fields get a companion _s column of 20 characters, where
			// the tests read the raw text. String and clob fields get none.
			table.append(", " + fieldID + " " + type + (type.startsWith("VARCHAR") || type.equals("TEXT") ? "" : ", " + fieldID + "_s VARCHAR(20)"));
		}
		TestDB.execute(table + ")");
		// The object row names the primary table in upper case.
		TestDB.insert("ODF_OBJECTS", "CODE", code, "NAME", code, "PRIMARY_TABLE", "ODF_CA_" + code.toUpperCase());
	}

	/**
	 * Attaches a file to an action (of that ID): a knowledge-store folder, file
	 * and version, the bytes kept by FileUtil
	 * 
	 * @return the file version ID
	 */
	static long attach(long actionID, String fileName, byte[] data) throws Exception {
		// The folder path and association tie the attachment to the given action ID, which can be
		// any ID, as in the Excel attachment test.
		long folderID = TestDB.insert("CLB_DMS_FOLDERS", "NAME", "Attachments", "PATH_NAME", "/" + actionID, "ASSOC_OBJ_TYPE", "rego_data_action", "ASSOC_OBJ_ID", actionID);
		long fileID = TestDB.insert("CLB_DMS_FILES", "NAME", fileName, "PARENT_FOLDER_ID", folderID);
		long versionID = TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", fileID, "BYTE_SIZE", data.length);
		// The bytes are kept outside the database, under the version ID.
		FileUtil.storeFileData(versionID, data, false);
		return versionID;
	}

	/**
	 * @return a workbook of two tabs (One, Two) of a header row Name, Qty, Day
	 *         and a row each
	 */
	static byte[] workbook(Workbook wb) throws Exception {
		CellStyle dateStyle = wb.createCellStyle();
		// Applying a date format is what makes a spreadsheet read the Day cell as a date rather
		// than a plain number.
		dateStyle.setDataFormat(wb.createDataFormat().getFormat("m/d/yy h:mm"));
		// GregorianCalendar months count from 0, so 0 is January and 1 is February.
		Object[][] data = { { "Ann", 2.5, new GregorianCalendar(2024, 0, 31, 10, 30).getTime() }, { "Bob", 3, new GregorianCalendar(2024, 1, 1).getTime() } };
		// Sheet s takes data row s, so tab One holds the first row and tab Two the second.
		for (int s = 0; s < 2; s++) {
			Sheet sheet = wb.createSheet(s == 0 ? "One" : "Two");
			Row header = sheet.createRow(0);
			Row row = sheet.createRow(1);
			for (int c = 0; c < 3; c++) {
				header.createCell(c).setCellValue(new String[] { "Name", "Qty", "Day" }[c]);
				if (c == 0) row.createCell(c).setCellValue((String) data[s][c]);
				if (c == 1) row.createCell(c).setCellValue(((Number) data[s][c]).doubleValue());
				if (c == 2) row.createCell(c).setCellValue((Date) data[s][c]);
			}
			row.getCell(2).setCellStyle(dateStyle);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		// The workbook is closed here, so callers pass a new one each time.
		wb.close();
		return out.toByteArray();
	}

	/**
	 * @return the rows of a query, columns joined by | and rows by new lines
	 */
	static String rows(String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection conn = TestDB.connect(); Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// The first column of a row starts with a new line unless nothing has been
					// written yet, and later columns start with "|". SQL NULL appends as "null",
					// and a query with no rows gives "".
					rows.append(i > 1 ? "|" : rows.length() > 0 ? "\n" : "").append(rs.getString(i));
				}
			}
		}
		return rows.toString();
	}

	/**
	 * @return the paths in the temp dir, sorted
	 */
	private String files() throws Exception {
		// skip(1) drops the folder itself. The relative paths are sorted and printed in list form,
		// such as "[arch, arch/x.txt]".
		return Files.walk(dir).skip(1).map(path -> dir.relativize(path).toString()).sorted().collect(Collectors.toList()).toString();
	}
}
