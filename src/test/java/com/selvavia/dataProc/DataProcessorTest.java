/*
 * Runs the data processor end to end against a test database. Helpers insert process, parameter
 * and action rows. Each process is then run either through DataProcessor.main with
 * TestDB.commandLine or through ClarityJob.runDataProcessor with an XML payload. Results are read
 * back from dp_rows, from the process and action result columns, and from the BPM_ERRORS messages
 * of the returned process instance. Each test tags its SQL rows with its own code, so rows() with
 * a tag pattern picks out that test's output from the shared table. Tests that change shared rows,
 * such as active flags or job run start dates, put them back in finally blocks.
 */
package com.selvavia.dataProc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.config.ConfigurationManager;
import com.niku.union.gel.ClarityJob;
import com.niku.union.security.StringEncrypter;
import com.selvavia.TestDB;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.xml.XmlFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Data processes run from the command line and as a Clarity job: which processes run, their parameters, the results and log
 * lines written back, the concurrency and cancellation checks and the start-up repairs
 * 
 */
public class DataProcessorTest {

	/**
	 * Runs once before all tests; IF NOT EXISTS keeps the creation from failing when dp_rows is
	 * already in the test database.
	 */
	@BeforeAll
	public static void createTable() throws SQLException {
		TestDB.execute("CREATE TABLE IF NOT EXISTS dp_rows (tag VARCHAR(100), a VARCHAR(100), b VARCHAR(100), c VARCHAR(100), d VARCHAR(100))");
	}

	/** Inserts an active data process; more: column, value, ... */
	public static long process(String code, Object... more) throws SQLException {
		// The fixed CODE and NAME pairs come first and the extra column-value pairs follow. For
		// example, process("dpt_cl", "rego_debug_level", 1) inserts CODE, NAME and
		// rego_debug_level. The returned ID is what the action rows use as ODF_PARENT_ID.
		return TestDB.insert("odf_ca_rego_data_processor", join(new Object[] { "CODE", code, "NAME", code }, more));
	}

	/** Inserts an active action of a process; more: column, value, ... */
	public static long action(long processID, String code, int type, int sort, Object... more) throws SQLException {
		// type and sort become rego_action_type and rego_sort_order. Each test gives a process's
		// actions rising sort values in the order it expects them to run. Actions that belong to
		// no process get processID -1.
		return TestDB.insert("odf_ca_rego_data_action", join(new Object[] { "CODE", code, "NAME", code, "ODF_PARENT_ID", processID, "rego_action_type", type, "rego_sort_order", sort }, more));
	}

	/** @return the SQL of an action inserting a row of dp_rows (tag, a, b, ...) */
	public static String insert(String... values) {
		// Takes only as many column names as there are values, so at most five values fit. For
		// example, insert("'dpt_url'", "${appEntryUrl}") gives INSERT INTO dp_rows (tag, a) VALUES
		// ('dpt_url', ${appEntryUrl}). Values go in as raw SQL, so text needs its own quotes, and
		// ${...} placeholders are left for the processor to fill.
		return "INSERT INTO dp_rows (" + String.join(", ", Arrays.copyOf(new String[] { "tag", "a", "b", "c", "d" }, values.length)) + ") VALUES (" + String.join(", ", values) + ")";
	}

	/** @return the rows of dp_rows with a tag like the pattern: "tag a b ..." joined by ",", null if none */
	public static String rows(String tagPattern) throws SQLException {
		// CONCAT_WS skips null columns, so a row with only a tag reads as just the tag. string_agg
		// yields null when no row matches, which tests check with assertNull. Ordering by tag and
		// then a keeps the joined text stable.
		return (String) TestDB.value("SELECT string_agg(CONCAT_WS(' ', tag, a, b, c, d), ',' ORDER BY tag, a) FROM dp_rows WHERE tag LIKE ?", tagPattern);
	}

	/** @return the first value of a query as text */
	public static String value(String sql, Object... params) throws SQLException {
		// String.valueOf turns a null result into the text "null" rather than returning null.
		return String.valueOf(TestDB.value(sql, params));
	}

	/** Runs the Data Processor as a Clarity job, with an XOG-invoke payload or none */
	public static long clarityJob(String payload) throws Exception {
		// A null payload passes a null document, which the tests use to let the processor choose
		// processes from job runs or from all active processes. The returned number is used as the
		// process instance ID.
		return ClarityJob.runDataProcessor(payload == null ? null : new XmlFile(payload).getDocument(), new HashMap<String, Object>());
	}

