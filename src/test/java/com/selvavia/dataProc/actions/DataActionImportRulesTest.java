/*
 * Tests the record rules that every file import applies, and the options that decide whether an
 * import ends quietly, continues, or fails its process. Most cases go through importCase, which
 * writes a file into the temporary folder and adds an import action and a later mark action. run
 * then starts the process from the command line. run reports three numbers: staged rows, rows
 * written by the mark action, and the process error flag. The "0 0 1" style results below compare
 * against that report. Table creation, marks and action settings come from the helpers in
 * DataActionImportTest.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.DataActionImportTest.action;
import static com.selvavia.dataProc.actions.DataActionImportTest.fields;
import static com.selvavia.dataProc.actions.DataActionImportTest.mark;
import static com.selvavia.dataProc.actions.DataActionImportTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules every import shares and the options that end or fail an import,
 * through the command-line start
 * 
 */
public class DataActionImportRulesTest {

	/**
	 * JUnit gives each test a fresh folder, so file names from one test never meet another's.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void createMarks() throws Exception {
		// The mark table is shared with DataActionImportTest and created only if missing, so
		// either class can run first.
		DataActionImportTest.createMarks();
	}

	@AfterEach
	void deactivate() throws Exception {
		// The backslash escapes the LIKE wildcard, so only codes that begin with "imp_" are
		// deactivated.
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 0 WHERE CODE LIKE 'imp\\_%'");
	}

	@Test
	public void recordValidation() throws Exception {
		// The first record is valid. The second has a bad number, boolean and date. The third has
		// only a name, so the later columns are absent.
		Files.writeString(dir.resolve("rules.txt"), "Ann,1.5,true,2024-01-31,#N/A,7\nBob,x,maybe,31.01.2024,note,8\nCy\n");
		long actionID = action("imp_rules", "imp_rules", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "rules", "rego_file_extension", "txt",
				"rego_file_first_row", 0, "rego_import_type", 1, "rego_null_placeholder", "#N/A");
		// A star marks a field as required in the source data. Position 5 is required, so the
		// short third record fails on it. Its optional columns stay null without an error.
		fields(actionID, "imp_rules", false, "im_name* 0 string", "im_qty 1 number", "im_ok 2 boolean", "im_day 3 date yyyy-MM-dd", "im_note 4 clob", "im_req* 5 number");

		DataProcessor.main(TestDB.commandLine("imp_rules"));

		// The expected rows show each failed conversion: the typed column stays null and its _s
		// column keeps the raw text. Each failed record gets status 2, with one message per failed
		// field joined by "; ". The placeholder value is stored as null, and true is stored as 1.
		assertEquals("Ann|1.5|1.5|1|true|2024-01-31 00:00:00|2024-01-31|null|7|null||1\n"
				+ "Bob|null|x|0|maybe|null|31.01.2024|note|8|2|Data Field: im_qty. Data Key: 1. Cannot transform value to a number. Value: x; "
				+ "Data Field: im_ok. Data Key: 2. Cannot transform value to boolean. Value: maybe; Data Field: im_day. Data Key: 3. Cannot transform value to a date "
				+ "using date mask. yyyy-MM-dd. Value: 31.01.2024; |1\n"
				+ "Cy|null|null|null|null|null|null|null|null|2|Data Field: im_req. Data Key: 5. The Data Field does not exist in the source data.; |1",
				rows("SELECT im_name, im_qty, im_qty_s, im_ok, im_ok_s, im_day, im_day_s, im_note, im_req, im_record_status, im_record_details, im_current_batch "
						+ "FROM odf_ca_imp_rules ORDER BY im_file_rnum"));
		// All three rows must carry the action ID and a batch number equal to the process's last
		// process ID.
		assertEquals("3", rows("SELECT COUNT(*) FROM odf_ca_imp_rules S JOIN odf_ca_rego_data_processor P ON P.CODE = 'imp_rules' "
				+ "WHERE S.im_batch_no = P.rego_last_process_id AND S.im_import_act_id = " + actionID));
	}

	/**
	 * "staging rows, mark action runs, process error flag" after a file of one
	 * valid and one invalid record, or of none
	 */
	@Test
	public void importErrorAndZeroImportOptions() throws Exception {
		// The file has one valid record ("1") and one that is not a number ("x"). Option 1 stages
		// nothing and fails. Option 2 keeps both rows but stops before the mark. Option 3 keeps
		// both rows, goes on to the mark and leaves the process flag clear.
		assertEquals("0 0 1", importRun("imp_e1", 3, "1\nx\n", "rego_import_errors", 1));
		assertEquals("2 0 1", importRun("imp_e2", 3, "1\nx\n", "rego_import_errors", 2));
		assertEquals("2 1 0", importRun("imp_e3", 3, "1\nx\n", "rego_import_errors", 3));
		// With option 3, the failure is recorded on the action rather than on the process.
		assertEquals("1", rows("SELECT rego_is_error FROM odf_ca_rego_data_action WHERE CODE = 'imp_e3'")); // the failure is recorded
		// An empty file. Option 1 continues to the mark, option 2 stops quietly, and option 3
		// fails the process.
		assertEquals("0 1 0", importRun("imp_z1", 3, "", "rego_zero_imports_option", 1));
		assertEquals("0 0 0", importRun("imp_z2", 3, "", "rego_zero_imports_option", 2));
		assertEquals("0 0 1", importRun("imp_z3", 3, "", "rego_zero_imports_option", 3));
	}

