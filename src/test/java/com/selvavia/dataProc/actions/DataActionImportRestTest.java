/*
 * Tests REST import actions that fill the ws_stage staging table from a local test endpoint, and
 * the ways such imports page through results and stop. Each test starts an endpoint around the
 * items handler, which builds one page of numbered items from the query parameters of each
 * request. The test then adds a process, connection and import action through restImport and runs
 * the process from the command line. Afterwards it checks the requests the endpoint recorded and
 * the staged rows that staged reads back. The table is created once for the class, and each test's
 * processes are deactivated after it.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.TestEndpoint.action;
import static com.selvavia.dataProc.actions.TestEndpoint.connection;
import static com.selvavia.dataProc.actions.TestEndpoint.process;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * REST imports into the staging object ws_stage (field prefix ws_) from an
 * endpoint serving ?total=n items, paged by what the request asks for
 * (offset/limit, page/per_page, cursor/limit)
 * 
 */
public class DataActionImportRestTest {

	/**
	 * Runs once for the class, because every test here stages into the same ws_stage table and no
	 * other setup creates it.
	 */
	@BeforeAll
	static void createStagingObject() throws Exception {
		// Besides the standard columns, the ws_ columns hold the record status and details, batch,
		// action and row number. Each field type other than string also gets a _s text column
		// beside it.
		TestDB.execute("CREATE TABLE odf_ca_ws_stage (ID NUMERIC PRIMARY KEY, CREATED_DATE TIMESTAMP, CREATED_BY NUMERIC, LAST_UPDATED_DATE TIMESTAMP, "
				+ "LAST_UPDATED_BY NUMERIC, PARTITION_CODE VARCHAR(60), NAME VARCHAR(240), CODE VARCHAR(60), PAGE_LAYOUT VARCHAR(60), ws_record_status NUMERIC, "
				+ "ws_record_details VARCHAR(2000), ws_batch_no NUMERIC, ws_import_act_id NUMERIC, ws_process_time NUMERIC, ws_file_rnum NUMERIC, "
				+ "ws_item_id NUMERIC, ws_item_id_s VARCHAR(20), ws_name VARCHAR(60), ws_tags VARCHAR(60), ws_when TIMESTAMP, ws_when_s VARCHAR(20))");
	}

	@AfterEach
	void deactivate() throws Exception {
		// The backslash makes the underscore literal in LIKE, so only codes that begin with "ws_"
		// are matched.
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 0 WHERE CODE LIKE 'ws\\_%'");
	}

	/** Answers items from ?total=n: the page the request asks for, with the total as header and page count and next URL in the body */
	private static final Function<TestEndpoint.Request, String> items = request -> {
		// With no paging parameters, everything comes back as one page. For example, ?total=3
		// answers ids 1 to 3.
		int total = Integer.parseInt(request.query("total")), from = 0, size = total;
		// Pages are 1-based: page=3 with per_page=2 gives from 4 and answers ids 5 and 6.
		if (request.query("per_page") != null) {
			size = Integer.parseInt(request.query("per_page"));
			from = (Integer.parseInt(request.query("page")) - 1) * size;
		} else if (request.query("limit") != null) {
			size = Integer.parseInt(request.query("limit"));
			// offset wins over cursor. The cursor only arrives through the next URL built below.
			String start = request.query("offset") != null ? request.query("offset") : request.query("cursor");
			from = start == null ? 0 : Integer.parseInt(start);
		}
		ObjectNode answer = TestEndpoint.JSON.createObjectNode();
		ArrayNode data = answer.putArray("data");
		// Ids start at from + 1 and are cut off at total. For example, offset 2, limit 2 and total
		// 4 answer ids 3 and 4, and an offset at or past total answers an empty data array.
		for (int i = from + 1; i <= Math.min(from + size, total); i++) {
			// tags is an array that mixes a string and a number, so the staged ws_tags text shows
			// how the import serialises nested JSON.
			data.addObject().put("id", i).put("name", "Item " + i).putArray("tags").add("t").add(i);
		}
		// Ceiling division, so total 6 with size 2 gives 3 pages, and total 3 with no paging gives
		// 1.
		answer.putObject("meta").put("pages", (total + size - 1) / size);
		// next is JSON null on the last page. For example, from 2 with size 2 and total 4 gives 4
		// < 4, which is false, so the chain ends.
		answer.put("next", from + size < total ? "/items?total=" + total + "&cursor=" + (from + size) : null);
		// The header is sent on every answer, whichever count source the action reads.
		request.answerHeaders.add("X-Total-Count", String.valueOf(total));
		return answer.toString();
	};

	/**
	 * Adds an import action of type 4 with page size 2 that reads records from /data, plus three
	 * data fields: ws_item_id from id as a number, and ws_name and ws_tags as strings. The tests
	 * pair count source 1 with the X-Total-Count header and 2 with the /meta/pages body path. With
	 * paging type 3, offsetField names the body path of the next URL.
	 */
	private static long restImport(long processID, String code, long connectionID, String resource, int pagingType, String pageField, String offsetField,
			int countSource, String countField) throws Exception {
		long actionID = action(processID, code, 4, 1, "rego_connection", connectionID, "rego_http_resource", resource, "rego_rest_record_path", "/data",
				"rego_import_type", 2, "rego_import_errors", 1, "rego_zero_imports_option", 1, "rego_staging_object_id", "ws_stage", "rego_staging_object_name", "WS Stage",
				"rego_staging_field_prefix", "ws_", "rego_is_commit", 1, "rego_rest_paging_type", pagingType, "rego_rest_page_field", pageField, "rego_rest_page_size", 2,
				"rego_rest_offset_field", offsetField, "rego_rest_count_source", countSource, "rego_rest_count_field", countField);
		for (String[] field : new String[][] { { "ws_item_id", "id", "number" }, { "ws_name", "name", "string" }, { "ws_tags", "tags", "string" } }) {
			TestDB.insert("odf_ca_rego_data_fields", "CODE", field[0], "NAME", field[0], "ODF_PARENT_ID", actionID, "rego_field_id", field[0], "rego_field_label",
					field[0], "rego_field_file_pos", field[1], "rego_data_type", field[2], "rego_data_size", 60, "rego_is_data_field", 1);
		}
		return actionID;
	}