	/** @return the XOG-invoke payload running one process */
	public static String invoke(String processCode) {
		return "<request><processes><process processID=\"" + processCode + "\"/></processes></request>";
	}

	/** @return the process instance messages (BPM_ERRORS) "TYPE message" joined by "|" */
	public static String messages(long processInstanceID) throws SQLException {
		// Messages are joined in ID order, each led by its TYPE_CODE such as BPM_PMT_WARNING or
		// BPM_PMT_ERROR.
		return value("SELECT string_agg(TYPE_CODE || ' ' || EXCEPTION_TRACE2, '|' ORDER BY ID) FROM BPM_ERRORS WHERE PROCESS_INSTANCE_ID = ?", processInstanceID);
	}

	/**
	 * Captures what the run prints: System.out is swapped for an auto-flushing stream over a
	 * buffer and restored in finally. A failing run therefore still leaves System.out as it was,
	 * and the buffer is read only after the restore.
	 */
	private static String console(Executable run) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Concatenates two arrays in order; {"CODE", c, "NAME", c} and {"rego_debug_level", 1} give
	 * six elements.
	 */
	private static Object[] join(Object[] first, Object[] more) {
		Object[] all = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	@Test
	public void commandLineRunsOneProcessAndWritesResults() throws Throwable {
		long processID = process("dpt_cl", "rego_debug_level", 1);
		// The parameter row is linked to the process through rego_data_process and supplies
		// ${greeting} = hello to the SQL action.
		TestDB.insert("odf_ca_rego_data_params", "CODE", "dpt_cl_p", "NAME", "p", "rego_parameter_name", "greeting", "rego_parameter_value", "hello", "rego_data_process", processID);
		action(processID, "dpt_cl_id", 19, 1, "rego_next_id_table", "dpt_cl_table", "rego_variable_name", "nextID");
		action(processID, "dpt_cl_an", 18, 2, "rego_an_object_code", "dpt_cl", "rego_an_attribute_code", "code", "rego_variable_name", "autoNum");
		action(processID, "dpt_cl_ins", 2, 3, "rego_is_commit", 1, "rego_sql_text", insert("'dpt_cl'", "${greeting}", "${initiatorUserName}", "${nextID}", "${autoNum}"));
		long outputID = action(processID, "dpt_cl_out", 1, 4, "rego_output_message", "Done ${dataProcessID}");

		String console = console(() -> DataProcessor.main(TestDB.commandLine("dpt_cl")));

		// Expected columns, in order: the tag, the parameter value, the initiator name admin, the
		// first next ID 5000000 and the first auto number DPT-00001 from the two earlier actions.
		assertEquals("dpt_cl hello admin 5000000 DPT-00001", rows("dpt_cl"));
		// The log opens with a banner holding the upper-cased process code, and ${dataProcessID}
		// in the output message resolves to the process row's ID.
		assertTrue(console.contains("[INFO] [---------- DATA PROCESS: DPT_CL ----------]") && console.contains("[INFO] Done " + processID), console);
		// process result and the last action's result (after the last commit)
		assertEquals("1", value("SELECT COUNT(*) FROM odf_ca_rego_data_action A JOIN odf_ca_rego_data_processor P ON P.ID = A.ODF_PARENT_ID"
				+ " AND P.rego_last_process_id = A.rego_last_process_id AND P.rego_last_run_date IS NOT NULL AND P.rego_is_error = 0 WHERE A.ID = ? AND A.rego_is_error = 0", outputID));
	}

	@Test
	public void clarityJobRunsXogInvokePayloadAndWritesResults() throws Exception {
		long processID = process("dpt_xog");
		action(processID, "dpt_xog_id", 19, 1, "rego_next_id_table", "dpt_xog_table", "rego_variable_name", "nextID");
		action(processID, "dpt_xog_an", 18, 2, "rego_an_object_code", "dpt_xog", "rego_an_attribute_code", "code", "rego_variable_name", "autoNum");
		action(processID, "dpt_xog_ins", 2, 3, "rego_is_commit", 1, "rego_sql_text", insert("'dpt_xog'", "${who}", "${initiatorUserName}", "${nextID}", "${autoNum}"));
		long outputID = action(processID, "dpt_xog_out", 1, 4, "rego_output_level", "WARN", "rego_output_message", "Done ${gel_processInstanceId}");

		// The payload's params element gives the process a who parameter with value xog, which
		// fills ${who} in the insert.
		long instanceID = clarityJob("<request><processes><process processID=\"dpt_xog\"><params><param><name>who</name><value>xog</value></param></params></process></processes></request>");

		assertEquals("dpt_xog xog admin 5000000 DPT-00001", rows("dpt_xog"));
		// With output level WARN, the output message is stored as a BPM_PMT_WARNING entry of the
		// instance. ${gel_processInstanceId} resolves to the instance ID the job returned.
		assertTrue(messages(instanceID).contains("BPM_PMT_WARNING Done " + instanceID), messages(instanceID));
		// The process row records the instance as its last run, the scheduler URL setting (or the
		// given default when unset) as application URL, and no error.
		assertEquals(instanceID + " " + ConfigurationManager.getSetting("clarity.schedulerUrl", "http://127.0.0.1:8090/") + " 0", value("SELECT CONCAT_WS(' ', rego_last_process_id, rego_application_url, rego_is_error) FROM odf_ca_rego_data_processor WHERE ID = ?", processID));
		assertEquals(String.valueOf(instanceID), value("SELECT rego_last_process_id FROM odf_ca_rego_data_action WHERE ID = ?", outputID));
		// BPM_RUN_OBJECTS ties the instance to the process row with object type
		// rego_data_processor.
		assertEquals(processID + " rego_data_processor", value("SELECT O.OBJECT_ID || ' ' || P.OBJECT_TYPE_CODE FROM BPM_RUN_OBJECTS O JOIN BPM_RUN_PROCESSES P ON P.ID = O.PK_ID WHERE O.PK_ID = ?", instanceID));
	}

	@Test
	public void clarityJobGivesWebServerEntryUrls() throws Exception {
		long processID = process("dpt_url");
		action(processID, "dpt_url_ins", 2, 1, "rego_is_commit", 1, "rego_sql_text", insert("'dpt_url'", "${appEntryUrl}"));

		clarityJob(invoke("dpt_url"));

		// ${appEntryUrl} must resolve to ConfigurationManager's application entry URL.
		assertEquals("dpt_url " + ConfigurationManager.getInstance().getApplicationEntryUrl(), rows("dpt_url"));
	}

	@Test
	public void clarityJobRunsProcessesFromJobParameters() throws Exception {
		// Only group 731 is added to the lookup. dpt_job_3 is put in group 732 below, so the group
		// parameter leaves it out.
		TestDB.execute("INSERT INTO CMN_LOOKUPS VALUES ('REGO_PROCESSING_GROUP', '731', 'Group 731')");
		for (String code : new String[] { "dpt_job_1", "dpt_job_2", "dpt_job_3" }) {
			long processID = process(code, "rego_processing_group", code.endsWith("3") ? 732 : 731);
			action(processID, code + "_a", 2, 1, "rego_is_commit", 1, "rego_sql_text", insert("'" + code + "'", "${jobRunID}"));
		}
		// A job definition with code rego_execute_process, and a job of it, give the job runs
		// below something to point at.
		long definitionID = TestDB.insert("CMN_SCH_JOB_DEFINITIONS", "JOB_CODE", "rego_execute_process");
		long jobID = TestDB.insert("CMN_SCH_JOBS", "JOB_DEFINITION_ID", definitionID);

		// scheduled job: its run started in the minute before the process instance
		long runID = TestDB.insert("CMN_SCH_JOB_RUNS", "JOB_ID", jobID);
		// The run parameter selects processing group 731, so only dpt_job_1 and dpt_job_2 run,
		// with ${jobRunID} filled by runID.
		TestDB.insert("CMN_SCH_JOB_RUN_PARAMS", "JOB_RUN_ID", runID, "PARAM_NAME", "param_processing_group", "PARAM_VALUE", "731");
		try {
			clarityJob(null);
		} finally {
			// Moving the run's start back a day takes it out of the one-minute window, so later
			// job starts without a payload no longer pick up this run. The finally block does this
			// even if the job fails.
			TestDB.execute("UPDATE CMN_SCH_JOB_RUNS SET START_DATE = START_DATE - INTERVAL '1' DAY WHERE ID = " + runID);
		}
		assertEquals("dpt_job_1 " + runID + ",dpt_job_2 " + runID, rows("dpt_job%"));

		// Rego job: the payload names the job run
		long regoRunID = TestDB.insert("CMN_SCH_JOB_RUNS", "JOB_ID", jobID, "START_DATE", new Timestamp(0));
		// param_data_process names a single process by code, dpt_job_3, which the group filter
		// left out earlier.
		TestDB.insert("CMN_SCH_JOB_RUN_PARAMS", "JOB_RUN_ID", regoRunID, "PARAM_NAME", "param_data_process", "PARAM_VALUE", "dpt_job_3");
		clarityJob("<jobRun jobSource=\"regoExecuteProcess\" jobRunID=\"" + regoRunID + "\" jobID=\"" + jobID + "\" jobDefinitionID=\"" + definitionID + "\"/>");
		assertEquals("dpt_job_1 " + runID + ",dpt_job_2 " + runID + ",dpt_job_3 " + regoRunID, rows("dpt_job%"));
	}

	@Test
	public void allActiveProcessesRunFromBothStarts() throws Throwable {
		// Every other active process is set to 2, so running all active processes touches only the
		// three created here. The finally block turns exactly those rows back to 1.
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 2 WHERE rego_is_active = 1");
		try {
			for (String code : new String[] { "dpt_all_1", "dpt_all_2", "dpt_all_3" }) {
				// dpt_all_3 is inserted inactive, so no start may run it.
				long processID = process(code, "rego_is_active", code.endsWith("3") ? 0 : 1);
				action(processID, code + "_a", 2, 1, "rego_is_commit", 1, "rego_sql_text", insert("'" + code + "'"));
			}
			// Three starts name no process: the command line without a code, a job with no payload
			// and a job with an empty request. Each start runs every active process once, which
			// gives three rows each for dpt_all_1 and dpt_all_2.
			DataProcessor.main(TestDB.commandLine());
			clarityJob(null);
			clarityJob("<request/>");
		} finally {
			TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 1 WHERE rego_is_active = 2");
		}
		assertEquals("dpt_all_1,dpt_all_1,dpt_all_1,dpt_all_2,dpt_all_2,dpt_all_2", rows("dpt_all%"));
	}

	@Test
	public void concurrencyActionEndsOrFailsBesideARunningInstance() throws Exception {
		for (int concurrency = 2; concurrency <= 3; concurrency++) {
			String code = "dpt_cc" + concurrency;
			// Concurrency actions 2 and 3 are compared. With 2 the run is expected to end with a
			// warning and no error flag; with 3 it ends with an error message and rego_is_error 1.
			long processID = process(code, "rego_concurrency_action", concurrency);
			action(processID, code + "_a", 2, 1, "rego_is_commit", 1, "rego_sql_text", insert("'" + code + "'"));
			// This BPM_RUN_PROCESSES row, with CREATED_BY = -processID, is the other running
			// instance. The same creator value is expected below on the instance the job returns.
			TestDB.insert("BPM_RUN_PROCESSES", "CREATED_BY", -processID);

			long instanceID = clarityJob(invoke(code));

			assertEquals(String.valueOf(-processID), value("SELECT CREATED_BY FROM BPM_RUN_PROCESSES WHERE ID = ?", instanceID));
			assertEquals(concurrency == 2 ? "0" : "1", value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE ID = ?", processID));
			assertTrue(messages(instanceID).contains(concurrency == 2 ? "BPM_PMT_WARNING Another instance" : "BPM_PMT_ERROR Another instance"), messages(instanceID));
		}
		// Neither setting lets the SQL action run, so no dpt_cc row exists.
		assertNull(rows("dpt_cc%"));
	}

	@Test
	public void clarityJobEndsItsProcessInstance() throws Exception {
		// With concurrency action 2, a second run would only warn and skip if the first instance
		// still counted as running. Two rows therefore show that the first instance was ended.
		long processID = process("dpt_twice", "rego_concurrency_action", 2);
		action(processID, "dpt_twice_a", 2, 1, "rego_is_commit", 1, "rego_sql_text", insert("'dpt_twice'"));

		long first = clarityJob(invoke("dpt_twice"));
		clarityJob(invoke("dpt_twice"));
		// A request whose only child is an unknown element makes the job throw
		// DataProcessorException. Its instance must still end, as BPM_PIS_ERROR, which is checked
		// through the highest instance ID.
		assertThrows(DataProcessorException.class, () -> clarityJob("<request><none/></request>"));

		assertEquals("dpt_twice,dpt_twice", rows("dpt_twice"));
		assertEquals("BPM_PIS_DONE", value("SELECT STATUS_CODE FROM BPM_RUN_PROCESSES WHERE ID = ? AND END_DATE IS NOT NULL", first));
		assertEquals("BPM_PIS_ERROR", value("SELECT STATUS_CODE FROM BPM_RUN_PROCESSES WHERE ID = (SELECT MAX(ID) FROM BPM_RUN_PROCESSES) AND END_DATE IS NOT NULL"));
	}

	@Test
	public void cancelledProcessInstanceStops() throws Exception {
		long processID = process("dpt_cancel");
		// The first action marks its own process instance as BPM_PIS_ABORTING. The cast turns the
		// substituted instance ID into a number to compare with ID.
		action(processID, "dpt_cancel_a", 2, 1, "rego_is_commit", 1, "rego_sql_text", "UPDATE BPM_RUN_PROCESSES SET STATUS_CODE = 'BPM_PIS_ABORTING' WHERE ID = CAST(${gel_processInstanceId} AS NUMERIC)");
		// Sort order 2 puts this insert after the abort. Finding no dpt_cancel row shows the
		// instance status is checked between actions.
		action(processID, "dpt_cancel_b", 2, 2, "rego_is_commit", 1, "rego_sql_text", insert("'dpt_cancel'"));

		long instanceID = clarityJob(invoke("dpt_cancel"));

		assertNull(rows("dpt_cancel"));
		assertTrue(messages(instanceID).contains("BPM_PMT_WARNING The gel process is no longer running (status: BPM_PIS_ABORTING)."), messages(instanceID));
	}

	@Test
	public void startUpRepairsRowsAndUnknownProcessWarns() throws Throwable {
		// Actions under parent -1 belong to no process and are only touched by the start-up
		// repairs. The curve SQL given here is expected to reappear in rego_curve_upd_sql2 and
		// rego_seg_sel_sql2, and disabled REST paging is expected to become paging type 0. The
		// import and extract actions are expected to gain page layouts.
		long curveID = action(-1, "dpt_fix_curve", 20, 1, "rego_curve_upd_sql", "SELECT 1", "rego_segment_sel_sql", "SELECT 2");
		long restID = action(-1, "dpt_fix_rest", 4, 1, "rego_rest_disable_paging", 1);
		long importID = action(-1, "dpt_fix_import", 3, 1);
		long extractID = action(-1, "dpt_fix_extract", 14, 1);
		byte[] iv = new byte[16];
		// The stored value is the 16-byte IV followed by the AES/CBC ciphertext, Base64-encoded.
		// rego_ootb_encrypted 0 marks it as not in StringEncrypter's form.
		Cipher cipher = EncryptionUtilsAES.getAesCipher(EncryptionUtilsAES.CipherMode.ENCRYPT, "AES/CBC/PKCS5Padding", "RegoDataProcessorPass", "RegoDataProcessorKey", iv);
		byte[] encrypted = cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8));
		byte[] regoValue = Arrays.copyOf(iv, 16 + encrypted.length);
		System.arraycopy(encrypted, 0, regoValue, 16, encrypted.length);
		long connectionID = TestDB.insert("odf_ca_rego_conn_manager", "CODE", "dpt_fix_conn", "NAME", "Rego secret", "rego_password_e", Base64.getEncoder().encodeToString(regoValue),
				"rego_ootb_encrypted", 0);

		// Naming a process code with no row only logs a warning, and the repairs checked below
		// still take place.
		String console = console(() -> DataProcessor.main(TestDB.commandLine("dpt_unknown")));

		assertTrue(console.contains("[WARN] A process with this ID does not exist: dpt_unknown"), console);
		assertEquals("SELECT 1 SELECT 2", value("SELECT rego_curve_upd_sql2 || ' ' || rego_seg_sel_sql2 FROM odf_ca_rego_data_action WHERE ID = ?", curveID));
		assertEquals("0", value("SELECT rego_rest_paging_type FROM odf_ca_rego_data_action WHERE ID = ?", restID));
		assertEquals("odf.rego_data_action.fileImport odf.rego_data_action.fileExtract",
				value("SELECT I.PAGE_LAYOUT || ' ' || E.PAGE_LAYOUT FROM odf_ca_rego_data_action I, odf_ca_rego_data_action E WHERE I.ID = ? AND E.ID = ?", importID, extractID));
		// After start-up, the password must decrypt with StringEncrypter's default instance to the
		// plain text, and the flag must be 1.
		assertEquals("s3cret", StringEncrypter.getDefaultInstance().decrypt(value("SELECT rego_password_e FROM odf_ca_rego_conn_manager WHERE ID = ? AND rego_ootb_encrypted = 1", connectionID)));
	}
}
