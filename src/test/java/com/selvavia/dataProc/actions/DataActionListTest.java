/*
 * Drives whole data processes built as rows in the action tables, runs them through
 * DataProcessor.main or the job entry, and checks the rows they insert and the results written
 * back to the action and process rows. Each test creates a process with process(), adds actions
 * with action() giving code, type and sort order plus column/value pairs, then runs the process by
 * its code. All tests share the table created once in createTable and tell their rows apart by a
 * code prefix read back through rows(prefix).
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.DataProcessorTest.action;
import static com.selvavia.dataProc.DataProcessorTest.insert;
import static com.selvavia.dataProc.DataProcessorTest.process;
import static com.selvavia.dataProc.DataProcessorTest.rows;
import static com.selvavia.dataProc.DataProcessorTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of an action list: sort order, child actions, Set Params, Execute If, Break On Condition, Break After, commit, Allow
 * Exception, Jump To and a failing action ending the process, with the action results written back
 * 
 */
public class DataActionListTest {

	/**
	 * Inserts into a table no test creates, so any action running it fails with a message naming
	 * dal_missing.
	 */
	private static final String failingSQL = "INSERT INTO dal_missing VALUES (1)";

	@BeforeAll
	static void createTable() throws Exception {
		// Runs once before all tests; the shared table that insert() writes and rows() reads comes
		// from here.
		DataProcessorTest.createTable();
	}

	/**
	 * Joins the action's error flag and result text with a space, so a failed action reads as "1 "
	 * followed by its message.
	 */
	private static String error(long actionID) throws Exception {
		return value("SELECT rego_is_error || ' ' || rego_result_desc FROM odf_ca_rego_data_action WHERE ID = ?", actionID);
	}

