package com.selvavia.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A namespace-aware XML DOM document with XPath look-ups (prefixes resolved by
 * {@link NamespaceContextImpl}) and helpers to build XOG and SOAP payloads.
 * 
 */
public class XmlFile {

	/** The wrapped DOM document */
	private Document document;

	/**
	 * Creates an empty document; its root is added with setBaseElement
	 */
	public XmlFile() throws XmlFileException {
		// The document starts with no root element, and getDocumentElement returns null until
		// setBaseElement is called.
		try {
			this.document = newFactory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XmlFileException("Unable to create the xml document. " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the XML source
	 * 
	 * @param source
	 *            The XML to parse
	 */
	private XmlFile(InputSource source) throws XmlFileException {
		try {
			// Parser and I/O failures are all rethrown as XmlFileException with the cause kept.
			this.document = newFactory().newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XmlFileException("Unable to parse the xml. " + e.getMessage(), e);
		}
	}

	/**
	 * Parses XML text
	 * 
	 * @param xmlText
	 *            The XML content
	 */
	public XmlFile(String xmlText) throws XmlFileException {
		this(new InputSource(new StringReader(xmlText)));
	}

	/**
	 * Parses XML bytes
	 * 
	 * @param xmlBytes
	 *            The XML content
	 */
	public XmlFile(byte[] xmlBytes) throws XmlFileException {
		// Given as bytes, the parser picks the encoding from the BOM or XML declaration.
		this(new InputSource(new ByteArrayInputStream(xmlBytes)));
	}

	/**
	 * Parses an XML file
	 * 
	 * @param file
	 *            The file to read
	 */
	public XmlFile(File file) throws XmlFileException {
		// The file's URI is the system ID, so relative references in the document resolve against
		// the file's location.
		this(new InputSource(file.toURI().toString()));
	}

	/**
	 * Parses an XML stream
	 * 
	 * @param in
	 *            The stream to read
	 */
	public XmlFile(InputStream in) throws XmlFileException {
		this(new InputSource(in));
	}

	/**
	 * Parses the XML found at a URL
	 * 
	 * @param url
	 *            The location to read
	 */
	public XmlFile(URL url) throws XmlFileException {
		this(new InputSource(url.toString()));
	}

	/**
	 * Wraps an existing DOM document
	 * 
	 * @param doc
	 *            The document
	 */
	public XmlFile(Document doc) {
		// The document is not copied; changes made through either reference are seen by both.
		this.document = doc;
	}

	/**
	 * Creates a new document whose root is a deep copy of the node, so it can be
	 * queried with absolute XPaths such as /Record/ErrorInformation/Severity
	 * 
	 * @param node
	 *            The node to copy
	 */
	public XmlFile(Node node) throws XmlFileException {
		this();
		// importNode must come before appendChild because a node from another document cannot be
		// appended directly. The source node is left unchanged.
		this.document.appendChild(this.document.importNode(node, true));
	}

	/**
	 * Creates a XOG request: NikuDataBus with its Header
	 * 
	 * @param xsdLocation
	 *            The XOG schema, e.g. ../xsd/nikuxog_read.xsd
	 * @param objectType
	 *            The header object type, e.g. contentPack
	 * @param version
	 *            The header version
	 * @param action
	 *            read or write
	 */
	public XmlFile(String xsdLocation, String objectType, String version, String action) throws XmlFileException {
		this();
		Element rootNode = setBaseElement("NikuDataBus");
		// Only this attribute is namespaced. NikuDataBus and Header are created without a
		// namespace.
		rootNode.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:noNamespaceSchemaLocation", xsdLocation);
		Element headerNode = addNode(rootNode, "Header");
		addAttribute(headerNode, "version", version);
		addAttribute(headerNode, "action", action);
		addAttribute(headerNode, "objectType", objectType);
		// Every request built here carries the same externalSource value.
		addAttribute(headerNode, "externalSource", "NIKU");
	}

	private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, elements have no namespace URI and prefixed XPaths resolved
		// by NamespaceContextImpl would not match.
		factory.setNamespaceAware(true);
		// External entities and DTDs are neither resolved nor loaded
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// If the parser lacks any of these features, setFeature throws
		// ParserConfigurationException and every constructor fails with XmlFileException.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	private XPath newXPath() {
		// A new XPath object is made for each call because XPath objects are not thread-safe.
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(new NamespaceContextImpl(this));
		return xPath;
	}

	/**
	 * @return The DOM document
	 */
	public Document getDocument() {
		return this.document;
	}

	/**
	 * @return The root element, or null when the document is empty
	 */
	public Element getDocumentElement() {
		return this.document.getDocumentElement();
	}

	/**
	 * @return The base (root) element, NikuDataBus for a XOG request
	 */
	public Element getBaseElement() {
		return getDocumentElement();
	}

	/**
	 * Creates the root element
	 * 
	 * @param qualifiedName
	 *            The element name, e.g. quer:Query
	 * @return The root element
	 */
	public Element setBaseElement(String qualifiedName) {
		// A DOM document takes only one root element; calling this a second time throws
		// DOMException.
		return (Element) this.document.appendChild(this.document.createElement(qualifiedName));
	}

	/**
	 * Creates the root element in a namespace
	 * 
	 * @param namespaceURI
	 *            The namespace
	 * @param qualifiedName
	 *            The element name, e.g. soapenv:Envelope
	 * @return The root element
	 */
	public Element setBaseElement(String namespaceURI, String qualifiedName) {
		return (Element) this.document.appendChild(this.document.createElementNS(namespaceURI, qualifiedName));
	}

	/**
	 * Appends a child element
	 * 
	 * @param parent
	 *            The parent element
	 * @param name
	 *            The child name
	 * @return The child element
	 */
	public Element addNode(Element parent, String name) {
		// createElement gives a node with no namespace URI, even under a namespaced parent.
		return (Element) parent.appendChild(this.document.createElement(name));
	}

	/**
	 * Appends a copy of the root of another XML file
	 * 
	 * @param parent
	 *            The parent element
	 * @param payload
	 *            The XML file whose root is copied
	 * @param deep
	 *            true to copy the whole tree below the root
	 */
	public void addNode(Element parent, XmlFile payload, boolean deep) {
		// Even with deep false, the root's attributes are copied; only its children are dropped. A
		// payload with no root gives null here.
		parent.appendChild(this.document.importNode(payload.getDocumentElement(), deep));
	}

	/**
	 * Appends a child element holding text
	 * 
	 * @param parent
	 *            The parent element
	 * @param name
	 *            The child name
	 * @param text
	 *            The child text
	 * @return The child element
	 */
	public Element addValueNode(Element parent, String name, String text) {
		Element node = addNode(parent, name);
		node.setTextContent(text);
		return node;
	}

	/**
	 * Sets an attribute (also xmlns:prefix declarations)
	 * 
	 * @param e
	 *            The element
	 * @param name
	 *            The attribute name
	 * @param value
	 *            The attribute value
	 */
	public void addAttribute(Element e, String name, String value) {
		// This is a plain DOM Level 1 setAttribute with no namespace URI, even for an xmlns:prefix
		// name.
		e.setAttribute(name, value);
	}

	/**
	 * Sets an attribute from a boolean or number
	 * 
	 * @param e
	 *            The element
	 * @param name
	 *            The attribute name
	 * @param value
	 *            The attribute value
	 */
	public void addAttribute(Element e, String name, Object value) {
		// true becomes "true" and 5 becomes "5". A null held in an Object variable becomes the
		// text "null"; a bare null literal selects the String overload instead.
		e.setAttribute(name, String.valueOf(value));
	}

	/**
	 * Appends a CDATA section
	 * 
	 * @param e
	 *            The element
	 * @param text
	 *            The CDATA text
	 */
	public void addCDATA(Element e, String text) {
		e.appendChild(this.document.createCDATASection(text));
	}

	/**
	 * Evaluates an XPath as a string
	 * 
	 * @param xPath
	 *            The XPath, e.g. /data/attribute/@code or count(/Project/Tasks/Task)
	 * @return The string value, or null when no node matches
	 */
	public String getValue(String xPath) throws XmlFileException {
		try {
			XPathExpression expression = newXPath().compile(xPath);
			try {
				// A missing node returns null, while a node with empty text returns "".
				// Expressions such as count(...) cannot be read as a node set and throw here, so
				// the expression is evaluated a second time below.
				if (((NodeList) expression.evaluate(this.document, XPathConstants.NODESET)).getLength() == 0) {
					return null;
				}
			} catch (XPathExpressionException e) {
				// not a node set (e.g. count(...)): its string value is returned below
			}
			// For a node set, this is the string value of the first match in document order.
			return expression.evaluate(this.document);
		} catch (XPathExpressionException e) {
			throw new XmlFileException("Unable to evaluate the XPath: " + xPath + ". " + e.getMessage(), e);
		}
	}

	/**
	 * @param xPath
	 *            The XPath
	 * @return The first matching node, or null when none matches or the XPath is invalid
	 */
	public Node getNode(String xPath) {
		try {
			// An invalid XPath and a non-matching one both return null, so the two cannot be told
			// apart.
			return (Node) newXPath().evaluate(xPath, this.document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * @param xPath
	 *            The XPath
	 * @return The matching nodes, or null when the XPath is invalid
	 */
	public NodeList getNodeList(String xPath) {
		try {
			// A valid XPath with no matches returns an empty list, not null.
			return (NodeList) newXPath().evaluate(xPath, this.document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * Replaces this document with the result of an XSLT transform of it
	 * 
	 * @param xsltText
	 *            The XSLT stylesheet
	 */
	public void applyXslt(String xsltText) throws XmlFileException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsltText)));
			DOMResult result = new DOMResult();
			transformer.transform(new DOMSource(this.document), result);
			// The document is replaced, so Elements obtained before the call still belong to the
			// old document.
			this.document = (Document) result.getNode();
		} catch (TransformerException e) {
			throw new XmlFileException("Unable to apply the xslt. " + e.getMessage(), e);
		}
	}

	/**
	 * @return The XML text of the document, without an XML declaration
	 */
	public String xmlToString() throws XmlFileException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(this.document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new XmlFileException("Unable to transform the xml to a string. " + e.getMessage(), e);
		}
	}

	/**
	 * Prints the XML to the console
	 */
	public void writeXml() throws XmlFileException {
		System.out.println(xmlToString());
	}

	/**
	 * Writes the XML to a file (UTF-8)
	 * 
	 * @param filePath
	 *            The file to write
	 */
	public void writeXml(String filePath) throws XmlFileException {
		try {
			// Any existing file is overwritten. UTF-8 is what a parser assumes when there is no
			// XML declaration.
			Files.write(Paths.get(filePath), xmlToString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new XmlFileException("Unable to write the xml file: " + filePath + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Gets a value of a node: the text of its child element of that name, else
	 * its attribute of that name
	 * 
	 * @param node
	 *            The node, e.g. a param element
	 * @param childName
	 *            The child element or attribute name
	 * @return The value, or null when neither exists
	 */
	public static String getNodeValue(Node node, String childName) {
		Node childNode = getChildNode(node, childName);
		if (childNode != null) {
			// getTextContent joins the text of all descendants, not only direct text children.
			return childNode.getTextContent();
		}
		// Reached only when no child matches, and the node must be an Element or the cast throws
		// ClassCastException. A child element wins over an attribute of the same name.
		Element element = (Element) node;
		return element.hasAttribute(childName) ? element.getAttribute(childName) : null;
	}

	/**
	 * @param node
	 *            The parent node
	 * @param childName
	 *            The child node name
	 * @return The first direct child with that name, or null
	 */
	public static Node getChildNode(Node node, String childName) {
		for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			// getNodeName is the qualified name, so "x:param" does not match "param". Non-element
			// children such as text nodes are compared too.
			if (childNode.getNodeName().equals(childName)) {
				return childNode;
			}
		}
		return null;
	}

	/**
	 * @param date
	 *            The date
	 * @return The date as an xsd:dateTime (yyyy-MM-dd'T'HH:mm:ss), or null
	 */
	public static String dateToXML(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The JVM
		// default time zone is used, and no offset is written.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
}
