package com.selvavia.dataProc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.TestDB;

import org.junit.jupiter.api.Test;

public class DataProcessorTest {

	@Test
	public void commandLineRunsOneProcess() throws Exception {
		TestDB.execute("CREATE TABLE IF NOT EXISTS dp_test_rows (name VARCHAR(100))");
		long processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", "cl_one", "NAME", "Command line", "rego_debug_level", 3);
		TestDB.insert("odf_ca_rego_data_params", "CODE", "cl_one_p", "NAME", "p", "rego_parameter_name", "greeting", "rego_parameter_value", "hello", "rego_data_process", processID);
		TestDB.insert("odf_ca_rego_data_action", "CODE", "cl_one_a1", "NAME", "Insert", "ODF_PARENT_ID", processID, "rego_action_type", 2, "rego_sort_order", 1, "rego_is_commit", 1,
				"rego_sql_text", "INSERT INTO dp_test_rows (name) VALUES (${greeting})");

		DataProcessor.main(TestDB.commandLine("cl_one"));

		assertEquals(1L, TestDB.value("SELECT COUNT(*) FROM dp_test_rows WHERE name = 'hello'"));
	}
}
