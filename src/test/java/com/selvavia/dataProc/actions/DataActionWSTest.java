/*
 * Exercises the data processor's HTTP-call and bulk-call actions end to end. Each test creates its
 * tables and its process, connection and action rows through the TestEndpoint helpers, and starts
 * a local TestEndpoint whose handler lambda picks the response body and, by setting
 * request.status, the status. It then runs the process through DataProcessor.main with TestDB's
 * command line, or through ClarityJob. Finally it checks the requests the endpoint recorded and
 * the values persisted back to the database. Every process code starts with ws_, which the
 * after-each hook depends on to deactivate them.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.TestEndpoint.action;
import static com.selvavia.dataProc.actions.TestEndpoint.connection;
import static com.selvavia.dataProc.actions.TestEndpoint.http;
import static com.selvavia.dataProc.actions.TestEndpoint.persist;
import static com.selvavia.dataProc.actions.TestEndpoint.process;
import static com.selvavia.dataProc.actions.TestEndpoint.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.gel.ClarityJob;
import com.niku.union.security.StringEncrypter;
import com.niku.union.security.UserSessionController;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest.HttpVerb;
import com.selvavia.xml.XmlFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP call (10, 16) and bulk call (24) actions with each connection type,
 * against endpoints started here
 * 
 */
public class DataActionWSTest {

	/** Runs the process as Clarity's GEL script does, from a XOG-invoke payload naming it */
	static void runClarityJob(String processCode) throws Exception {
		// The process code is quoted into the processID attribute as it is, so a code with a quote
		// or markup would break the XML; the empty map is the job's parameter map.
		ClarityJob.runDataProcessor(new XmlFile("<request><processes><process processID=\"" + processCode + "\"/></processes></request>").getDocument(), new HashMap<>());
	}

	@AfterEach
	void deactivate() throws Exception {
		// Runs after every test so that no ws_ process stays active for later tests; the backslash
		// escapes the underscore, which LIKE would otherwise match as any single character, so
		// only codes starting with the literal text ws_ match.
		TestDB.execute("UPDATE odf_ca_rego_data_processor SET rego_is_active = 0 WHERE CODE LIKE 'ws\\_%'");
	}

	@Test
	public void httpCallWithBasicConnectionPersistsAndSetsParams() throws Exception {
		// Receives the persisted fields of the call; the final assertion expects status 4, the
		// response code 200 and the note written by the third action.
		TestDB.execute("CREATE TABLE odf_ca_ws_target (id NUMERIC, status NUMERIC, request TEXT, response TEXT, verb TEXT, resource TEXT, resp_code NUMERIC, note TEXT)");
		long targetID = TestDB.insert("odf_ca_ws_target");
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			// Process parameters come as name/value pairs, here name=World and targetId, both
			// later substituted into ${...} placeholders.
			long processID = process("ws_basic", "name", "World", "targetId", targetID);
			// Connection type 3 carries host, user and password; the assertion on Authorization
			// expects the Base64 of "u:p" behind "Basic ".
			long connectionID = connection("ws_basic_c", 3, "rego_host", endpoint.url, "rego_user", "u", "rego_password", "p");
			// Headers and query parameters are pipe-separated key=value lists whose placeholders
			// are resolved per call, and persist maps the ws_target object (table
			// odf_ca_ws_target) row ${targetId} to the listed columns.
			http(processID, "ws_basic_a1", 10, 1, connectionID, "POST", "/api/items", "rego_http_headers", "X-Trace=t1|X-Name=${name}", "rego_http_parameters",
					"a=1|b=${name}", "rego_http_payload", "{\"greeting\":\"Hello ${name}\"}",
					persist("ws_target", "${targetId}", "status", "request", "response", "verb", "resource", "resp_code"));
			// Sets echoedMethod from the /method path of the previous response; the assertions
			// expect it to hold POST.
			action(processID, "ws_basic_a2", 21, 2, "rego_parameter_type", 2, "rego_sql_text", "echoedMethod~=~/method");
			// The CAST lets the substituted targetId compare with the NUMERIC id column.
			action(processID, "ws_basic_a3", 2, 3, "rego_is_commit", 1, "rego_sql_text", "UPDATE odf_ca_ws_target SET note = ${echoedMethod} WHERE id = CAST(${targetId} AS NUMERIC)");

			DataProcessor.main(TestDB.commandLine("ws_basic"));

			TestEndpoint.Request request = endpoint.requests.get(0);
			// Parameters are appended as a query string in their listed order, with ${name}
			// already replaced: a=1&b=World.
			assertEquals("POST /api/items?a=1&b=World", request.method + " " + request.uri);
			assertEquals("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()), request.header("Authorization"));
			assertEquals("World", request.header("X-Name"));
			assertEquals("{\"greeting\":\"Hello World\"}", request.body);
			// value() returns the selected columns joined by "|", so the expected row reads
			// 4|body|echo|POST|full URL|200|POST.
			assertEquals(String.join("|", "4", request.body, TestEndpoint.echo(request), "POST", endpoint.url + request.uri, "200", "POST"),
					value("odf_ca_ws_target", "status, request, response, verb, resource, resp_code, note", targetID));
		}
	}

