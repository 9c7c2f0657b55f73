/*
 * Holds a note action's single message, read from the "message" property during construction.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A plain text note shown in a dialog.
 */
public class NoteActionData extends ActionData
{
	private static final String XML_PROP_MESSAGE = "message";

	/**
	 * Stays "" when the node carries no "message" property; any other property name is ignored.
	 */
	private String noteMessage = "";

	public NoteActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_NOTE;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getNoteMessage()
	{
		return noteMessage;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		if (XML_PROP_MESSAGE.equals (i_propname))
			noteMessage = i_propvalue;
	}
}