	@Test
	public void fileOptions() throws Exception {
		// A null content writes no file, so these cases exercise what happens when no files are
		// found, with the same three outcomes.
		assertEquals("0 1 0", importRun("imp_n1", 3, null, "rego_no_files_found_option", 1));
		assertEquals("0 0 0", importRun("imp_n2", 3, null, "rego_no_files_found_option", 2));
		assertEquals("0 0 1", importRun("imp_n3", 3, null, "rego_no_files_found_option", 3));
		// The workbook has only the tabs One and Two, so tab Three is never found.
		byte[] workbook = DataActionImportTest.workbook(new XSSFWorkbook());
		assertEquals("0 1 0", importRun("imp_t1", 5, workbook, "rego_excel_tab_option", 1, "rego_excel_tab", "Three", "rego_tab_not_found_option", 1));
		assertEquals("0 0 0", importRun("imp_t2", 5, workbook, "rego_excel_tab_option", 1, "rego_excel_tab", "Three", "rego_tab_not_found_option", 2));
		assertEquals("0 0 1", importRun("imp_t3", 5, workbook, "rego_excel_tab_option", 1, "rego_excel_tab", "Three", "rego_tab_not_found_option", 3));

		Files.writeString(dir.resolve("imp_c.txt.md5"), "00000000000000000000000000000000");
		// With a .md5 file beside the data file and delete option 2, the run is expected to fail,
		// and the data file must be gone afterwards.
		assertEquals("0 0 1", importRun("imp_c", 3, "1\n", "rego_checksum_algorithm", "md5", "rego_delete_file", 2));
		assertFalse(Files.exists(dir.resolve("imp_c.txt")));

		// A file of that name already staged
		String[] expected = { "1 1 0", "2 1 0", "1 0 1", "1 0 0" };
		// Options 1 and 4 leave only the pre-inserted row. Option 1 goes on to the mark, and
		// option 4 stops quietly. Option 2 imports the file again, giving 2 rows. Option 3 fails
		// the process.
		for (int option = 1; option <= 4; option++) {
			importCase("imp_p" + option, 3, "1\n", "rego_file_processed", option);
			// Runs after importCase has created the staging table and before the run, so the file
			// name is already on record when the import checks it.
			TestDB.execute("INSERT INTO odf_ca_imp_p" + option + " (ID, im_file_name) VALUES (1, 'imp_p" + option + ".txt')");
			assertEquals(expected[option - 1], run("imp_p" + option));
		}

		// The first or the last file by name
		Files.writeString(dir.resolve("imp_f_1.txt"), "1\n");
		Files.writeString(dir.resolve("imp_f_2.txt"), "2\n");
		for (int option : new int[] { 1, 3 }) {
			// The prefix given here overrides the default prefix set to the action code, because
			// later pairs replace earlier ones.
			importCase("imp_f" + option, 3, null, "rego_file_name_prefix", "imp_f_", "rego_file_prefix_option", 2, "rego_files_to_process", option);
			run("imp_f" + option);
			// Option 1 must pick imp_f_1.txt, the first by name, and option 3 must pick
			// imp_f_2.txt, the last.
			assertEquals("imp_f_" + (option == 1 ? 1 : 2) + ".txt", rows("SELECT im_file_name FROM odf_ca_imp_f" + option));
		}
	}

