package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * System node type="activation": the resolver's word on licence activation. Action type stays 0 (system).
 */
public class SystemActivateActionData extends ActionData
{
	private static final String XML_PROP_CODE = "code";
	private static final String XML_PROP_MESSAGE = "message";

	private String activationCode = "";
	private String activationMessage = "";

	public SystemActivateActionData (NodeList i_nodePropertyList)
	{
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getActivationCode()
	{
		return activationCode;
	}

	public String getActivationMessage()
	{
		return activationMessage;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		if (XML_PROP_CODE.equals (i_propname))
			activationCode = i_propvalue;
		else if (XML_PROP_MESSAGE.equals (i_propname))
			activationMessage = i_propvalue;
	}
}
