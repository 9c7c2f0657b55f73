/*
 * Holds an e-mail action's recipient, subject and body, filled while the constructor has the base
 * class parse the property list. Each field starts as "", so an absent property reads as empty.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * An e-mail to write: address, subject and body.
 */
public class EmailActionData extends ActionData
{
	private static final String XML_PROP_TO = "to";
	private static final String XML_PROP_SUBJECT = "subject";
	private static final String XML_PROP_BODY = "body";

	private String emailToAddress = "";
	private String emailSubject = "";
	private String emailBody = "";

	public EmailActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_EMAIL;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getEmailToAddress()
	{
		return emailToAddress;
	}

	public String getEmailSubject()
	{
		return emailSubject;
	}

	public String getEmailBody()
	{
		return emailBody;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Exact, case-sensitive match on "to", "subject" or "body". Other names and a null name
		// change nothing, and a repeated name keeps the later value.
		if (XML_PROP_TO.equals (i_propname))
			emailToAddress = i_propvalue;
		else if (XML_PROP_SUBJECT.equals (i_propname))
			emailSubject = i_propvalue;
		else if (XML_PROP_BODY.equals (i_propname))
			emailBody = i_propvalue;
	}
}
