package com.selvavia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups of XmlFile: namespaces, re-rooted nodes, no match and count()
 * 
 */
class XmlFileTest {

	/**
	 * SessionID is in the xog namespace while XOGOutput and everything below it have no namespace,
	 * so the paths below mix prefixed and unprefixed steps. Status is empty on purpose, for the
	 * empty-string case.
	 */
	private static final String SOAP_RESPONSE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><xog:SessionID xmlns:xog=\"http://www.niku.com/xog\">abc123</xog:SessionID>"
			+ "<XOGOutput><Status state=\"FAILURE\"/><Records>"
			+ "<Record><ErrorInformation><Severity>WARNING</Severity><Description>first</Description></ErrorInformation></Record>"
			+ "<Record><ErrorInformation><Severity>ERROR</Severity><Description>second</Description></ErrorInformation></Record>"
			+ "</Records></XOGOutput></soapenv:Body></soapenv:Envelope>";

	@Test
	void xPathResolvesDocumentAndXogPrefixes() throws XmlFileException {
		XmlFile xmlFile = new XmlFile(SOAP_RESPONSE);

		// Neither prefix is declared to XmlFile, yet both must resolve.
		assertEquals("abc123", xmlFile.getValue("/soapenv:Envelope/soapenv:Body/xog:SessionID"));
		assertEquals("XOGOutput", xmlFile.getNode("/soapenv:Envelope/soapenv:Body/XOGOutput").getNodeName());
		assertEquals(2, xmlFile.getNodeList("//XOGOutput/Records/Record").getLength());
	}

	@Test
	void reRootedNodeAnswersAbsolutePaths() throws XmlFileException {
		NodeList records = new XmlFile(SOAP_RESPONSE).getNodeList("//XOGOutput/Records/Record");
		Node secondRecord = records.item(1);

		// The node becomes the root, so absolute paths start at Record, not at the Envelope.
		XmlFile recordXml = new XmlFile(secondRecord);

		assertEquals("ERROR", recordXml.getValue("/Record/ErrorInformation/Severity"));
		assertEquals("second", recordXml.getValue("/Record/ErrorInformation/Description"));
	}

	@Test
	void getValueIsNullWithoutMatchAndCountsNodes() throws XmlFileException {
		XmlFile xmlFile = new XmlFile(SOAP_RESPONSE);

		// No match gives null, but a matched empty element gives "", so callers can tell the two
		// apart.
		assertNull(xmlFile.getValue("//XOGOutput/Statistics/@failureRecords"));
		assertEquals("", xmlFile.getValue("//XOGOutput/Status"));
		// count() comes back as the plain integer text "2" or "0", never null.
		assertEquals("2", xmlFile.getValue("count(//XOGOutput/Records/Record)"));
		assertEquals("0", xmlFile.getValue("count(//XOGOutput/Statistics)"));
	}

	@Test
	void doctypeNamingAnAbsentDtdParsesAndInternalEntitiesExpand() throws XmlFileException {
		// A DOCTYPE naming a DTD that does not exist must still parse.
		assertEquals("x", new XmlFile("<!DOCTYPE data SYSTEM \"absent.dtd\"><data>x</data>").getValue("/data"));
		assertEquals("world", new XmlFile("<!DOCTYPE data [<!ENTITY who \"world\">]><data>&who;</data>").getValue("/data"));
	}
}
