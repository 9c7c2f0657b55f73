/*
 * Holds a system barcode node's value, type and title. Unlike the action classes, its constructor
 * sets no actionType and only parses the property list.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * System node type="barcode": the resolved code's value, type and title, read by DecodeResponseParser. Action type stays 0 (system).
 */
public class SystemBarcodeActionData extends ActionData
{
	private static final String XML_PROP_VALUE = "value";
	private static final String XML_PROP_TYPE = "type";
	private static final String XML_PROP_TITLE = "title";

	/**
	 * These stay "" when absent. DecodeResponseParser copies only non-empty values into
	 * DecodeResult, so "" here means "not given".
	 */
	private String barcodeValue = "";
	private String barcodeType = "";
	private String codeTitle = "";

	public SystemBarcodeActionData (NodeList i_nodePropertyList)
	{
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getBarcodeValue()
	{
		return barcodeValue;
	}

	public String getBarcodeType()
	{
		return barcodeType;
	}

	public String getCodeTitle()
	{
		return codeTitle;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Exact match on "value", "type" and "title". Other names are ignored, and a repeated name
		// overwrites the earlier value.
		if (XML_PROP_VALUE.equals (i_propname))
			barcodeValue = i_propvalue;
		else if (XML_PROP_TYPE.equals (i_propname))
			barcodeType = i_propvalue;
		else if (XML_PROP_TITLE.equals (i_propname))
			codeTitle = i_propvalue;
	}
}
