/*
 * Runs data processes against an XogServer started on a free port before every test and stopped
 * after it, with clarity.schedulerUrl pointing at that server. Each test builds process,
 * connection and action rows with the TestEndpoint helpers and this class's persist, then runs the
 * process through ClarityJob with payload() or through DataProcessor.main. It then checks what
 * XogServer received, by way of request(), and what was written to odf_ca_xog_res and to the
 * tables the server writes. The assertions expect status 4 after a success, 5 after a warning and
 * 6 after an error.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.TestEndpoint.action;
import static com.selvavia.dataProc.actions.TestEndpoint.connection;
import static com.selvavia.dataProc.actions.TestEndpoint.process;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.gel.ClarityJob;
import com.niku.xog.XogServer;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.logPrinter.LogPrinterFactory;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Data processes talking to the XOG stand-in (XogServer on a free port, the
 * scheduler URL pointing at it): XOG action, Invoke Process, the object
 * install and backup, and an import whose staging object XOG creates. Action
 * results are persisted to odf_ca_xog_res.
 * 
 */
public class DataActionWSXogTest {

	/**
	 * The first %s is the object code, reused by %1$s for the instance, the second is the instance
	 * code, and the third, since an explicit index leaves the ordinary count alone, is the
	 * CustomInformation content.
	 */
	static final String INSTANCE = "<NikuDataBus><Header action=\"write\" externalSource=\"NIKU\" objectType=\"customObjectInstance\" version=\"16.1\"/>"
			+ "<customObjectInstances objectCode=\"%s\"><instance instanceCode=\"%s\" objectCode=\"%1$s\"><CustomInformation>%s</CustomInformation></instance>"
			+ "</customObjectInstances></NikuDataBus>";
	/**
	 * A new server for each test, stopped after it.
	 */
	XogServer xog;
	/**
	 * Ends with a slash and is used both as the scheduler URL and as the host of external
	 * connections.
	 */
	String url;

	@BeforeEach
	void startXog() throws Exception {
		// IF NOT EXISTS lets this run before every test without failing when the tables are
		// already there; odf_ca_xog_inst is where the written xog_inst instances are counted and
		// read.
		TestDB.execute("CREATE TABLE IF NOT EXISTS odf_ca_xog_res (id NUMERIC, status NUMERIC, details TEXT, req TEXT, resp TEXT, note TEXT);"
				+ "CREATE TABLE IF NOT EXISTS odf_ca_xog_inst (ID NUMERIC PRIMARY KEY, CODE VARCHAR(60), NAME VARCHAR(240))");
		// Port 0 takes any free port, read back with getPort.
		xog = XogServer.start(0);
		url = "http://127.0.0.1:" + xog.getPort() + "/";
		System.setProperty("clarity.schedulerUrl", url);
	}

	@AfterEach
	void stopXog() {
		xog.stop();
		// Cleared so that no later test reaches the stopped server.
		System.clearProperty("clarity.schedulerUrl");
	}

