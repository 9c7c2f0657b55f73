package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * System node type="info": a message shown as a toast. Action type stays 0 (system).
 */
public class SystemInfoActionData extends ActionData
{
	private static final String XML_PROP_INFO = "info";

	private String info = "";

	public SystemInfoActionData (NodeList i_nodePropertyList)
	{
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getInfo()
	{
		return info;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		if (XML_PROP_INFO.equals (i_propname))
			info = i_propvalue;
	}
}
