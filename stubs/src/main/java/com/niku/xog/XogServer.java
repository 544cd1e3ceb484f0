/* Stand-in for Clarity PPM's XOG web service (SOAP over HTTP, POST <base>/niku/xog): logs users in and out, holds the records
 * XOG writes send it and answers reads and NSQL queries from them, records process invocations and flushes caches. Plain:
 * an object written gets its table (standard columns, and a column for each attribute it lacks) and a definition in the ODF
 * stand-in; other records are only held. */
package com.niku.xog;

import com.niku.union.gel.ClarityJob;
import com.niku.union.config.ConfigurationManager;
import com.niku.union.odf.ObjectController;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.persistence.utils.IdGenerator;
import com.niku.union.security.SecurityException;
import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionController;
import com.niku.union.security.UserSessionControllerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Clarity's XOG service. Every call but Login needs the session id of a live
 * Clarity session in soapenv:Header/Auth/SessionID (local sessions are opened
 * in process, as Clarity's GEL scripts do); otherwise it answers "Not
 * authenticated". A XOG write answers XOGOutput with the status, the records
 * in error and the statistics; an instance of an object without a table is a
 * record in error.
 * 
 */
public class XogServer {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String QUERY_NS = "http://www.niku.com/xog/Query";
	private static final String INVOKE_NS = "http://www.niku.com/xog/InvokeAction";
	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

	static {
		FACTORY.setNamespaceAware(true);
	}

	private final HttpServer server;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Element> records = new ConcurrentHashMap<>();

	private XogServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/niku/xog", this::handle);
		server.start();
	}

	/**
	 * Starts the service on 127.0.0.1
	 * 
	 * @param port
	 *            The port, 0 for a free one
	 * @return the running service
	 */
	public static XogServer start(int port) throws IOException {
		return new XogServer(port);
	}

	/**
	 * Serves on the port of the scheduler URL setting; with arguments, runs the
	 * Clarity job (ClarityJob) with them in this process, as Clarity runs its GEL
	 * scripts beside its XOG service, then stops
	 */
	public static void main(String[] args) throws Exception {
		XogServer xogServer = start(URI.create(ConfigurationManager.getSetting("clarity.schedulerUrl", "http://127.0.0.1:8090/")).getPort());
		System.out.println("XOG service on http://127.0.0.1:" + xogServer.getPort() + "/niku/xog");
		if (args.length > 0) {
			ClarityJob.main(args);
			xogServer.stop();
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return the request bodies received, oldest first
	 */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(body);
			answer = serialize(answer(FACTORY.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))));
		} catch (Exception e) {
			Element responseBody = newEnvelope();
			error(responseBody, "request", e.toString());
			answer = serialize(responseBody.getOwnerDocument());
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private Document answer(Document request) throws Exception {
		Element envelope = request.getDocumentElement();
		Element call = first(child(envelope, "Body"));
		Element responseBody = newEnvelope();
		UserSessionController sessions = UserSessionControllerFactory.getInstance();
		if ("Login".equals(call.getLocalName())) {
			String user = text(child(call, "Username"));
			try {
				add(responseBody, "http://www.niku.com/xog", "xog:SessionID", sessions.init(user).getSessionId());
			} catch (SecurityException e) {
				error(responseBody, "Login", "Invalid user name or password: " + user);
			}
			return responseBody.getOwnerDocument();
		}
		Element sessionID = "Logout".equals(call.getLocalName()) ? child(call, "SessionID") : child(child(child(envelope, "Header"), "Auth"), "SessionID");
		SecurityIdentifier session = UserSessionController.getSession(text(sessionID));
		if (session == null) {
			error(responseBody, call.getLocalName(), "Not authenticated");
		} else if ("Logout".equals(call.getLocalName())) {
			sessions.delete(session);
		} else if ("NikuDataBus".equals(call.getLocalName())) {
			Element header = child(call, "Header");
			if ("read".equals(header.getAttribute("action"))) {
				read(next(header), header.getAttribute("version"), responseBody);
			} else {
				write(next(header), header.getAttribute("objectType"), responseBody);
			}
		} else if ("Query".equals(call.getLocalName())) {
			query(text(child(call, "Code")), responseBody);
		} else if ("Process".equals(call.getLocalName())) {
			long processInstanceId = IdGenerator.getCommonIdNextValue("BPM_RUN_PROCESSES", null, session, 1);
			execute("INSERT INTO BPM_RUN_PROCESSES (ID, INITIATED_BY) VALUES (?, ?)", processInstanceId, session.getUserId());
			Element result = add(responseBody, INVOKE_NS, "ProcessResult", null);
			add(result, INVOKE_NS, "Code", text(child(call, "code")));
			add(result, INVOKE_NS, "ProcessInstanceId", String.valueOf(processInstanceId));
		} else if ("FlushAllCaches".equals(call.getLocalName())) {
			add(add(responseBody, INVOKE_NS, "FlushAllCachesResult", null), INVOKE_NS, "Status", null).setAttribute("state", "SUCCESS");
		} else {
			error(responseBody, call.getLocalName(), "Unknown request");
		}
		return responseBody.getOwnerDocument();
	}

	/**
	 * Holds the records (the children of the data element, of contentPack its
	 * grandchildren); an object written gets its table and definition
	 */
	private void write(Element data, String objectType, Element responseBody) throws SQLException {
		List<Element> written = new ArrayList<>();
		for (Element element : children(data)) {
			written.addAll("contentPack".equals(data.getLocalName()) ? children(element) : List.of(element));
		}
		Element output = xogOutput(responseBody, objectType, "SUCCESS");
		Element recordsNode = add(output, null, "Records", null);
		int inserted = 0;
		int failed = 0;
		for (Element record : written) {
			String objectCode = !"instance".equals(record.getLocalName()) ? "" : record.hasAttribute("objectCode") ? record.getAttribute("objectCode") : data.getAttribute("objectCode");
			if (objectCode.length() > 0 && !exists("TABLES", "odf_ca_" + objectCode.toLowerCase(), null)) {
				Element recordNode = add(recordsNode, null, "Record", null);
				add(add(recordNode, null, "KeyInformation", null), null, "instanceCode", record.getAttribute("instanceCode"));
				Element errorNode = add(recordNode, null, "ErrorInformation", null);
				add(errorNode, null, "Severity", "ERROR");
				add(errorNode, null, "Description", "Object " + objectCode + " does not exist");
				failed++;
				continue;
			}
			if ("object".equals(record.getLocalName())) {
				writeObject(record);
			}
			String code = record.hasAttribute("code") ? record.getAttribute("code") : record.getAttribute("instanceCode");
			if (records.put(record.getLocalName() + "/" + objectCode + "/" + code, record) == null) inserted++;
		}
		statistics(output, inserted, written.size() - inserted - failed, failed, written.size());
	}

	/**
	 * Answers an ObjectQuery (filter object_code) or CustomObjectInstanceQuery
	 * (filters objectCode, instanceCode) with the records held; other queries
	 * with none
	 */
	private void read(Element query, String version, Element responseBody) {
		Element bus = add(responseBody, null, "NikuDataBus", null);
		Element header = add(bus, null, "Header", null);
		header.setAttribute("action", "write");
		header.setAttribute("externalSource", "NIKU");
		header.setAttribute("version", version);
		List<String> keys = new ArrayList<>();
		Element container = null;
		if ("ObjectQuery".equals(query.getLocalName())) {
			header.setAttribute("objectType", "contentPack");
			container = add(add(bus, null, "contentPack", null), null, "objects", null);
			filter(query, "object_code").forEach(code -> keys.add("object//" + code));
		} else if ("CustomObjectInstanceQuery".equals(query.getLocalName())) {
			header.setAttribute("objectType", "customObjectInstance");
			String objectCode = filter(query, "objectCode").get(0);
			container = add(bus, null, "customObjectInstances", null);
			container.setAttribute("objectCode", objectCode);
			filter(query, "instanceCode").forEach(code -> keys.add("instance/" + objectCode + "/" + code));
		}
		int found = 0;
		for (String key : keys) {
			if (records.containsKey(key)) {
				container.appendChild(container.getOwnerDocument().importNode(records.get(key), true));
				found++;
			}
		}
		Element output = xogOutput(bus, header.getAttribute("objectType"), "SUCCESS");
		add(output, null, "Records", null);
		statistics(output, 0, 0, 0, found);
	}

	/**
	 * Runs a query written in a content pack on the database, its NSQL
	 * constructs reduced to SQL: @SELECT:...:expression:alias@ and @FILTER@
	 */
	private void query(String code, Element responseBody) throws SQLException {
		Element query = records.get("query//" + code);
		if (query == null) {
			error(responseBody, "Query", "The query does not exist: " + code);
			return;
		}
		String sql = text(child(query, "nsql")).replaceAll("@SELECT(?::[^:@]+){4}:([^@]+):([^:@]+)@", "$1 $2").replace("@FILTER@", "1=1");
		Element result = add(responseBody, QUERY_NS, "QueryResult", null);
		add(result, QUERY_NS, "Code", code);
		Element recordsNode = add(result, QUERY_NS, "Records", null);
		int total = 0;
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				Element record = add(recordsNode, QUERY_NS, "Record", null);
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					add(record, QUERY_NS, rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getString(i) == null ? "" : rs.getString(i));
				}
				total++;
			}
		}
		Element slice = add(result, QUERY_NS, "Slice", null);
		add(slice, QUERY_NS, "Number", "0");
		add(slice, QUERY_NS, "Size", String.valueOf(total));
		add(slice, QUERY_NS, "Total", String.valueOf(total));
	}

	/**
	 * Creates the table of a new object (a sub-object with parentObject gets
	 * ODF_PARENT_ID, a master object PAGE_LAYOUT), adds the columns of its
	 * attributes the table lacks (multi-valued lookups have none) and gives the
	 * ODF stand-in its definition
	 */
	private void writeObject(Element object) throws SQLException {
		String table = "odf_ca_" + object.getAttribute("code").toLowerCase();
		if (!exists("TABLES", table, null)) {
			execute("CREATE TABLE " + table + " (ID NUMERIC PRIMARY KEY, CREATED_DATE TIMESTAMP, CREATED_BY NUMERIC, LAST_UPDATED_DATE TIMESTAMP, "
					+ "LAST_UPDATED_BY NUMERIC, PARTITION_CODE VARCHAR(60), NAME VARCHAR(240), CODE VARCHAR(60), "
					+ (object.hasAttribute("parentObject") ? "ODF_PARENT_ID NUMERIC, ODF_CNCRT_PARENT_ID NUMERIC)" : "PAGE_LAYOUT VARCHAR(60))"));
		}
		for (Element attribute : children(object)) {
			String column = attribute.getAttribute("code").toLowerCase();
			if ("attribute".equals(attribute.getLocalName()) && !attribute.hasAttribute("multiValued") && !exists("COLUMNS", table, column)) {
				String size = attribute.hasAttribute("size") ? attribute.getAttribute("size") : "240";
				execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + Map.of("number", "NUMERIC", "boolean", "NUMERIC(1)", "date", "TIMESTAMP", "clob", "TEXT",
						"lookup", "NUMERIC").getOrDefault(attribute.getAttribute("dataType"), "VARCHAR(" + size + ")"));
			}
		}
		ObjectController objectController = ObjectControllerFactory.instance();
		if (objectController.getODFObject(object.getAttribute("code")) == null) {
			Table odfTable = new Table(table.toUpperCase());
			String name = child(object, "nls") == null ? object.getAttribute("code") : child(object, "nls").getAttribute("name");
			objectController.register(new ODFObject((int) IdGenerator.getCommonIdNextValue("ODF_OBJECTS", null, null, 1), object.getAttribute("code"), name, odfTable, odfTable));
		}
	}

	/**
	 * @param view
	 *            TABLES or COLUMNS of the information schema
	 * @return true when the table (and column, unless null) exists
	 */
	private static boolean exists(String view, String table, String column) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA." + view + " WHERE TABLE_NAME = ?"
						+ (column == null ? "" : " AND COLUMN_NAME = ?"))) {
			pSQL.setString(1, table);
			if (column != null) pSQL.setString(2, column);
			return pSQL.executeQuery().next();
		}
	}

	private static void execute(String sql, Object... params) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0); PreparedStatement pSQL = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pSQL.setObject(i + 1, params[i]);
			}
			pSQL.execute();
		}
	}

	private static List<String> filter(Element query, String name) {
		for (Element filter : children(query)) {
			if (name.equals(filter.getAttribute("name"))) return Arrays.asList(text(filter).trim().split("\\s*,\\s*"));
		}
		return List.of();
	}

	private static Element xogOutput(Element parent, String objectType, String state) {
		Element output = add(parent, null, "XOGOutput", null);
		add(output, null, "Object", null).setAttribute("type", objectType);
		Element status = add(output, null, "Status", null);
		status.setAttribute("elapsedTime", "0 seconds");
		status.setAttribute("state", state);
		add(output, null, "Severity", "SUCCESS".equals(state) ? state : "FATAL");
		return output;
	}

	private static void statistics(Element output, int inserted, int updated, int failed, int total) {
		Element statistics = add(output, null, "Statistics", null);
		statistics.setAttribute("failureRecords", String.valueOf(failed));
		statistics.setAttribute("insertedRecords", String.valueOf(inserted));
		statistics.setAttribute("totalNumberOfRecords", String.valueOf(total));
		statistics.setAttribute("updatedRecords", String.valueOf(updated));
	}

	private static void error(Element responseBody, String objectType, String description) {
		Element errorNode = add(xogOutput(responseBody, objectType, "FAILURE"), null, "ErrorInformation", null);
		add(errorNode, null, "Severity", "FATAL");
		add(errorNode, null, "Description", description);
		add(errorNode, null, "Exception", description);
	}

	private static Element newEnvelope() {
		Document response;
		try {
			response = FACTORY.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element envelope = (Element) response.appendChild(response.createElementNS(SOAP_NS, "soapenv:Envelope"));
		return add(envelope, SOAP_NS, "soapenv:Body", null);
	}

	private static Element add(Element parent, String namespace, String name, String text) {
		Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
		if (text != null) element.setTextContent(text);
		return element;
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) children.add((Element) node);
		}
		return children;
	}

	private static Element first(Element parent) {
		return children(parent).get(0);
	}

	private static Element next(Element element) {
		Node node = element.getNextSibling();
		while (node != null && !(node instanceof Element)) node = node.getNextSibling();
		return (Element) node;
	}

	private static Element child(Element parent, String localName) {
		for (Element child : children(parent)) {
			if (localName.equals(child.getLocalName())) return child;
		}
		return null;
	}

	private static String text(Element element) {
		return element == null ? null : element.getTextContent();
	}

	private static byte[] serialize(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