	private static String staged(long actionID) throws Exception {
		// Joins the staged rows of one action as "id:name:tags" in item order. STRING_AGG over no
		// rows yields SQL NULL, so the method returns null when nothing was staged.
		return (String) TestDB.value("SELECT STRING_AGG(ws_item_id_s || ':' || ws_name || ':' || ws_tags, ';' ORDER BY ws_item_id) "
				+ "FROM odf_ca_ws_stage WHERE ws_import_act_id = ?", actionID);
	}

	@Test
	public void restImportPagesByOffsetIntoStagingObject() throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(items)) {
			// With a header total of 4 and a limit of 2, two requests are needed: offset 0 and
			// offset 2.
			long actionID = restImport(process("ws_rest"), "ws_rest_a1", connection("ws_rest_c", 8, "rego_host", endpoint.url), "/items?total=4", 1, "limit", "offset",
					1, "X-Total-Count");

			DataProcessor.main(TestDB.commandLine("ws_rest"));

			assertEquals(List.of("0/2", "2/2"), endpoint.requests.stream().map(r -> r.query("offset") + "/" + r.query("limit")).toList());
			assertEquals("1:Item 1:[\"t\",1];2:Item 2:[\"t\",2];3:Item 3:[\"t\",3];4:Item 4:[\"t\",4]", staged(actionID));
		}
	}

	@Test
	public void pagingTypesEndByPageCountNextUrlAndMaxPages() throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(items)) {
			long processID = process("ws_paging");
			long connectionID = connection("ws_paging_c", 8, "rego_host", endpoint.url);
			// Paging type 0 sends one request without paging parameters, which gets all 3 items.
			long none = restImport(processID, "ws_paging_a0", connectionID, "/items?total=3", 0, null, null, 0, null);
			// /meta/pages answers 3 for 6 items, so pages 1, 2 and 3 are asked for.
			long pages = restImport(processID, "ws_paging_a2", connectionID, "/items?total=6", 2, "per_page", "page", 2, "/meta/pages");
			// The first request has no cursor. The next URL of the first answer carries cursor=2,
			// and the second answer's next is null, so there is no third request.
			long next = restImport(processID, "ws_paging_a3", connectionID, "/items?total=4", 3, "limit", "/next", 3, null);
			// The process parameter allows 2 pages, but 9 items at 2 per page need 5.
			long limited = restImport(process("ws_paging_max", "restImportMaxPages", "2"), "ws_paging_max_a", connectionID, "/items?total=9", 1, "limit", "offset", 3, null);

			DataProcessor.main(TestDB.commandLine("ws_paging"));
			// A separate process, so its page limit does not apply to the other actions.
			DataProcessor.main(TestDB.commandLine("ws_paging_max"));

			assertEquals("1:Item 1:[\"t\",1];2:Item 2:[\"t\",2];3:Item 3:[\"t\",3]", staged(none));
			assertEquals(List.of("1", "2", "3"), endpoint.requests("/items?total=6").stream().map(r -> r.query("page")).toList());
			assertEquals(6, staged(pages).split(";").length);
			// Concatenating with "" turns a missing cursor into the text "null".
			assertEquals(List.of("null", "2"), endpoint.requests("/items?total=4").stream().map(r -> r.query("cursor") + "").toList());
			assertEquals(4, staged(next).split(";").length);
			// Only the two allowed pages are fetched, and the assertion below expects nothing
			// staged from them.
			assertEquals(2, endpoint.requests("/items?total=9").size());
			assertNull(staged(limited));
		}
	}

	@Test
	public void lastAllowedPageEndsWithNullsAndAfternoonTimes() throws Exception {
		// The handler ignores the request and answers a single record with a JSON null name and a
		// time written without separators.
		try (TestEndpoint endpoint = new TestEndpoint(request -> "{\"data\":[{\"id\":1,\"name\":null,\"when\":\"2024-03-05T123000\"}]}")) {
			// One allowed page is enough here, because the answer has no next URL and no count.
			long actionID = restImport(process("ws_last", "restImportMaxPages", "1"), "ws_last_a", connection("ws_last_c", 8, "rego_host", endpoint.url), "/one", 1,
					"limit", "offset", 3, null);
			// A date field with no date format, so the import must read the compact time on its
			// own.
			TestDB.insert("odf_ca_rego_data_fields", "CODE", "ws_when", "NAME", "ws_when", "ODF_PARENT_ID", actionID, "rego_field_id", "ws_when", "rego_field_label",
					"ws_when", "rego_field_file_pos", "when", "rego_data_type", "date", "rego_is_data_field", 1);

			DataProcessor.main(TestDB.commandLine("ws_last"));

			// Checks that the JSON null is stored as SQL NULL and that the time reads as 12:30:00,
			// an afternoon hour kept as given.
			assertEquals("1|true|2024-03-05 12:30:00", TestDB.value("SELECT ws_item_id || '|' || (ws_name IS NULL) || '|' || ws_when FROM odf_ca_ws_stage "
					+ "WHERE ws_import_act_id = ?", actionID));
		}
	}
}