	@Test
	public void xogActionWithLocalSessionFromClarityJob() throws Exception {
		// Receives the XOG action's persisted status, details, request and response.
		long row = TestDB.insert("odf_ca_xog_res");
		// A second row that only takes the count of stored instances.
		long counted = TestDB.insert("odf_ca_xog_res");
		// The ampersand checks that a parameter is XML-escaped in the template.
		long processID = process("xog_local", "name", "Ann & Co");
		// Connection type 1 has only a user and no host.
		long connectionID = connection("xog_local_c", 1, "rego_user", "admin");
		// Three rows, codes i1 to i3, each with an extra_xml column holding markup.
		long queryID = action(processID, "xog_local_a1", 6, 1, "rego_sql_text",
				"SELECT 'i' || N code, '<ColumnValue name=\"raw\">x</ColumnValue>' extra_xml FROM GENERATE_SERIES(1, 3) N");
		// Type 7 sends the template once per query row; ${name} is inserted escaped and
		// ${extra_xml} as raw XML, which the first assertion expects.
		action(processID, "xog_local_a2", 7, 2, persist(row, "rego_parent_action", queryID, "rego_connection", connectionID, "rego_xog_template",
				String.format(INSTANCE, "xog_inst", "${code}", "<ColumnValue name=\"name\">${name}</ColumnValue>${extra_xml}")));
		// ${httpResponse} holds the last XOG response, so note must equal the persisted resp.
		action(processID, "xog_local_a3", 2, 3, "rego_parent_action", queryID, "rego_is_commit", 1, "rego_sql_text",
				"UPDATE odf_ca_xog_res SET note = ${httpResponse} WHERE id = " + row);
		// Three instances written with the escaped name must all be stored under the plain name
		// 'Ann & Co'.
		action(processID, "xog_local_a4", 2, 4, "rego_is_commit", 1, "rego_sql_text",
				"UPDATE odf_ca_xog_res SET status = (SELECT COUNT(*) FROM odf_ca_xog_inst WHERE NAME = 'Ann & Co') WHERE id = " + counted);

		ClarityJob.runDataProcessor(payload("xog_local"), new HashMap<>());

		assertTrue(request("instanceCode=\"i1\"").contains("<ColumnValue name=\"name\">Ann &amp; Co</ColumnValue><ColumnValue name=\"raw\">x</ColumnValue>"));
		assertEquals(4, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", row)).intValue());
		assertTrue(((String) TestDB.value("SELECT resp FROM odf_ca_xog_res WHERE id = ?", row)).contains("insertedRecords=\"1\""));
		assertEquals(TestDB.value("SELECT resp FROM odf_ca_xog_res WHERE id = ?", row), TestDB.value("SELECT note FROM odf_ca_xog_res WHERE id = ?", row));
		assertEquals(3, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", counted)).intValue());
	}

	@Test
	public void xogActionWithExternalLoginFromCommandLine() throws Exception {
		long written = TestDB.insert("odf_ca_xog_res");
		long read = TestDB.insert("odf_ca_xog_res");
		long processID = process("xog_ext", "name", "Bob");
		// Connection type 2 logs in with host, user and password; its login is the first request
		// the server records.
		long connectionID = connection("xog_ext_c", 2, "rego_host", url, "rego_user", "admin", "rego_password", "secret");
		// The template is a bare row; the XSLT builds the full instance from it, taking the
		// instance code from @code and the name from @name.
		action(processID, "xog_ext_a1", 7, 1, persist(written, "rego_connection", connectionID, "rego_xog_template", "<row code=\"i2\" name=\"${name}\"/>",
				"rego_apply_xslt", 1, "rego_xslt", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/row\">"
						+ String.format(INSTANCE, "xog_inst", "{@code}", "<ColumnValue name=\"name\"><xsl:value-of select=\"@name\"/></ColumnValue>")
						+ "</xsl:template></xsl:stylesheet>"));
		// Reads back instance i2, written by the first action.
		action(processID, "xog_ext_a2", 7, 2, persist(read, "rego_connection", connectionID, "rego_xog_template",
				"<NikuDataBus><Header action=\"read\" externalSource=\"NIKU\" objectType=\"customObjectInstance\" version=\"16.1\"/><CustomObjectInstanceQuery>"
						+ "<Filter name=\"objectCode\" criteria=\"EQUALS\">xog_inst</Filter><Filter name=\"instanceCode\" criteria=\"OR\">i2</Filter>"
						+ "</CustomObjectInstanceQuery></NikuDataBus>"));
		action(processID, "xog_ext_a3", 2, 3, "rego_is_commit", 1, "rego_sql_text", "UPDATE odf_ca_xog_res SET note = ${httpResponse} WHERE id = " + read);

		DataProcessor.main(TestDB.commandLine("xog_ext"));

		assertTrue(xog.getRequests().get(0).contains("<obj:Username>admin</obj:Username>"));
		assertEquals(4, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", written)).intValue());
		String response = (String) TestDB.value("SELECT resp FROM odf_ca_xog_res WHERE id = ?", read);
		// The read response must show the name written before; the response is the failure
		// message.
		assertTrue(response.contains("<ColumnValue name=\"name\">Bob</ColumnValue>"), response);
		assertEquals(response, TestDB.value("SELECT note FROM odf_ca_xog_res WHERE id = ?", read));
	}

	@Test
	public void setParamsReadsEachRowsXogResponse() throws Exception {
		for (String code : new String[] { "L1", "L2", "L3" })
			TestDB.insert("odf_ca_xog_inst", "CODE", code, "NAME", code);
		long row = TestDB.insert("odf_ca_xog_res");
		long processID = process("xog_read");
		// In LIKE the underscore is any one character, so L1, L2 and L3 match.
		long queryID = action(processID, "xog_read_a1", 6, 1, "rego_sql_text", "SELECT CODE code FROM odf_ca_xog_inst WHERE CODE LIKE 'L_' ORDER BY CODE");
		action(processID, "xog_read_a2", 7, 2, "rego_parent_action", queryID, "rego_connection", connection("xog_read_c", 1, "rego_user", "admin"), "rego_xog_template",
				"<NikuDataBus><Header action=\"read\" externalSource=\"NIKU\" objectType=\"customObjectInstance\" version=\"16.1\"/><CustomObjectInstanceQuery>"
						+ "<Filter name=\"objectCode\" criteria=\"EQUALS\">xog_inst</Filter><Filter name=\"instanceCode\" criteria=\"EQUALS\">${code}</Filter>"
						+ "</CustomObjectInstanceQuery></NikuDataBus>");
		// Sets readCode from each row's own response, scope 2.
		action(processID, "xog_read_a3", 21, 3, "rego_parent_action", queryID, "rego_parameter_type", 3, "rego_parameter_scope", 2, "rego_sql_text",
				"readCode~=~//instance/@instanceCode");
		action(processID, "xog_read_a4", 2, 4, "rego_parent_action", queryID, "rego_is_commit", 1, "rego_sql_text",
				"UPDATE odf_ca_xog_res SET note = COALESCE(note, '') || ${code} || '=' || COALESCE(${readCode}, 'none') || ' ' WHERE id = " + row);

		ClarityJob.runDataProcessor(payload("xog_read"), new HashMap<>());

		// Each code matching itself shows every row read its own response, not the first one's.
		assertEquals("L1=L1 L2=L2 L3=L3 ", TestDB.value("SELECT note FROM odf_ca_xog_res WHERE id = ?", row));
	}

	@Test
	public void invokeProcessAction() throws Exception {
		// Defines process proc_x with id 7001 so that the invoke can start it.
		TestDB.execute("INSERT INTO BPM_DEF_PROCESSES VALUES (7001, 'proc_x', 'Process X')");
		long row = TestDB.insert("odf_ca_xog_res");
		long unknown = TestDB.insert("odf_ca_xog_res");
		long processID = process("xog_inv", "name", "Cy");
		long connectionID = connection("xog_inv_c", 2, "rego_host", url, "rego_user", "admin", "rego_password", "secret");
		// Type 9 invokes the process by code, with the payload's ${name} resolved to Cy.
		action(processID, "xog_inv_a1", 9, 1, persist(row, "rego_connection", connectionID, "rego_process_code", "proc_x", "rego_process_payload",
				"<params><param name=\"who\">${name}</param></params>"));
		// An unknown process code, which has to end in an error.
		action(processID, "xog_inv_a2", 9, 2, persist(unknown, "rego_connection", connectionID, "rego_process_code", "proc_none"));

		DataProcessor.main(TestDB.commandLine("xog_inv"));

		String response = (String) TestDB.value("SELECT resp FROM odf_ca_xog_res WHERE id = ?", row);
		// The persisted response carries the new instance id, used to find the run.
		long processInstanceId = Long.parseLong(new XmlFile(response).getValue("//inv:ProcessInstanceId"));
		// The run has to belong to proc_x, started by user 1, with the payload wrapped in a
		// request element.
		assertEquals("proc_x 1 <request><params><param name=\"who\">Cy</param></params></request>", TestDB.value("SELECT D.PROCESS_CODE || ' ' || P.INITIATED_BY "
				+ "|| ' ' || P.REQUEST FROM BPM_RUN_PROCESSES P JOIN BPM_DEF_PROCESSES D ON D.ID = P.PROCESS_VERSION_ID WHERE P.ID = ?", processInstanceId));
		// The known process persists status 4 and the unknown one 6.
		assertEquals("4 6", TestDB.value("SELECT STRING_AGG(CAST(status AS VARCHAR), ' ' ORDER BY id) FROM odf_ca_xog_res WHERE id IN (?, ?)", row, unknown));
		// Only the second action is flagged as in error.
		assertEquals("0 1", TestDB.value("SELECT STRING_AGG(CAST(rego_is_error AS VARCHAR), ' ' ORDER BY rego_sort_order) FROM odf_ca_rego_data_action WHERE ODF_PARENT_ID = ?", processID));
	}

	@Test
	public void backupThenObjectInstallWhenAStartupFixFails(@TempDir Path dir) throws Exception {
		// Built directly to reach backupObjects, and closed before the file is read.
		DataProcessor dataProcessor = new DataProcessor(TestDB.connect(), new XmlFile(DataProcessor.class.getResourceAsStream("/DataProcessorConfig.xml")),
				LogPrinterFactory.getPrinter());
		dataProcessor.backupObjects(new XogSession("admin"), dir.resolve("backup.xml").toString());
		dataProcessor.close();
		XmlFile backup = new XmlFile(dir.resolve("backup.xml").toFile());
		// The backup must hold five rego_ objects, rego_data_action under rego_data_processor, and
		// rego_is_active as boolean.
		assertEquals("5 rego_data_processor boolean", backup.getValue("count(/NikuDataBus/contentPack/objects/object[starts-with(@code, 'rego_')])") + " "
				+ backup.getValue("//object[@code = 'rego_data_action']/@parentObject") + " " + backup.getValue("//attribute[@code = 'rego_is_active']/@dataType"));

		process("xog_inst");
		// Dropping a column that the run has to restore through the object install.
		TestDB.execute("ALTER TABLE odf_ca_rego_data_action DROP COLUMN rego_rest_paging_type");
		try {
			ClarityJob.runDataProcessor(payload("xog_inst"), new HashMap<>());
			// The run must have added the column back.
			assertEquals(1L, TestDB.value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'rego_rest_paging_type'"));
		} finally {
			// Re-adds the column in finally, so later tests keep it even if the run failed.
			TestDB.execute("ALTER TABLE odf_ca_rego_data_action ADD COLUMN IF NOT EXISTS rego_rest_paging_type NUMERIC");
		}
		// The install request for rego_conn_manager must also hold rego_data_processor.
		assertTrue(request("<object code=\"rego_conn_manager\"").contains("<object code=\"rego_data_processor\""));
		// No lock on rego_data_processor may be left after the run.
		assertEquals(0L, TestDB.value("SELECT COUNT(*) FROM PRLOCK WHERE PRNAME = 'rego_data_processor'"));
	}

	@Test
	public void importCreatesItsStagingObjectByXog(@TempDir Path dir) throws Exception {
		// A header line and one data row, split by "|".
		Files.writeString(dir.resolve("xs_in.txt"), "Name|Qty\nAnn|3\n");
		long processID = process("xog_stage");
		// Type 3 imports the file into a staging object xog_stage with field prefix xs_; the file
		// is read from dir by prefix and extension.
		long actionID = action(processID, "xog_stage", 3, 1, "rego_is_commit", 1, "rego_import_type", 0, "rego_import_errors", 3, "rego_zero_imports_option", 1,
				"rego_staging_object_id", "xog_stage", "rego_staging_object_name", "XOG Stage", "rego_staging_field_prefix", "xs_", "rego_file_path", dir.toString(),
				"rego_file_name_prefix", "xs_in", "rego_file_prefix_option", 1, "rego_file_extension", "txt", "rego_file_delimiter", "|", "rego_file_first_row", 1,
				"rego_files_to_process", 2, "rego_file_processed", 2, "rego_file_encoding", "UTF_8", "rego_no_files_found_option", 1);
		// The two fields map the file columns Name and Qty by their header names.
		TestDB.insert("odf_ca_rego_data_fields", "CODE", "xs_name", "NAME", "Name", "ODF_PARENT_ID", actionID, "rego_field_id", "xs_name", "rego_field_label", "Name",
				"rego_field_file_pos", "Name", "rego_data_type", "string", "rego_data_size", 80, "rego_is_data_field", 1);
		TestDB.insert("odf_ca_rego_data_fields", "CODE", "xs_qty", "NAME", "Qty", "ODF_PARENT_ID", actionID, "rego_field_id", "xs_qty", "rego_field_label", "Qty",
				"rego_field_file_pos", "Qty", "rego_data_type", "number", "rego_is_data_field", 1);

		ClarityJob.runDataProcessor(payload("xog_stage"), new HashMap<>());
		Files.writeString(dir.resolve("xs_in.txt"), "Name|Qty\nBea|4\n");
		// A second run with new file content; both imported rows have to be kept.
		ClarityJob.runDataProcessor(payload("xog_stage"), new HashMap<>());

		// The staging object is created through a XOG object request.
		assertTrue(request("<object ").contains("code=\"xog_stage\""));
		// Ordered by quantity, Ann (3) then Bea (4) show both runs landed in odf_ca_xog_stage.
		assertEquals("Ann,Bea", TestDB.value("SELECT STRING_AGG(xs_name, ',' ORDER BY xs_qty) FROM odf_ca_xog_stage WHERE PAGE_LAYOUT = 'odf.xog_stageFrame'"));
	}

	@Test
	public void xogErrorRecordAndFailedLogin() throws Exception {
		long row = TestDB.insert("odf_ca_xog_res");
		long processID = process("xog_err");
		long connectionID = connection("xog_err_c", 2, "rego_host", url, "rego_user", "admin", "rego_password", "secret");
		// Writes an instance of an object that does not exist, so XOG returns a record error.
		action(processID, "xog_err_a1", 7, 1, persist(row, "rego_connection", connectionID, "rego_xog_template", String.format(INSTANCE, "xog_missing", "m1", "")));
		// A separate process whose connection logs in with a user the server refuses.
		long loginID = process("xog_login");
		action(loginID, "xog_login_a1", 7, 1, "rego_connection", connection("xog_login_c", 2, "rego_host", url, "rego_user", "nobody", "rego_password", "x"),
				"rego_xog_template", "<x/>");

		DataProcessor.main(TestDB.commandLine("xog_err"));
		// Run separately so the login failure cannot affect the first process.
		DataProcessor.main(TestDB.commandLine("xog_login"));

		assertEquals(6, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", row)).intValue());
		// The record error is appended at the end of the persisted details.
		assertTrue(((String) TestDB.value("SELECT details FROM odf_ca_xog_res WHERE id = ?", row)).endsWith("Xog Record Errors: Object xog_missing does not exist"));
		// A failed login marks the whole process in error, with the message in its result.
		assertEquals(1, ((Number) TestDB.value("SELECT rego_is_error FROM odf_ca_rego_data_processor WHERE ID = ?", loginID)).intValue());
		assertTrue(((String) TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_processor WHERE ID = ?", loginID)).contains("Invalid user name or password: nobody"));
	}

	@Test
	public void laterNoiseWarningKeepsAnEarlierWarning() throws Exception {
		String record = "<Record><ErrorInformation><Severity>WARNING</Severity><Description>%s</Description></ErrorInformation></Record>";
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
		// plays a XOG service that answers a write with a warning and a warning of noise only
		try (TestEndpoint endpoint = new TestEndpoint(request -> String.format(envelope, request.body.contains("Logout") ? ""
				: request.body.contains("Login") ? "<xog:SessionID xmlns:xog=\"http://www.niku.com/xog\">s1</xog:SessionID>"
						: "<XOGOutput><Status state=\"SUCCESS\"/><Severity>SUCCESS</Severity><Records>" + String.format(record, "Attribute x ignored")
								+ String.format(record, "Updating Contact Information as it already Exists.") + "</Records></XOGOutput>"))) {
			long row = TestDB.insert("odf_ca_xog_res");
			long processID = process("xog_warn");
			// A slash is added because the endpoint's URL has none.
			action(processID, "xog_warn_a1", 7, 1, persist(row, "rego_connection", connection("xog_warn_c", 2, "rego_host", endpoint.url + "/", "rego_user", "admin",
					"rego_password", "x"), "rego_xog_template", String.format(INSTANCE, "xog_inst", "w1", "")));

			DataProcessor.main(TestDB.commandLine("xog_warn"));

			// Status 5 with details holding only the first warning, which the second, noise,
			// warning must not replace.
			assertEquals("5|Attribute x ignored", TestEndpoint.value("odf_ca_xog_res", "status, details", row));
		}
	}

	/** @return the first request received that contains the text */
	String request(String text) {
		// orElseThrow fails the test when no recorded request holds the text.
		return xog.getRequests().stream().filter(request -> request.contains(text)).findFirst().orElseThrow();
	}

	/** @return the XOG-invoke payload running one process */
	static Document payload(String processCode) throws Exception {
		// The code goes into processID unescaped, so it must not contain quotes or markup.
		return new XmlFile("<request><processes><process processID=\"" + processCode + "\"/></processes></request>").getDocument();
	}

	/** @return the columns followed by those persisting status, details, request and response to the odf_ca_xog_res row */
	static Object[] persist(long row, Object... columns) {
		// Given columns come first, then the persist pairs: the xog_res object, row id as a
		// literal number, and the four target fields.
		return TestEndpoint.columns(columns, new Object[] { "rego_is_commit", 1, "rego_persist_object", "xog_res", "rego_persist_object_id_field", "id",
				"rego_persist_id_field_type", "number", "rego_persist_object_id", String.valueOf(row), "rego_persist_status_field", "status",
				"rego_persist_details_field", "details", "rego_persist_request_field", "req", "rego_persist_response_field", "resp" });
	}
}
