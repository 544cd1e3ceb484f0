/* Stand-in for Clarity PPM's XOG web service (SOAP over HTTP, POST <base>/niku/xog): logs users in and out, writes what XOG
 * writes send it where Clarity keeps it in the database and answers reads and NSQL queries from there, starts processes and
 * flushes caches. Plain: an object written gets its table (standard columns, and a column for each attribute it lacks) and its
 * definition rows; an instance is a row of its object's table (odf_ca_<object>), its ColumnValues the columns the table has; an
 * NSQL query a CMN_GG_NSQL_QUERIES row; a static lookup CMN_LOOKUP_TYPES and CMN_LOOKUPS rows; other records are refused. */
package com.niku.xog;

import com.niku.odf.object.autonumbering.AutoNumberGenerator;
import com.niku.odf.object.xbl.XBLExecutor;
import com.niku.union.gel.ClarityJob;
import com.niku.union.config.ConfigurationManager;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.object.Attribute;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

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
import org.w3c.dom.NodeList;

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
			try {
				ClarityJob.main(args);
			} finally {
				xogServer.stop();
			}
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
			// Only the user name is read and the Password element is ignored, so in this stub any
			// password logs in a known user, unlike Clarity's XOG, whose Login rejects a wrong
			// password.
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
				write(next(header), header.getAttribute("objectType"), responseBody, session);
			}
		} else if ("Query".equals(call.getLocalName())) {
			query(text(child(call, "Code")), responseBody);
		} else if ("Process".equals(call.getLocalName())) {
			// the process gets its request without the InvokeAction namespace
			Document processRequest = FACTORY.newDocumentBuilder().newDocument();
			processRequest.appendChild(processRequest.importNode(child(call, "request"), true));
			NodeList elements = processRequest.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				processRequest.renameNode(elements.item(i), null, elements.item(i).getLocalName());
			}
			long processInstanceId;
			try {
				processInstanceId = ClarityJob.invokeProcess(text(child(call, "code")), processRequest, session);
			} catch (IllegalArgumentException e) {
				error(responseBody, "Process", e.getMessage());
				return responseBody.getOwnerDocument();
			}
			Element result = add(responseBody, INVOKE_NS, "ProcessResult", null);
			add(result, INVOKE_NS, "Code", text(child(call, "code")));
			add(result, INVOKE_NS, "ProcessInstanceId", String.valueOf(processInstanceId));
		} else if ("FlushAllCaches".equals(call.getLocalName())) {
			// This stub answers SUCCESS without clearing anything, unlike Clarity's
			// FlushAllCaches, which flushes its caches.
			add(add(responseBody, INVOKE_NS, "FlushAllCachesResult", null), INVOKE_NS, "Status", null).setAttribute("state", "SUCCESS");
		} else {
			error(responseBody, call.getLocalName(), "Unknown request");
		}
		return responseBody.getOwnerDocument();
	}

	/**
	 * Writes the records (the children of the data element, of contentPack its
	 * grandchildren): objects, instances, NSQL queries and static lookups; a
	 * record that cannot be written is a record in error
	 */
	private void write(Element data, String objectType, Element responseBody, SecurityIdentifier session) {
		List<Element> written = new ArrayList<>();
		for (Element element : children(data)) {
			written.addAll("contentPack".equals(data.getLocalName()) ? children(element) : List.of(element));
		}
		Element output = xogOutput(responseBody, objectType, "SUCCESS");
		Element recordsNode = add(output, null, "Records", null);
		int inserted = 0;
		int failed = 0;
		for (Element record : written) {
			try {
				boolean isNew;
				if ("object".equals(record.getLocalName())) {
					isNew = writeObject(record);
				} else if ("instance".equals(record.getLocalName())) {
					isNew = writeInstance(record.hasAttribute("objectCode") ? record.getAttribute("objectCode") : data.getAttribute("objectCode"), record, session);
				} else if ("query".equals(record.getLocalName())) {
					isNew = execute("INSERT INTO CMN_GG_NSQL_QUERIES AS Q (QUERY_CODE, NSQL_TEXT) VALUES (?, ?) ON CONFLICT (QUERY_CODE) DO UPDATE "
							+ "SET NSQL_TEXT = EXCLUDED.NSQL_TEXT RETURNING Q.XMAX = 0", record.getAttribute("code"), text(child(record, "nsql")));
				} else if ("staticLookup".equals(record.getLocalName())) {
					isNew = execute("INSERT INTO CMN_LOOKUP_TYPES AS T (LOOKUP_TYPE) VALUES (?) ON CONFLICT (LOOKUP_TYPE) DO UPDATE SET LOOKUP_TYPE = T.LOOKUP_TYPE "
							+ "RETURNING T.XMAX = 0", record.getAttribute("code"));
					for (Element value : children(record)) {
						if ("lookupValue".equals(value.getLocalName())) execute("INSERT INTO CMN_LOOKUPS VALUES (?, ?, ?) ON CONFLICT (LOOKUP_TYPE, LOOKUP_CODE) "
								+ "DO UPDATE SET NAME = EXCLUDED.NAME", record.getAttribute("code"), value.getAttribute("code"), child(value, "nls").getAttribute("name"));
					}
				} else {
					throw new IllegalArgumentException("The XOG stand-in does not keep " + record.getLocalName() + " records");
				}
				if (isNew) inserted++;
			} catch (Exception e) {
				Element recordNode = add(recordsNode, null, "Record", null);
				add(add(recordNode, null, "KeyInformation", null), null, "instanceCode", record.getAttribute("instanceCode"));
				Element errorNode = add(recordNode, null, "ErrorInformation", null);
				add(errorNode, null, "Severity", "ERROR");
				add(errorNode, null, "Description", e.getMessage());
				failed++;
			}
		}
		statistics(output, inserted, written.size() - inserted - failed, failed, written.size());
	}

	/**
	 * Answers an ObjectQuery (filter object_code) with the object definitions,
	 * a CustomObjectInstanceQuery (filters objectCode, instanceCode: all when
	 * absent) with the rows of the object's table, each column with a value a
	 * ColumnValue; other queries with none
	 */
	private void read(Element query, String version, Element responseBody) throws Exception {
		Element bus = add(responseBody, null, "NikuDataBus", null);
		Element header = add(bus, null, "Header", null);
		header.setAttribute("action", "write");
		header.setAttribute("externalSource", "NIKU");
		header.setAttribute("version", version);
		int found = 0;
		if ("ObjectQuery".equals(query.getLocalName())) {
			header.setAttribute("objectType", "contentPack");
			Element objects = add(add(bus, null, "contentPack", null), null, "objects", null);
			for (String code : filter(query, "object_code")) {
				ODFObject odfObject = ObjectControllerFactory.instance().getODFObject(code);
				if (odfObject == null) continue;
				Element object = add(objects, null, "object", null);
				object.setAttribute("code", odfObject.getCode());
				if (odfObject.getParent() != null) object.setAttribute("parentObject", odfObject.getParent().getCode());
				object.setAttribute("source", odfObject.getSource());
				add(object, null, "nls", null).setAttribute("name", odfObject.getDisplayName("en"));
				for (Attribute odfAttribute : odfObject.getAllAttributes()) {
					Element attribute = add(object, null, "attribute", null);
					attribute.setAttribute("code", odfAttribute.getInternalName());
					attribute.setAttribute("dataType", String.valueOf(odfAttribute.getExtendedType() != null ? odfAttribute.getExtendedType() : odfAttribute.getDataType()));
					if ("string".equals(odfAttribute.getDataType())) attribute.setAttribute("size", String.valueOf(odfAttribute.getDataSize()));
					if (odfAttribute.getLookupType() != null) attribute.setAttribute("lookup", odfAttribute.getLookupType());
				}
				found++;
			}
		} else if ("CustomObjectInstanceQuery".equals(query.getLocalName())) {
			header.setAttribute("objectType", "customObjectInstance");
			String objectCode = filter(query, "objectCode").get(0);
			Element container = add(bus, null, "customObjectInstances", null);
			container.setAttribute("objectCode", objectCode);
			List<String> codes = filter(query, "instanceCode");
			try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
					PreparedStatement pSQL = connection.prepareStatement("SELECT * FROM odf_ca_" + objectCode.toLowerCase()
							+ (codes.isEmpty() ? "" : " WHERE CODE IN (" + String.join(", ", Collections.nCopies(codes.size(), "?")) + ")") + " ORDER BY ID")) {
				for (int i = 0; i < codes.size(); i++) {
					pSQL.setString(i + 1, codes.get(i));
				}
				ResultSet rs = pSQL.executeQuery();
				while (rs.next()) {
					Element instance = add(container, null, "instance", null);
					instance.setAttribute("instanceCode", rs.getString("CODE"));
					instance.setAttribute("objectCode", objectCode);
					Element information = add(instance, null, "CustomInformation", null);
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						if (rs.getString(i) != null) add(information, null, "ColumnValue", rs.getString(i)).setAttribute("name", rs.getMetaData().getColumnName(i));
					}
					found++;
				}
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
		String nsql;
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT NSQL_TEXT FROM CMN_GG_NSQL_QUERIES WHERE QUERY_CODE = ?")) {
			pSQL.setString(1, code);
			ResultSet rs = pSQL.executeQuery();
			if (!rs.next()) {
				error(responseBody, "Query", "The query does not exist: " + code);
				return;
			}
			nsql = rs.getString(1);
		}
		// Replacing @FILTER@ with 1=1 means this stub ignores any Filter in the request and
		// returns every row, unlike Clarity, which applies the filters to the NSQL query.
		String sql = nsql.replaceAll("@SELECT(?::[^:@]+){4}:([^@]+):([^:@]+)@", "$1 $2").replace("@FILTER@", "1=1");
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
		// This stub always answers a single slice 0 that holds every row, whatever slice the
		// request asks for, unlike Clarity, which pages the records by the requested slice number
		// and size.
		Element slice = add(result, QUERY_NS, "Slice", null);
		add(slice, QUERY_NS, "Number", "0");
		add(slice, QUERY_NS, "Size", String.valueOf(total));
		add(slice, QUERY_NS, "Total", String.valueOf(total));
	}

	/**
	 * Creates the table of a new object (a sub-object with parentObject gets
	 * ODF_PARENT_ID, a master object PAGE_LAYOUT), adds its definition row and
	 * its attributes as Studio does, by XBL (which adds the columns the table
	 * lacks; multi-valued lookups have none)
	 * 
	 * @return true when the object is new
	 */
	private boolean writeObject(Element object) throws Exception {
		String code = object.getAttribute("code").toLowerCase();
		String table = "odf_ca_" + code;
		boolean isNew = columns(table).isEmpty();
		if (isNew) {
			execute("CREATE TABLE " + table + " (ID NUMERIC PRIMARY KEY, CREATED_DATE TIMESTAMP, CREATED_BY NUMERIC, LAST_UPDATED_DATE TIMESTAMP, "
					+ "LAST_UPDATED_BY NUMERIC, PARTITION_CODE VARCHAR(60), NAME VARCHAR(240), CODE VARCHAR(60), "
					+ (object.hasAttribute("parentObject") ? "ODF_PARENT_ID NUMERIC, ODF_CNCRT_PARENT_ID NUMERIC)" : "PAGE_LAYOUT VARCHAR(60))"));
		}
		execute("INSERT INTO ODF_OBJECTS (CODE, NAME, PRIMARY_TABLE, CA_TABLE, PARENT_OBJECT_CODE) VALUES (?, ?, ?, ?, ?) ON CONFLICT (CODE) DO NOTHING", code,
				child(object, "nls") == null ? code : child(object, "nls").getAttribute("name"), table.toUpperCase(), table.toUpperCase(),
				object.hasAttribute("parentObject") ? object.getAttribute("parentObject") : null);
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0)) {
			for (Element attribute : children(object)) {
				if (!"attribute".equals(attribute.getLocalName())) continue;
				Document request = FACTORY.newDocumentBuilder().newDocument();
				Element data = (Element) request.appendChild(request.createElement("data"));
				((Element) data.appendChild(request.createElement("object"))).setAttribute("code", code);
				Element xbl = (Element) data.appendChild(request.createElement("attribute"));
				xbl.setAttribute("code", attribute.getAttribute("code"));
				xbl.setAttribute("column", attribute.getAttribute("code").toLowerCase());
				xbl.setAttribute("dataType", attribute.getAttribute("dataType"));
				xbl.setAttribute("dataSize", attribute.hasAttribute("size") ? attribute.getAttribute("size") : "240");
				if (attribute.hasAttribute("lookup")) xbl.setAttribute("lookupType", attribute.getAttribute("lookup"));
				if (attribute.hasAttribute("multiValued")) xbl.setAttribute("multiValued", attribute.getAttribute("multiValued"));
				((Element) xbl.appendChild(request.createElement("nls"))).setAttribute("name", attribute.getAttribute("code"));
				new XBLExecutor("object/modifyObjectDefinitionAttribute.xbl", "odf", connection, request).executeXBL();
			}
		}
		return isNew;
	}

	/**
	 * Inserts the instance into its object's table (a new ID of the table's ID
	 * stream, the code auto-numbered when the instance has none, the parent's
	 * ID for a sub-object), or updates the row of its code
	 * 
	 * @return true when the instance is new
	 */
	private boolean writeInstance(String objectCode, Element instance, SecurityIdentifier session) throws Exception {
		String table = "odf_ca_" + objectCode.toLowerCase();
		List<String> columns = columns(table);
		if (columns.isEmpty()) throw new IllegalArgumentException("Object " + objectCode + " does not exist");
		Map<String, Object> values = new LinkedHashMap<>();
		for (Element value : children(child(instance, "CustomInformation"))) {
			String column = value.getAttribute("name").toLowerCase();
			if (columns.contains(column)) values.put(column, text(value).isEmpty() ? null : text(value));
		}
		if (instance.hasAttribute("parentInstanceCode")) {
			values.put("odf_parent_id", id("odf_ca_" + instance.getAttribute("parentObjectCode").toLowerCase(), instance.getAttribute("parentInstanceCode")));
		}
		String code = instance.getAttribute("instanceCode");
		Object id = code.isEmpty() ? null : id(table, code);
		if (id == null) {
			values.put("id", IdGenerator.getCommonIdNextValue(table, null, session, 1));
			values.put("code", code.isEmpty() ? AutoNumberGenerator.getNextNumber(objectCode.toLowerCase(), "code", null, null, session, null) : code);
			execute("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")",
					values.values().toArray());
		} else if (!values.isEmpty()) {
			execute("UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE ID = ?", Stream.concat(values.values().stream(), Stream.of(id)).toArray());
		}
		return id == null;
	}

	/**
	 * @return the ID of the row of this code, or null
	 */
	private static Object id(String table, String code) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT ID FROM " + table + " WHERE CODE = ?")) {
			pSQL.setString(1, code);
			ResultSet rs = pSQL.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/**
	 * @return the column names of the table, lower case; none when it does not
	 *         exist
	 */
	private static List<String> columns(String table) throws SQLException {
		List<String> columns = new ArrayList<>();
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = CURRENT_SCHEMA")) {
			pSQL.setString(1, table);
			ResultSet rs = pSQL.executeQuery();
			while (rs.next()) {
				columns.add(rs.getString(1));
			}
		}
		return columns;
	}

	/**
	 * Runs a statement, its parameters sent untyped for the database to read as
	 * its columns' types
	 * 
	 * @return the statement's first value when it returns one, else whether it
	 *         changed rows
	 */
	private static boolean execute(String sql, Object... params) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0); PreparedStatement pSQL = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pSQL.setObject(i + 1, params[i] == null ? null : params[i].toString(), Types.OTHER);
			}
			return pSQL.execute() ? pSQL.getResultSet().next() && pSQL.getResultSet().getBoolean(1) : pSQL.getUpdateCount() > 0;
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
		// The elapsed time is always "0 seconds" in this stub, while Clarity reports the time the
		// operation actually took.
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
