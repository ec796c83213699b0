/*
 * Parses XML text into a DOM document and serializes any DOM node back to text; each call builds
 * its own factory, so the two methods share no state between calls.
 */
package com.telviro.integrationagent.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Conversions between W3C DOM nodes and XML text.
 */
public class DOMHelper
{
	public static String nodeToString(Node node) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without this, a serialized fragment would start with an XML declaration, which could not
		// be embedded in a larger document.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	public static Document stringToDocument(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keeps each element's namespace URI and local name, which a parser that is not namespace
		// aware leaves null.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