	@Test
	public void httpCallPerRowWithEveryVerbXmlPayloadAndXslt() throws Exception {
		// One row per verb; the child actions write verb, resource, response code and the two
		// values read from each row's XML response back to that row.
		TestDB.execute("CREATE TABLE odf_ca_ws_rows (id NUMERIC, v TEXT, verb TEXT, resource TEXT, response TEXT, resp_code NUMERIC, echoed TEXT, sent TEXT)");
		try (TestEndpoint endpoint = new TestEndpoint(request -> "<echo method=\"" + request.method + "\">" + request.body + "</echo>")) {
			long processID = process("ws_rows");
			// Action type 6 is the query whose rows the child actions below repeat for, through
			// rego_parent_action.
			long queryID = action(processID, "ws_rows_q", 6, 1, "rego_sql_text", "SELECT id, v FROM odf_ca_ws_rows ORDER BY id");
			// The verb itself comes from ${v}, so one action sends every verb; content type 2 with
			// an XSLT turns the payload <row id="7"><v>PUT</v></row> into <item name="7-PUT"/>
			// before sending.
			http(processID, "ws_rows_a1", 16, 2, connection("ws_rows_c", 8, "rego_host", endpoint.url), "${v}", "/rows/${id}", "rego_parent_action", queryID,
					"rego_http_content_type", 2, "rego_http_payload", "<row id=\"${id}\"><v>${v}</v></row>", "rego_apply_xslt", 1, "rego_xslt",
					"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
							+ "<xsl:template match=\"/row\"><item name=\"{@id}-{v}\"/></xsl:template></xsl:stylesheet>",
					persist("ws_rows", "${id}", "response", "verb", "resource", "resp_code"));
			// Parameter type 3 reads XPath values from the XML response; ~|~ separates assignments
			// and ~=~ splits name from path, and echoed and sent are then set per row.
			action(processID, "ws_rows_a2", 21, 3, "rego_parent_action", queryID, "rego_parameter_type", 3, "rego_parameter_scope", 2, "rego_sql_text",
					"echoed~=~/echo/@method~|~sent~=~/echo/item/@name");
			action(processID, "ws_rows_a3", 2, 4, "rego_parent_action", queryID, "rego_is_commit", 1, "rego_sql_text",
					"UPDATE odf_ca_ws_rows SET echoed = ${echoed}, sent = ${sent} WHERE id = CAST(${id} AS NUMERIC)");
			// DELETEPAYLOAD is the verb that sends DELETE with a body, while plain DELETE and GET
			// send none.
			for (String verb : new String[] { "GET", "POST", "PUT", "PATCH", "DELETE", "DELETEPAYLOAD" }) {
				TestDB.insert("odf_ca_ws_rows", "v", verb);
			}

			DataProcessor.main(TestDB.commandLine("ws_rows"));

			// Each request is mapped back to its row by the id at the end of the URI, so the check
			// does not depend on the order of requests.
			for (TestEndpoint.Request request : endpoint.requests) {
				long id = Long.parseLong(request.uri.substring("/rows/".length()));
				String verb = value("odf_ca_ws_rows", "v", id);
				// For a row with id 3 and verb PUT the body must be <item name="3-PUT"/>; for GET
				// and DELETE it must be empty.
				boolean withPayload = !verb.equals("GET") && !verb.equals("DELETE");
				assertEquals(verb.replace("PAYLOAD", ""), request.method);
				assertEquals(withPayload ? "<item name=\"" + id + "-" + verb + "\"/>" : "", request.body);
				// sent stays null where no item came back, so COALESCE turns it into the empty
				// string the expectation uses.
				assertEquals(String.join("|", verb, endpoint.url + request.uri, "200", request.method, withPayload ? id + "-" + verb : ""),
						value("odf_ca_ws_rows", "verb, resource, resp_code, echoed, COALESCE(sent, '')", id));
			}
			// Exactly one request per row: six rows, no retries.
			assertEquals(6, endpoint.requests.size());
		}
	}

