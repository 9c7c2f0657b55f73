package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * System node type="activation": the resolver's word on licence activation, which nothing acts
 * on. Action type stays 0 (system).
 */
public class SystemActivateActionData extends ActionData
{
	public SystemActivateActionData (NodeList i_nodePropertyList)
	{
		parseXmlProperties (i_nodePropertyList, false);
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
	}
}
