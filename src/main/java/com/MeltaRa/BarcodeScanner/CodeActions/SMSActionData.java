/*
 * Holds an SMS action's number and message, read from the XML property list while the constructor
 * runs.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A text message to send: number and message.
 */
public class SMSActionData extends ActionData
{
	private static final String XML_PROP_NUMBER = "number";
	private static final String XML_PROP_MESSAGE = "message";

	private String smsNumber = "";
	private String smsMessage = "";

	public SMSActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_SMS;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getSmsNumber()
	{
		return smsNumber;
	}

	public String getSmsMessage()
	{
		return smsMessage;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Exact matches on "number" and "message" only. Other names are ignored, fields stay ""
		// when absent, and a repeated name keeps the later value.
		if (XML_PROP_NUMBER.equals (i_propname))
			smsNumber = i_propvalue;
		else if (XML_PROP_MESSAGE.equals (i_propname))
			smsMessage = i_propvalue;
	}
}