	@Test
	public void deletePayloadVerbStoredOnTheAction() throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			// Here DELETEPAYLOAD is stored on the action itself rather than coming from a
			// parameter, and must still go out as DELETE with the JSON body.
			http(process("ws_delete"), "ws_delete_a1", 10, 1, connection("ws_delete_c", 8, "rego_host", endpoint.url), "DELETEPAYLOAD", "/items/1", "rego_http_payload",
					"{\"id\":1}");

			DataProcessor.main(TestDB.commandLine("ws_delete"));

			assertEquals("DELETE {\"id\":1}", endpoint.requests.get(0).method + " " + endpoint.requests.get(0).body);
		}
	}

	@Test
	public void tokenConnectionsSendBearerHeaderAndQueryToken() throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			long processID = process("ws_token");
			// Indexed by type minus one; type 1 needs no key since its token goes into
			// Authorization.
			String[] keys = { null, "X-Api-Key", "api_key" };
			for (int type = 1; type <= 3; type++) {
				// Connection type 12 with token type 1, 2 or 3 and the token secret1, secret2 or
				// secret3; each action calls its own /token/n resource so the requests can be told
				// apart.
				http(processID, "ws_token_a" + type, 10, type, connection("ws_token_c" + type, 12, "rego_host", endpoint.url, "rego_token", "secret" + type, "rego_token_type",
						type, "rego_token_header_key", keys[type - 1]), "GET", "/token/" + type);
			}

			DataProcessor.main(TestDB.commandLine("ws_token"));

			// Token type 1 is sent as a Bearer Authorization header, type 2 under the named header
			// and type 3 as the named query parameter.
			assertEquals("Bearer secret1", endpoint.requests("/token/1").get(0).header("Authorization"));
			assertEquals("secret2", endpoint.requests("/token/2").get(0).header("X-Api-Key"));
			assertEquals("secret3", endpoint.requests("/token/3").get(0).query("api_key"));
		}
	}

	@Test
	public void localSessionConnectionSendsSessionOfClarityUser() throws Exception {
		// plays Clarity: its REST API, and its XOG service for the session logout when the connection closes
		try (TestEndpoint endpoint = new TestEndpoint(request -> request.uri.startsWith("/niku/xog")
				? "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body/></soapenv:Envelope>"
				: TestEndpoint.echo(request))) {
			// Connection type 9 is given no host, yet its call reaches the endpoint, which is what
			// this property points at; the trailing slash ends the base URL.
			System.setProperty("clarity.schedulerUrl", endpoint.url + "/");
			long processID = process("ws_local");
			// Only the user is set; the session the request carries has to belong to that user.
			http(processID, "ws_local_a1", 10, 1, connection("ws_local_c", 9, "rego_user", "admin"), "GET", "/ppm/rest/v1/projects");

			// Run through ClarityJob, as the session check below looks the session up in
			// UserSessionController.
			runClarityJob("ws_local");

			TestEndpoint.Request request = endpoint.requests("/ppm/rest/v1/projects").get(0);
			// The Authorization value is "authToken " followed by the session id, and the same id
			// must appear as the sessionId cookie.
			String sessionID = request.header("Authorization").substring("authToken ".length());
			assertEquals("admin", UserSessionController.getSession(sessionID).getUserName());
			assertTrue(request.header("Cookie").contains("sessionId=" + sessionID));
		} finally {
			// Cleared in finally so that a failing test does not leave the endpoint's URL set for
			// the next test.
			System.clearProperty("clarity.schedulerUrl");
		}
	}

	@Test
	public void oauthConnectionsRequestRefreshAndSaveTokens() throws Exception {
		// /token answers a refresh grant with fresh tokens and any other grant with login-access
		// only; data calls without one of those two access tokens get 401.
		try (TestEndpoint endpoint = new TestEndpoint(request -> {
			if (request.uri.startsWith("/token")) {
				return request.body.contains("grant_type=refresh_token") ? "{\"access_token\":\"fresh-access\",\"refresh_token\":\"fresh-refresh\"}"
						: "{\"access_token\":\"login-access\"}";
			}
			// So the second connection's stale-access token is refused once before it is
			// refreshed.
			if (!request.header("Authorization").matches("Bearer (fresh|login)-access")) request.status = 401;
			return TestEndpoint.echo(request);
		})) {
			long processID = process("ws_oauth");
			// Shared by both connections; the token request parameters use ~=~ and ~|~, and
			// ${_httpClientID} and ${_httpClientSecret} are filled from the client id and secret,
			// as the first /token body shows.
			Object[] oauth = { "rego_host", endpoint.url, "rego_user", "svc", "rego_oauth_auth_url", endpoint.url + "/token", "rego_client_id", "cid", "rego_client_secret",
					"csecret", "rego_token_request_params", "grant_type~=~client_credentials~|~client_id~=~${_httpClientID}~|~client_secret~=~${_httpClientSecret}" };
			long loginID = connection("ws_oauth_c1", 5, oauth);
			// Starts with a stored access token and refresh token, so it calls the data resource
			// first and refreshes only after the 401.
			long refreshID = connection("ws_oauth_c2", 5, oauth, "rego_token", "stale-access", "rego_oauth_refresh", "old-refresh");
			http(processID, "ws_oauth_a1", 10, 1, loginID, "GET", "/data/login");
			http(processID, "ws_oauth_a2", 10, 2, refreshID, "GET", "/data/refresh");

			runClarityJob("ws_oauth");

			// Compared as sets because only the fields matter, not their order in the form body.
			assertEquals(Set.of("grant_type=client_credentials", "client_id=cid", "client_secret=csecret"), Set.of(endpoint.requests("/token").get(0).body.split("&")));
			assertEquals("Bearer login-access", endpoint.requests("/data/login").get(0).header("Authorization"));
			assertEquals(401, endpoint.requests("/data/refresh").get(0).status);
			// The second token request is the refresh, sending the stored refresh token
			// old-refresh.
			assertTrue(endpoint.requests("/token").get(1).body.contains("refresh_token=old-refresh"));
			assertEquals("Bearer fresh-access", endpoint.requests("/data/refresh").get(1).header("Authorization"));
			StringEncrypter encrypter = StringEncrypter.getDefaultInstance();
			// The tokens obtained are saved encrypted in the _e columns, each connection keeping
			// its own.
			assertEquals("login-access", encrypter.decrypt(value("odf_ca_rego_conn_manager", "rego_token_e", loginID)));
			assertEquals("fresh-access", encrypter.decrypt(value("odf_ca_rego_conn_manager", "rego_token_e", refreshID)));
			assertEquals("fresh-refresh", encrypter.decrypt(value("odf_ca_rego_conn_manager", "rego_oauth_refresh_e", refreshID)));
			// The readable refresh column holds only a mask, not the token.
			assertEquals("***************", value("odf_ca_rego_conn_manager", "rego_oauth_refresh", refreshID));
		}
	}

	@Test
	public void bulkCallSendsQueryResultAsJsonArray() throws Exception {
		TestDB.execute("CREATE TABLE ws_bulk_rows (code TEXT, amount NUMERIC)");
		// The row with amount 0 falls below minAmount 1 and must not be sent.
		TestDB.execute("INSERT INTO ws_bulk_rows VALUES ('a', 1), ('b', 2.5), ('c', 0)");
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			long processID = process("ws_bulk", "minAmount", "1");
			// Action type 24 sends the query's rows as a JSON array, with the payload "[]" as its
			// shape; ${minAmount} is resolved in the SQL before it runs.
			http(processID, "ws_bulk_a1", 24, 1, connection("ws_bulk_c", 8, "rego_host", endpoint.url), "POST", "/bulk", "rego_http_payload", "[]", "rego_sql_text",
					"SELECT code, amount FROM ws_bulk_rows WHERE amount >= CAST(${minAmount} AS NUMERIC) ORDER BY code");

			DataProcessor.main(TestDB.commandLine("ws_bulk"));

			// Numbers stay unquoted JSON numbers, 1 and 2.5, and the rows keep the ORDER BY code
			// order.
			assertEquals("[{\"code\":\"a\",\"amount\":1},{\"code\":\"b\",\"amount\":2.5}]", endpoint.requests("/bulk").get(0).body);
		}
	}

	@Test
	public void retriesFormPayloadAndStopOnStatusError() throws Exception {
		TestDB.execute("CREATE TABLE odf_ca_ws_status (id NUMERIC, n NUMERIC, status NUMERIC, resp_code NUMERIC)");
		// Rows n=1 and n=2 drive the /missing and /after calls below.
		long[] ids = { TestDB.insert("odf_ca_ws_status", "n", 1), TestDB.insert("odf_ca_ws_status", "n", 2) };
		AtomicInteger flakyCalls = new AtomicInteger();
		try (TestEndpoint endpoint = new TestEndpoint(request -> {
			// && binds tighter than ||, so the counter advances only for /flaky calls: the first
			// two get 503 and the third gets 200; /missing/1 always gets 503.
			if (request.uri.startsWith("/flaky") && flakyCalls.incrementAndGet() < 3 || request.uri.startsWith("/missing/1")) request.status = 503;
			return TestEndpoint.echo(request);
		})) {
			long processID = process("ws_rules");
			long connectionID = connection("ws_rules_c", 8, "rego_host", endpoint.url);
			// With three retries the third /flaky attempt succeeds, so exactly three requests
			// arrive.
			http(processID, "ws_rules_a1", 10, 1, connectionID, "GET", "/flaky", "rego_http_num_retries", 3);
			long queryID = action(processID, "ws_rules_q", 6, 2, "rego_sql_text", "SELECT id, n FROM odf_ca_ws_status ORDER BY n");
			// Stop on status error: the 503 for n=1 ends that row's remaining children, so
			// /after/1 is never sent, while row n=2 still runs both calls.
			http(processID, "ws_rules_c1", 10, 3, connectionID, "GET", "/missing/${n}", "rego_parent_action", queryID, "rego_stop_on_status_error", 1, "rego_is_commit", 1,
					persist("ws_status", "${id}", "status", "resp_code"));
			// Content type 3 sends the pipe list as a form body, n=2&kind=after for the second
			// row.
			http(processID, "ws_rules_c2", 10, 4, connectionID, "POST", "/after/${n}", "rego_parent_action", queryID, "rego_http_content_type", 3, "rego_http_payload",
					"n=${n}|kind=after");

			DataProcessor.main(TestDB.commandLine("ws_rules"));

			assertEquals(3, endpoint.requests("/flaky").size());
			// This action sets no retries, so the 503 is requested once only.
			assertEquals(1, endpoint.requests("/missing/1").size());
			assertEquals(0, endpoint.requests("/after/1").size());
			assertEquals(Set.of("n=2", "kind=after"), Set.of(endpoint.requests("/after/2").get(0).body.split("&")));
			// A failed status code is persisted as status 6 with its code, a success as status 4
			// with 200.
			assertEquals("6|503", value("odf_ca_ws_status", "status, resp_code", ids[0]));
			assertEquals("4|200", value("odf_ca_ws_status", "status, resp_code", ids[1]));
		}
	}

	@Test
	public void failedSessionLogoutIsSentOnce() throws Exception {
		// plays Clarity: its XOG service answers the logout with what is not XML
		try (TestEndpoint endpoint = new TestEndpoint(request -> request.uri.startsWith("/niku/xog") ? "not xml" : TestEndpoint.echo(request))) {
			System.setProperty("clarity.schedulerUrl", endpoint.url + "/");
			long processID = process("ws_logout");
			http(processID, "ws_logout_a1", 10, 1, connection("ws_logout_c", 9, "rego_user", "admin"), "GET", "/ppm/rest/v1/projects");

			runClarityJob("ws_logout");

			assertEquals(1, endpoint.requests("/niku/xog").size());
		} finally {
			System.clearProperty("clarity.schedulerUrl");
		}
	}

	@Test
	public void retriedFailuresLeaveTheNextRequestAnswered() throws Exception {
		// Five rows, each producing one /retry/n resource.
		TestDB.execute("CREATE TABLE ws_retry_rows AS SELECT generate_series(1, 5) AS n");
		// A thread-safe set whose add is true only the first time a URI is seen, so each URI fails
		// with 503 once and is answered on its retry.
		Set<String> failed = ConcurrentHashMap.newKeySet();
		try (TestEndpoint endpoint = new TestEndpoint(request -> {
			if (failed.add(request.uri)) request.status = 503;
			return TestEndpoint.echo(request);
		})) {
			long processID = process("ws_retry");
			long queryID = action(processID, "ws_retry_q", 6, 1, "rego_sql_text", "SELECT n FROM ws_retry_rows ORDER BY n");
			http(processID, "ws_retry_a", 10, 2, connection("ws_retry_c", 8, "rego_host", endpoint.url), "GET", "/retry/${n}", "rego_parent_action", queryID,
					"rego_http_num_retries", 2);

			// Fails the test instead of hanging should a retried call never get its answer.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> DataProcessor.main(TestDB.commandLine("ws_retry")));

			// Each of the five resources is called twice, one failure and one retry, giving 10.
			assertEquals(10, endpoint.requests("/retry/").size());
		}
	}

	@Test
	public void persistsTheResponseCodeAlone() throws Exception {
		TestDB.execute("CREATE TABLE odf_ca_ws_code (id NUMERIC, resp_code NUMERIC)");
		long id = TestDB.insert("odf_ca_ws_code");
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			// The persist target id is given as the literal row id, with resp_code as the only
			// persisted column.
			http(process("ws_code"), "ws_code_a1", 10, 1, connection("ws_code_c", 8, "rego_host", endpoint.url), "GET", "/code", "rego_is_commit", 1,
					persist("ws_code", String.valueOf(id), "resp_code"));

			DataProcessor.main(TestDB.commandLine("ws_code"));

			assertEquals("200", value("odf_ca_ws_code", "resp_code", id));
		}
	}

	@Test
	public void keyValuesSplitAtTheFirstEquals() throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			long processID = process("ws_kv");
			// Values holding "=" test that each key/value pair splits at its first "=" only, in a
			// header, a query parameter and a form payload.
			http(processID, "ws_kv_a1", 10, 1, connection("ws_kv_c", 8, "rego_host", endpoint.url), "POST", "/kv", "rego_http_headers", "X-Sig=YWJj==",
					"rego_http_parameters", "q=a=b|p=1", "rego_http_content_type", 3, "rego_http_payload", "f=c==|g=1");

			DataProcessor.main(TestDB.commandLine("ws_kv"));

			TestEndpoint.Request request = endpoint.requests.get(0);
			assertEquals("YWJj== a=b", request.header("X-Sig") + " " + request.query("q"));
			// In the form body the value c== keeps its equals signs, URL-encoded as %3D%3D.
			assertEquals(Set.of("f=c%3D%3D", "g=1"), Set.of(request.body.split("&")));
		}
	}

	@Test
	public void oauthRowsRefusedOnceEachAllGetAnswered() throws Exception {
		// Seven rows, each calling its own /rows/n resource.
		TestDB.execute("CREATE TABLE ws_oauth_rows AS SELECT generate_series(1, 7) AS n");
		Set<String> refused = ConcurrentHashMap.newKeySet();
		try (TestEndpoint endpoint = new TestEndpoint(request -> {
			// Every token request, refresh or not, returns the same fresh tokens.
			if (request.uri.startsWith("/token")) return "{\"access_token\":\"fresh-access\",\"refresh_token\":\"fresh-refresh\"}";
			// Each resource refuses its first call with 401, forcing a refresh before the repeat.
			if (refused.add(request.uri)) request.status = 401;
			return TestEndpoint.echo(request);
		})) {
			long processID = process("ws_oauthrows");
			long queryID = action(processID, "ws_oauthrows_q", 6, 1, "rego_sql_text", "SELECT n FROM ws_oauth_rows ORDER BY n");
			http(processID, "ws_oauthrows_a", 10, 2, connection("ws_oauthrows_c", 5, "rego_host", endpoint.url, "rego_user", "svc", "rego_oauth_auth_url", endpoint.url + "/token",
					"rego_client_id", "cid", "rego_client_secret", "cs", "rego_token_request_params", "grant_type~=~client_credentials", "rego_token", "stale",
					"rego_oauth_refresh", "old-refresh"), "GET", "/rows/${n}", "rego_parent_action", queryID);

			// Fails the test instead of hanging should a refreshed call never get its answer.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> runClarityJob("ws_oauthrows"));

			// Seven rows, each refused once and answered once, give 14 requests.
			assertEquals(14, endpoint.requests("/rows/").size());
		}
	}

	@Test
	public void postWithoutPayloadKeepsTheFailedStatus() throws Exception {
		TestDB.execute("CREATE TABLE odf_ca_ws_nobody (id NUMERIC, status NUMERIC, response TEXT, resp_code NUMERIC)");
		long id = TestDB.insert("odf_ca_ws_nobody");
		try (TestEndpoint endpoint = new TestEndpoint(request -> {
			// Every call fails with 500 and the body "boom".
			request.status = 500;
			return "boom";
		})) {
			// A POST with no rego_http_payload; the id parameter feeds the persist target.
			http(process("ws_nobody", "id", id), "ws_nobody_a", 10, 1, connection("ws_nobody_c", 8, "rego_host", endpoint.url), "POST", "/items", "rego_is_commit", 1,
					persist("ws_nobody", "${id}", "status", "response", "resp_code"));

			DataProcessor.main(TestDB.commandLine("ws_nobody"));

			// The failed status 6, the response body and the code 500 must all be persisted.
			assertEquals("6|boom|500", value("odf_ca_ws_nobody", "status, response, resp_code", id));
		}
	}

	@Test
	public void scriptSendsTokenFileHeaderAndUtf8FormFields(@TempDir Path dir) throws Exception {
		try (TestEndpoint endpoint = new TestEndpoint(TestEndpoint::echo)) {
			// Builds a header-type token connection directly, with the token read from a file and
			// sent under X-Api-Key.
			HttpConn conn = HttpConn.builder().withToken(endpoint.url, HttpConn.TokenType.HEADER, Files.writeString(dir.resolve("token"), "secret4").toFile(), "X-Api-Key")
					.buildToken();

			// A POST with a file part named "file" and a form field whose value has non-ASCII
			// characters.
			conn.buildRequest(HttpVerb.POST, "/upload").withPayload(Files.writeString(dir.resolve("a.txt"), "a").toFile(), "file").addFormData("name", "Zoë Ωmega")
					.executeString();

			assertEquals("secret4", endpoint.requests.get(0).header("X-Api-Key"));
			// The non-ASCII characters must arrive unchanged in the body; the body is the failure
			// message.
			assertTrue(endpoint.requests.get(0).body.contains("Zoë Ωmega"), endpoint.requests.get(0).body);
		}
	}
}
