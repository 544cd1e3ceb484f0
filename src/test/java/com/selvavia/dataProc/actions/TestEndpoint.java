package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvavia.TestDB;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test helper: an HTTP endpoint on 127.0.0.1 (free port) that keeps every
 * request it receives and answers with what its handler makes of it; and the
 * rows of the data processes (process, parameters, connections, actions) the
 * web-service tests run.
 * 
 */
final class TestEndpoint implements AutoCloseable {
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * The handler runs on the server's thread while the test reads this list, so it must be
	 * thread-safe.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<>();
	final String url;
	private final HttpServer server;

	/**
	 * A received request; the handler may set the status and headers of the
	 * answer
	 */
	static final class Request {
		String method, uri, body;
		Headers headers;
		/**
		 * The answer goes out with 200 unless the handler changes it.
		 */
		int status = 200;
		final Headers answerHeaders = new Headers();

		String header(String name) {
			return headers.getFirst(name);
		}

		/** @return the decoded query parameter, or null */
		String query(String name) {
			int start = uri.indexOf('?');
			// Without '?' the loop is empty and null is returned. Matching on "name=" skips longer
			// names: query("a") on "?ab=1&a=2" gives "2".
			for (String pair : start < 0 ? new String[0] : uri.substring(start + 1).split("&")) {
				if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
			return null;
		}
	}

	TestEndpoint(Function<Request, String> handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.uri = exchange.getRequestURI().toString();
			request.headers = exchange.getRequestHeaders();
			request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Recorded before the handler runs, so a request stays recorded even if the handler
			// throws.
			requests.add(request);
			byte[] answer = handler.apply(request).getBytes(StandardCharsets.UTF_8);
			// Copied after the handler so that headers it set are sent.
			exchange.getResponseHeaders().putAll(request.answerHeaders);
			// HttpServer treats length 0 as chunked and -1 as no body, so an empty answer must use
			// -1.
			exchange.sendResponseHeaders(request.status, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// Has no trailing slash; callers append "/" where they need one.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** @return the request as JSON: method, uri, body */
	static String echo(Request request) {
		return JSON.createObjectNode().put("method", request.method).put("uri", request.uri).put("body", request.body).toString();
	}

	/** @return the requests whose URI starts with the given path */
	List<Request> requests(String path) {
		return requests.stream().filter(request -> request.uri.startsWith(path)).toList();
	}

	/**
	 * Inserts an active data process with its parameters
	 * 
	 * @param params
	 *            parameter name, value, name, value, ...
	 * @return the process ID
	 */
	static long process(String code, Object... params) throws SQLException {
		long processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", code, "NAME", code);
		// Params come in name/value pairs, and an odd count throws. Codes use the pair's first
		// index: "_p0", "_p2", ...
		for (int i = 0; i < params.length; i += 2) {
			TestDB.insert("odf_ca_rego_data_params", "CODE", code + "_p" + i, "NAME", params[i], "rego_data_process", processID, "rego_parameter_name", params[i],
					"rego_parameter_value", params[i + 1]);
		}
		return processID;
	}

	/**
	 * @param columns
	 *            column, value, ...; an Object[] among them adds its columns
	 * @return the ID of a new connection of the type
	 */
	static long connection(String code, int type, Object... columns) throws SQLException {
		return TestDB.insert("odf_ca_rego_conn_manager", columns("CODE", code, "NAME", code, "rego_conn_type", type, columns));
	}

	/** @return the ID of a new action of the process, with the given columns (as connection) */
	static long action(long processID, String code, int type, int sortOrder, Object... columns) throws SQLException {
		return TestDB.insert("odf_ca_rego_data_action", columns("CODE", code, "NAME", code, "ODF_PARENT_ID", processID, "rego_action_type", type, "rego_sort_order", sortOrder, columns));
	}

	/** @return the ID of a new web-service action (JSON content unless the columns say otherwise) */
	static long http(long processID, String code, int type, int sortOrder, long connectionID, String verb, String resource, Object... columns) throws SQLException {
		return action(processID, code, type, sortOrder, "rego_connection", connectionID, "rego_http_verb", verb, "rego_http_resource", resource,
				Arrays.asList(columns).contains("rego_http_content_type") ? columns : columns(columns, "rego_http_content_type", 1));
	}

	/**
	 * @return the columns writing the result back to row ${idParam} (ID field
	 *         id) of odf_ca_&lt;object&gt;, into the columns named as the kinds
	 *         (status, details, time, request, response, verb, resource,
	 *         resp_code)
	 */
	static Object[] persist(String object, String idParam, String... kinds) {
		List<Object> columns = new ArrayList<>(Arrays.asList("rego_persist_object", object, "rego_persist_object_id_field", "id", "rego_persist_id_field_type", "number",
				"rego_persist_object_id", idParam));
		// Each kind k adds rego_persist_k_field = k; for example, "status" adds
		// rego_persist_status_field = status.
		for (String kind : kinds) columns.addAll(List.of("rego_persist_" + kind + "_field", kind));
		return columns.toArray();
	}

	/** @return the columns and values, with those of Object[] items added in their place */
	static Object[] columns(Object... columns) {
		List<Object> all = new ArrayList<>();
		for (Object column : columns) {
			// Nested arrays are flattened at any depth, in place.
			if (column instanceof Object[]) all.addAll(Arrays.asList(columns((Object[]) column)));
			else all.add(column);
		}
		return all.toArray();
	}

	/** @return the columns (a, b, ...) of row id of the table, as text joined by | (null as empty) */
	static String value(String table, String columns, long id) throws SQLException {
		return (String) TestDB.value("SELECT CONCAT_WS('|', " + columns + ") FROM " + table + " WHERE id = ?", id);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
