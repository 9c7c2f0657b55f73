/*
 * Holds an MMS action's number, subject and body, filled while the constructor has the base class
 * parse the property list. Each starts as "", so a missing property reads as empty.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A multimedia message to send: number, subject and body. Not an SMSActionData, so the executor tells the two apart.
 */
public class MMSActionData extends ActionData
{
	private static final String XML_PROP_NUMBER = "number";
	private static final String XML_PROP_SUBJECT = "subject";
	private static final String XML_PROP_BODY = "body";

	private String mmsNumber = "";
	private String mmsSubject = "";
	private String mmsBody = "";

	public MMSActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_MMS;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getMmsNumber()
	{
		return mmsNumber;
	}

	public String getMmsSubject()
	{
		return mmsSubject;
	}

	public String getMmsBody()
	{
		return mmsBody;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Same "number" and "body" names as other actions, matched exactly. Unknown or null names
		// are ignored, and a repeated name overwrites the earlier value.
		if (XML_PROP_NUMBER.equals (i_propname))
			mmsNumber = i_propvalue;
		else if (XML_PROP_SUBJECT.equals (i_propname))
			mmsSubject = i_propvalue;
		else if (XML_PROP_BODY.equals (i_propname))
			mmsBody = i_propvalue;
	}
}
