package com.MeltaRa.BarcodeScanner.CodeActions;

import com.MeltaRa.language.XMLHelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses set actionType and call parseXmlProperties from their own constructor body, so their
 * field defaults are already in place when processXmlProperty fills them.
 */
public abstract class ActionData
{
	// Action types
	public static final int ACTION_TYPE_TEL      = 1;
	public static final int ACTION_TYPE_CONTACT  = 2;
	public static final int ACTION_TYPE_SMS      = 3;
	public static final int ACTION_TYPE_EMAIL    = 4;
	public static final int ACTION_TYPE_MMS      = 5;
	public static final int ACTION_TYPE_WEB      = 7;
	public static final int ACTION_TYPE_CALENDAR = 8;
	public static final int ACTION_TYPE_NOTE     = 9;

	// Individual property names
	private static final String XML_PROP_TYPE_TEXT         = "tx";

	// Common property names
	private static final String XML_PROP_COMMON_WEBEXECURL = "wpexecurl";

	// XML action parsing info
	protected int actionType;
	private String actiontitle;

	// Common properties
	protected String wpexecurl = "";

////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////

	// Retrieves the numeric action type
	public int getActionType()
	{
		return actionType;
	}

	// Retrieves the title of the action
	public String getTitle()
	{
		// Never returns null. System actions never get a title set, so they report "".
		return (actiontitle != null) ? actiontitle : "";
	}

	// Sets the title of the action
	public void setTitle (String i_title)
	{
		actiontitle = i_title;
	}

	// Retrieves the URL for executing actions via web page
	public String getWebExecutionURL()
	{
		return wpexecurl;
	}

	// Performs the common XML property parsing
	protected void parseXmlProperties (NodeList i_nodePropertyList, boolean i_allowEmptyNonText)
	{
		// Process the "property" XML nodes
		for (int p = 0, len_p = i_nodePropertyList.getLength(); p < len_p; p++)
		{
			// Properties are handled in document order, so a repeated name keeps the last value.
			Node node_property = i_nodePropertyList.item(p);
			if (node_property.getNodeType() != Node.ELEMENT_NODE) continue;

			// Determine whether the property has any content
			Node  node_value   = node_property.getFirstChild();

			// Retrieve the XML node attributes
			NamedNodeMap attributes     = node_property.getAttributes();

			// Empty properties are only processed when non-text types are accepted
			if ((node_value != null) || (i_allowEmptyNonText && !XML_PROP_TYPE_TEXT.equals (attributes.getNamedItem("type").getNodeValue())))
			{
				// A property node without a "name" attribute throws NullPointerException here, and
				// newActionData turns that into a null result.
				String propname  = attributes.getNamedItem("name").getNodeValue();
				String propvalue = XMLHelper.getNodeValue (node_property);

				// Process common URL property
				if (XML_PROP_COMMON_WEBEXECURL.equals (propname))
					wpexecurl = propvalue;

				// Process subclass specific property
				else
					processXmlProperty (attributes, propname, propvalue); 
			}
		}
	}

	// Process an action property node
	protected abstract void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue);
}
