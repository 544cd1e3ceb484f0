/* Stand-in for the CA (Broadcom) On-Demand Portal user service (SOAP over HTTP, POST
 * <base>/tunnel-web/secure/axis/Portlet_Odp_OdpUserService): keeps the users it is sent; answers add/modify, get and remove. */
package com.ca.ondemand.odp.service.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Portal's user service. A user is kept by e-mail address with the fields
 * of the last add/modify (user fields and options by local name; the app
 * instances added to the earlier ones when additiveAppInstList is true). A
 * get or remove of an unknown user answers a SOAP fault (HTTP 500).
 * 
 */
public class OdpUserService {

	/** The service path */
	public static final String PATH = "/tunnel-web/secure/axis/Portlet_Odp_OdpUserService";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String URN_NS = "urn:http.service.odp.ondemand.ca.com";

	private final HttpServer server;
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

	private OdpUserService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/**
	 * Starts the service on 127.0.0.1
	 * 
	 * @param port
	 *            The port, 0 for a free one
	 * @return the running service
	 */
	public static OdpUserService start(int port) throws IOException {
		return new OdpUserService(port);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Portal user service on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getPort() + PATH);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Document response;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			response = factory.newDocumentBuilder().newDocument();
			Element envelope = (Element) response.appendChild(response.createElementNS(SOAP_NS, "soapenv:Envelope"));
			envelope.setAttribute("xmlns:urn", URN_NS);
			Element body = add(envelope, SOAP_NS, "soapenv:Body", null);
			Element call = children(request.getDocumentElement()).get("Body");
			call = (Element) call.getElementsByTagNameNS("*", "*").item(0);
			Map<String, Element> fields = children(call);
			String email = fields.get("emailAddress") != null ? fields.get("emailAddress").getTextContent() : children(fields.get("user")).get("emailAddress").getTextContent();
			Map<String, String> user = users.get(email.toLowerCase());
			if ("addModifyUserRequest".equals(call.getLocalName())) {
				user = user == null ? new LinkedHashMap<>() : user;
				Set<String> apps = new LinkedHashSet<>();
				if (user.containsKey("appInstances") && "true".equals(children(fields.get("odumOptions")).get("additiveAppInstList").getTextContent())) {
					apps.addAll(Arrays.asList(user.get("appInstances").split(",")));
				}
				for (Element field : children(fields.get("odumOptions")).values()) {
					user.put(field.getLocalName(), field.getTextContent());
				}
				for (Element field : children(fields.get("user")).values()) {
					user.put(field.getLocalName(), field.getTextContent());
				}
				NodeList items = fields.get("user").getElementsByTagNameNS("*", "item");
				for (int i = 0; i < items.getLength(); i++) {
					apps.add(items.item(i).getTextContent());
				}
				user.put("appInstances", String.join(",", apps));
				users.put(email.toLowerCase(), user);
				add(add(body, URN_NS, "urn:addModifyOdpUserReturn", null), URN_NS, "urn:emailAddress", email);
			} else if (user == null) {
				status = 500;
				Element fault = add(body, SOAP_NS, "soapenv:Fault", null);
				add(fault, null, "faultcode", "soapenv:Server");
				add(fault, null, "faultstring", "The user does not exist: " + email);
			} else if ("removeUserRequest".equals(call.getLocalName())) {
				// the removed user's e-mail address, in the form of a get answer
				users.remove(email.toLowerCase());
				add(add(body, URN_NS, "urn:getOdpUserReturn", null), URN_NS, "urn:emailAddress", email);
			} else {
				Element userNode = add(body, URN_NS, "urn:getOdpUserReturn", null);
				user.forEach((name, value) -> add(userNode, URN_NS, "urn:" + name, value));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	private static Element add(Element parent, String namespace, String name, String text) {
		Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
		if (text != null) element.setTextContent(text);
		return element;
	}

	/** @return the child elements by local name (an empty map for null) */
	private static Map<String, Element> children(Element parent) {
		Map<String, Element> children = new LinkedHashMap<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) children.put(node.getLocalName(), (Element) node);
		}
		return children;
	}
}