	@Test
	public void actionsRunByTheirRules() throws Exception {
		long processID = process("dal_rules");
		TestDB.insert("odf_ca_rego_data_params", "CODE", "dal_rules_p", "NAME", "p", "rego_parameter_name", "flag", "rego_parameter_value", "1", "rego_data_process", processID);
		// Declared with sort 20 before dal_a with sort 10, so the expected order dal_rules_1 then
		// dal_rules_2 shows the list runs by sort order, not by insertion order.
		action(processID, "dal_b", 2, 20, "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_2'"));
		action(processID, "dal_a", 2, 10, "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_1'"));
		// The query's set_value column becomes ${set_value}, which dal_if later inserts as "from
		// query".
		action(processID, "dal_set", 21, 30, "rego_sql_text", "SELECT 'from query' set_value");
		// An Execute If of 0 skips this action, so no "skipped" row may appear.
		action(processID, "dal_skip", 2, 40, "rego_execute_if", "0", "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_x skipped'"));
		// ${flag} resolves to 1 from the process parameter inserted above, so this action runs.
		action(processID, "dal_if", 2, 50, "rego_execute_if", "${flag}", "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_3'", "${set_value}"));
		long queryID = action(processID, "dal_query", 6, 60, "rego_is_commit", 1, "rego_sql_text", "SELECT 'row ' || n AS name FROM generate_series(1, 2) n");
		// A child of the query, run once for each of its two rows, giving "dal_rules_4 row 1" and
		// "dal_rules_4 row 2".
		action(processID, "dal_child", 2, 61, "rego_parent_action", queryID, "rego_sql_text", insert("'dal_rules_4'", "${name}"));
		// Allow Exception lets the list go on after this failure, while the error is still written
		// to the action, as checked below.
		long allowID = action(processID, "dal_allow", 2, 70, "rego_allow_exception", 1, "rego_sql_text", failingSQL);
		action(processID, "dal_after", 2, 80, "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_5'"));
		// Without commit this insert is rolled back when the break ends the run, yet its result is
		// still recorded under the process's last run id.
		long uncommittedID = action(processID, "dal_uncommitted", 2, 90, "rego_sql_text", insert("'dal_rules_x uncommitted'"));
		// Break On Condition with ${flag} equal to 1 stops the list here, so dal_never at sort 110
		// never runs.
		action(processID, "dal_break", 1, 100, "rego_break_on_condition", "${flag}");
		action(processID, "dal_never", 2, 110, "rego_is_commit", 1, "rego_sql_text", insert("'dal_rules_x never'"));

		DataProcessor.main(TestDB.commandLine("dal_rules"));

		// Rows come back sorted and comma-joined; any value containing "x" would mean a skipped,
		// uncommitted or never-run action left data behind.
		assertEquals("dal_rules_1,dal_rules_2,dal_rules_3 from query,dal_rules_4 row 1,dal_rules_4 row 2,dal_rules_5", rows("dal_rules%"));
		assertTrue(error(allowID).startsWith("1 ") && error(allowID).contains("dal_missing"), error(allowID));
		// the process succeeded; the last action's result is kept though its rows were rolled back
		assertEquals("1", value("SELECT COUNT(*) FROM odf_ca_rego_data_action A JOIN odf_ca_rego_data_processor P ON P.ID = A.ODF_PARENT_ID"
				+ " AND P.rego_last_process_id = A.rego_last_process_id AND P.rego_is_error = 0 WHERE A.ID = ?", uncommittedID));
	}

	@Test
	public void failingActionJumpsOrEndsTheProcess() throws Exception {
		// Clarity job: jump to an action, run on to Break After, then end in error
		long jumpID = process("dal_jump");
		long targetID = action(jumpID, "dal_jump_target", 2, 3, "rego_is_commit", 1, "rego_sql_text", insert("'dal_jump_1'"));
		// Fails at sort 1 and jumps to the target at sort 3, so dal_jump_skipped at sort 2 is
		// passed over.
		long failingID = action(jumpID, "dal_jump_fail", 2, 1, "rego_jump_to_action", targetID, "rego_sql_text", failingSQL);
		action(jumpID, "dal_jump_skipped", 2, 2, "rego_is_commit", 1, "rego_sql_text", insert("'dal_jump_x skipped'"));
		// Break After ends the list once this action has run and committed, so dal_jump_never at
		// sort 5 does not run.
		action(jumpID, "dal_jump_break", 2, 4, "rego_break_after", 1, "rego_is_commit", 1, "rego_sql_text", insert("'dal_jump_2'"));
		action(jumpID, "dal_jump_never", 2, 5, "rego_is_commit", 1, "rego_sql_text", insert("'dal_jump_x never'"));

		// The job entry records messages under the instance id it returns; the jump warning is
		// read from them.
		long instanceID = DataProcessorTest.clarityJob(DataProcessorTest.invoke("dal_jump"));

		assertEquals("dal_jump_1,dal_jump_2", rows("dal_jump%"));
		assertTrue(DataProcessorTest.messages(instanceID).contains("BPM_PMT_WARNING Exception was encountered. Jumping to action id: dal_jump_target"));
		assertTrue(error(failingID).startsWith("1 ") && error(failingID).contains("dal_missing"), error(failingID));
		// The process itself still ends in error carrying the failing action's message, even
		// though the jump let later actions run.
		assertTrue(value("SELECT rego_is_error || ' ' || rego_result_desc FROM odf_ca_rego_data_processor WHERE ID = ?", jumpID).matches("(?s)1 .*dal_missing.*"));

		// command line: the failing action ends the process
		long stopID = process("dal_stop");
		// With no jump and no Allow Exception this failure ends the run, so the next action
		// inserts nothing and rows() returns null.
		long stopFailingID = action(stopID, "dal_stop_fail", 2, 1, "rego_sql_text", failingSQL);
		action(stopID, "dal_stop_never", 2, 2, "rego_is_commit", 1, "rego_sql_text", insert("'dal_stop never'"));

		DataProcessor.main(TestDB.commandLine("dal_stop"));

		assertEquals(null, rows("dal_stop%"));
		assertTrue(error(stopFailingID).startsWith("1 ") && error(stopFailingID).contains("dal_missing"), error(stopFailingID));
		assertEquals("1", value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE ID = ?", stopID));

		// an ignored failure after the jump keeps the jump's error
		long ignoreID = process("dal_ignore");
		// An update matching no row that succeeds, reached only through the jump from
		// dal_ignore_fail at sort 1.
		long ignoreTargetID = action(ignoreID, "dal_ignore_target", 2, 2, "rego_sql_text", "UPDATE dp_rows SET d = d WHERE 1 = 0");
		action(ignoreID, "dal_ignore_fail", 2, 1, "rego_jump_to_action", ignoreTargetID, "rego_sql_text", failingSQL);
		// Its failure is allowed, yet the process keeps the error from the earlier jump, so
		// rego_is_error stays 1.
		action(ignoreID, "dal_ignore_allow", 2, 3, "rego_allow_exception", 1, "rego_sql_text", failingSQL);

		DataProcessor.main(TestDB.commandLine("dal_ignore"));

		assertEquals("1", value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE ID = ?", ignoreID));
	}

	@Test
	public void nestedQueryRunsForEveryRow() throws Exception {
		long processID = process("dal_nest");
		long outerID = action(processID, "dal_nest_q1", 6, 1, "rego_sql_text", "SELECT n FROM generate_series(1, 2) n");
		// Runs once for each row of the outer query, turning n into m by appending 0, so n = 1 and
		// 2 give 10 and 20; the insert under it runs once for each m.
		long innerID = action(processID, "dal_nest_q2", 6, 2, "rego_parent_action", outerID, "rego_sql_text", "SELECT CAST(${n} AS VARCHAR) || '0' AS m");
		action(processID, "dal_nest_ins", 2, 3, "rego_parent_action", innerID, "rego_is_commit", 1, "rego_sql_text", insert("'dal_nest'", "${m}"));

		DataProcessor.main(TestDB.commandLine("dal_nest"));

		assertEquals("dal_nest 10,dal_nest 20", rows("dal_nest"));
	}

	@Test
	public void queryChildActionsTakeEachRowsValues() throws Exception {
		// The endpoint echoes each request back and is closed when the try block ends.
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			long processID = process("dal_rows");
			long queryID = action(processID, "dal_rows_q", 6, 1, "rego_persist_object_id_field", "id", "rego_sql_text",
					"SELECT n AS id, 'dal_rows_' || n AS obj FROM generate_series(1, 2) n");
			// A child of the query run per row with ${obj} as the object code; its result is kept
			// in the variable autoNum, which the insert below writes, and both rows expect
			// DAL-00001.
			action(processID, "dal_rows_an", 18, 2, "rego_parent_action", queryID, "rego_an_object_code", "${obj}", "rego_an_attribute_code", "code",
					"rego_variable_name", "autoNum");
			action(processID, "dal_rows_ins", 2, 3, "rego_parent_action", queryID, "rego_is_commit", 1, "rego_sql_text", insert("${obj}", "${autoNum}"));
			// A web-service child of the query on a connection pointing at the local endpoint;
			// with print results on, each row's call appears in the messages as "Record: 1." and
			// "Record: 2.".
			TestEndpoint.http(processID, "dal_rows_ws", 10, 4, TestEndpoint.connection("dal_rows_c", 8, "rego_host", endpoint.url), "GET", "/", "rego_parent_action", queryID,
					"rego_print_results", 1);

			long instanceID = DataProcessorTest.clarityJob(DataProcessorTest.invoke("dal_rows"));

			assertEquals("dal_rows_1 DAL-00001,dal_rows_2 DAL-00001", rows("dal_rows%"));
			// (?s) lets .* cross line breaks, so the two record markers may sit on different lines
			// of the message log.
			assertTrue(DataProcessorTest.messages(instanceID).matches("(?s).*Record: 1\\..*Record: 2\\..*"), DataProcessorTest.messages(instanceID));
		}
	}
}
