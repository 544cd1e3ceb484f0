package com.selvavia.xml;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

/**
 * Helps to resolve any possible namespaces that may be encountered on an XML document.
 */
public class NamespaceContextImpl implements NamespaceContext {
  /** The XML document we map namespaces to. */
  private Document document;

  /**
   * Initializes the namespace mapper for the given XML document.
   *
   * @param document The document to map namespaces to.
   */
  public NamespaceContextImpl(final Document document) {
    setDocument(document);
  }

  /**
   * Initializes the namespace mapper for the given XML file.
   *
   * @param xmlFile The file to map namespaces to.
   */
  public NamespaceContextImpl(final XmlFile xmlFile) {
    setDocument(xmlFile.getDocument());
  }

  @Override
  public String getNamespaceURI(final String prefix) {
    if(prefix.equals("xog")) {
      return "http://www.niku.com/xog";
    } else if(prefix.equals("quer")) {
      return "http://www.niku.com/xog/Query";
    } else if(prefix.equals("inv")) {
      return "http://www.niku.com/xog/InvokeAction";
    } else if(prefix.equals("urn")) {
      return "urn:http.service.odp.ondemand.ca.com";
    } else if(prefix.equals("xsl")) {
      return "http://www.w3.org/1999/XSL/Transform";
    } else if(prefix.equals("dns")) {
      return getDocument().getDocumentElement().getNamespaceURI();
    } else if(prefix.equals("")) {
      return getDocument().lookupNamespaceURI(null);
    } else {
      return getDocument().lookupNamespaceURI(prefix);
    }
  }

  @Override
  public String getPrefix(final String namespaceURI) {
    return getDocument().lookupPrefix(namespaceURI);
  }

  @Override
  public Iterator getPrefixes(final String namespaceURI) {
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the XML document we map namespaces to.
   *
   * @return The document.
   */
  private Document getDocument() {
    return document;
  }

  /**
   * Assigns the XML document we map namespaces to.
   *
   * @param document The document.
   */
  @SuppressWarnings("hiding")
  private void setDocument(final Document document) {
    this.document = document;
  }
}
