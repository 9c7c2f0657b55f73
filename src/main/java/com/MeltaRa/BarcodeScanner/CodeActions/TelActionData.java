/*
 * Holds a phone-call action's number, read from the "number" property while the constructor runs.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A phone number to dial.
 */
public class TelActionData extends ActionData
{
	private static final String XML_PROP_NUMBER = "number";

	private String telNumber = "";

	public TelActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_TEL;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getTelNumber()
	{
		return telNumber;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Any other or null property name is ignored, so the number stays "" if none is given.
		if (XML_PROP_NUMBER.equals (i_propname))
			telNumber = i_propvalue;
	}
}
