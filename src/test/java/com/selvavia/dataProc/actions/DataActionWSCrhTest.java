/*
 * Runs web-service actions of type 16 through the job entry, calling REST resources inside the
 * same process over connections of type 9 and 13, and persists each response text into a row of a
 * test table. Each test creates its own table, process and connections, runs through
 * DataActionWSTest.runClarityJob, then parses the stored JSON with TestEndpoint.JSON. After each
 * test every process whose code starts with ws_ is set inactive.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.TestEndpoint.action;
import static com.selvavia.dataProc.actions.TestEndpoint.connection;
import static com.selvavia.dataProc.actions.TestEndpoint.http;
import static com.selvavia.dataProc.actions.TestEndpoint.persist;
import static com.selvavia.dataProc.actions.TestEndpoint.process;
import static com.selvavia.dataProc.actions.TestEndpoint.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.niku.union.utility.UtilityThreadLocal;
import com.selvavia.TestDB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Web-service actions (16) on Clarity's REST API in process: a type-9
 * connection named "... - BC CRH" and a type-13 connection
 * 
 */
public class DataActionWSCrhTest {

	@AfterEach
	void deactivate() throws Exception {
		// The backslash escapes _ in LIKE so it matches a literal underscore rather than any one
		// character.
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 0 WHERE CODE LIKE 'ws\\_%'");
	}

	@Test
	public void clarityRestInProcessCreatesChangesReadsAndDeletes() throws Exception {
		TestDB.execute("CREATE TABLE odf_ca_ws_crh (id NUMERIC, response TEXT)");
		// Three empty rows whose ids go into the process parameters readRow, listRow and
		// type13Row, which the calls below use as persist targets.
		long readID = TestDB.insert("odf_ca_ws_crh"), listID = TestDB.insert("odf_ca_ws_crh"), type13ID = TestDB.insert("odf_ca_ws_crh");
		long processID = process("ws_crh", "readRow", readID, "listRow", listID, "type13Row", type13ID);
		long crhID = connection("ws_crh - BC CRH", 9, "rego_user", "admin");
		long type13 = connection("ws_crh_c13", 13, "rego_user", "admin");
		String resource = "/ppm/rest/v1/custWsItems";
		// verb, resource, payload, row the response is persisted to
		String[][] calls = { { "POST", resource, "{\"name\":\"Alpha\"}", null }, { "PUT", resource + "/${itemId}", "{\"name\":\"Beta\"}", null },
				{ "PATCH", resource + "/${itemId}", "{\"status\":\"open\"}", null }, { "GET", resource + "/${itemId}", null, "${readRow}" },
				{ "DELETE", resource + "/${itemId}", null, null }, { "GET", resource, null, "${listRow}" }, { "POST", resource, "{\"name\":\"Gamma\"}", "${type13Row}" } };
		// Call i gets sort 2i+1 (1, 3, ..., 13), leaving sort 2 for the Set Params action that
		// reads _internalId from the first POST's response into ${itemId}; calls 0 to 5 use the
		// CRH connection and the last one the type-13 connection.
		for (int i = 0; i < calls.length; i++) {
			http(processID, "ws_crh_a" + i, 16, i * 2 + 1, i < 6 ? crhID : type13, calls[i][0], calls[i][1], "rego_http_payload", calls[i][2], "rego_is_commit", 1,
					persist("ws_crh", calls[i][3], "response"));
		}
		action(processID, "ws_crh_p", 21, 2, "rego_parameter_type", 2, "rego_sql_text", "itemId~=~/_internalId");

		// Cleared before the run so the assertion afterwards shows the job leaves no security
		// identifier on this thread.
		UtilityThreadLocal.setSecurityIdentifier(null);
		DataActionWSTest.runClarityJob("ws_crh");

		assertNull(UtilityThreadLocal.getSecurityIdentifier());
		JsonNode read = TestEndpoint.JSON.readTree(value("odf_ca_ws_crh", "response", readID));
		// The GET after PUT and PATCH reads name Beta and status open, so both changes reached the
		// same item.
		assertEquals("Beta/open", read.get("name").asText() + "/" + read.get("status").asText());
		// The list read after the DELETE reports a _totalCount of 0.
		assertEquals(0, TestEndpoint.JSON.readTree(value("odf_ca_ws_crh", "response", listID)).get("_totalCount").asInt());
		assertEquals("Gamma", TestEndpoint.JSON.readTree(value("odf_ca_ws_crh", "response", type13ID)).get("name").asText());
	}

	@Test
	public void crhCallSendsTheParameters() throws Exception {
		TestDB.execute("CREATE TABLE odf_ca_ws_crhp (id NUMERIC, response TEXT)");
		long rowID = TestDB.insert("odf_ca_ws_crhp");
		long processID = process("ws_crhp");
		long crhID = connection("ws_crhp - BC CRH", 9, "rego_user", "admin");
		// Two POSTs create two items, so the later GET with limit=1 returning a single result
		// shows the parameter was sent.
		for (int i = 1; i <= 2; i++) {
			http(processID, "ws_crhp_a" + i, 16, i, crhID, "POST", "/ppm/rest/v1/custWsParams", "rego_http_payload", "{\"n\":" + i + "}");
		}
		http(processID, "ws_crhp_get", 16, 3, crhID, "GET", "/ppm/rest/v1/custWsParams", "rego_http_parameters", "limit=1", "rego_is_commit", 1,
				persist("ws_crhp", String.valueOf(rowID), "response"));

		DataActionWSTest.runClarityJob("ws_crhp");

		assertEquals(1, TestEndpoint.JSON.readTree(value("odf_ca_ws_crhp", "response", rowID)).get("_results").size());
	}

	@Test
	public void setParamsReadsTheCrhResponseOfTheRow() throws Exception {
		TestDB.execute("CREATE TABLE ws_crh_rows (n TEXT, echoed TEXT)");
		TestDB.execute("INSERT INTO ws_crh_rows VALUES ('Delta')");
		long processID = process("ws_crhq");
		long queryID = action(processID, "ws_crhq_q", 6, 1, "rego_sql_text", "SELECT n FROM ws_crh_rows");
		http(processID, "ws_crhq_a", 16, 2, connection("ws_crhq - BC CRH", 9, "rego_user", "admin"), "POST", "/ppm/rest/v1/custWsRows", "rego_parent_action",
				queryID, "rego_http_payload", "{\"name\":\"${n}\"}");
		// Reads name from the current row's echoed POST response into itemName, which the update
		// then writes back to the row.
		action(processID, "ws_crhq_p", 21, 3, "rego_parent_action", queryID, "rego_parameter_type", 2, "rego_sql_text", "itemName~=~/name");
		action(processID, "ws_crhq_u", 2, 4, "rego_parent_action", queryID, "rego_is_commit", 1, "rego_sql_text", "UPDATE ws_crh_rows SET echoed = ${itemName}");

		DataActionWSTest.runClarityJob("ws_crhq");

		assertEquals("Delta", TestDB.value("SELECT echoed FROM ws_crh_rows"));
	}
}
