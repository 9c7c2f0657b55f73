package com.MeltaRa.language;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Small DOM helpers for the server's XML answers.
 */
public class XMLHelper {

	/**
	 * Returns the text held by a node (its text and CDATA children joined), or null when it has
	 * none.
	 */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			return node.getNodeValue();
		}
		StringBuilder text = null;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (text == null) {
					text = new StringBuilder();
				}
				text.append(child.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	/**
	 * Serialises an element with its children to an XML string.
	 */
	public static String xmltoStr(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