	@Test
	public void stagingObjectStates() throws Exception {
		// Both actions below read this same file. Both are expected to fail their process before
		// the mark runs.
		Files.writeString(dir.resolve("sub.txt"), "1\n");
		long actionID = action("imp_sub", "imp_sub", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "sub", "rego_file_extension", "txt",
				"rego_file_first_row", 0);
		// A sub-object staging table with ODF_PARENT_ID, while the action gives no parent.
		fields(actionID, "imp_sub", true, "im_val 0 number");
		mark("imp_sub", "'x'");
		// This table has only ID and NAME and no im_ columns. No data fields or object row are
		// added for it.
		TestDB.execute("CREATE TABLE odf_ca_imp_ootb (ID NUMERIC PRIMARY KEY, NAME VARCHAR(240))");
		action("imp_ootb", "imp_ootb", 3, "rego_file_path", dir.toString(), "rego_file_name_prefix", "sub", "rego_file_extension", "txt");
		mark("imp_ootb", "'x'");

		assertEquals("0 0 1", run("imp_sub"));
		assertEquals("0 0 1", run("imp_ootb"));
	}

	/**
	 * Adds a process that imports &lt;code&gt;.txt (type 3) or
	 * &lt;code&gt;.xlsx (type 5) from the temp dir, one required number field at
	 * the first position, then runs a mark action
	 * 
	 * @param content
	 *            the file's text or bytes; no file when null
	 */
	private void importCase(String code, int type, Object content, Object... columnsAndValues) throws Exception {
		// Both the file name and the extension setting are derived from the type.
		String extension = type == 5 ? "xlsx" : "txt";
		// Text is written as UTF-8, and byte content, such as a workbook, is written as it is.
		if (content != null) Files.write(dir.resolve(code + "." + extension), content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
		// The caller's pairs follow the base pairs, so they override them.
		long actionID = action(code, code, type, ArrayUtils.addAll(new Object[] { "rego_file_path", dir.toString(), "rego_file_name_prefix", code, "rego_file_extension",
				extension, "rego_file_first_row", 0 }, columnsAndValues));
		// Excel positions count from 1 and text positions from 0, so each points at the first
		// column.
		fields(actionID, code, false, "im_val* " + (type == 5 ? 1 : 0) + " number");
		mark(code, "'x'");
	}

	/**
	 * Runs a process from the command line
	 * 
	 * @return "staging rows, mark rows, process error flag"
	 */
	private String run(String code) throws Exception {
		DataProcessor.main(TestDB.commandLine(code));
		// One query returns one row, for example "2 1 0": the staging row count, the mark rows for
		// this code, and the process error flag.
		return rows("SELECT (SELECT COUNT(*) FROM odf_ca_" + code + ") || ' ' || (SELECT COUNT(*) FROM imp_marks WHERE code = '" + code + "') || ' ' || rego_is_error "
				+ "FROM odf_ca_rego_data_processor WHERE CODE = '" + code + "'");
	}

	/**
	 * importCase, then run
	 */
	private String importRun(String code, int type, Object content, Object... columnsAndValues) throws Exception {
		importCase(code, type, content, columnsAndValues);
		return run(code);
	}
}
