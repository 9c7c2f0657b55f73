package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * If no "url" property is present, the target falls back to the web execution URL.
 */
public class WebActionData extends ActionData
{
	// Individual property names
	private static final String XML_PROP_WEB_URL = "url";

	// Properties for navigating to the web
	private String  url;
	private String  displayUrl;
	
	private boolean isWebview = false;
	
////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////

	public WebActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_WEB;
		// Empty properties are skipped, so an empty "url" node never reaches processXmlProperty.
		parseXmlProperties (i_nodePropertyList, false);

		// Use the web execution URL if no URL was directly supplied
		if (url == null) url = wpexecurl;
	}
	
	public boolean isWebview() { return isWebview; }
	
	// Optional handler specifications
	public void setShowInWebview (boolean explicitWebview)
	{
		isWebview = explicitWebview;
	}
	
	// Retrieve display info
	public String getDisplayUrl()
	{
		return displayUrl;
	}
	
	public void setDisplayUrl (String aDisplayUrl)
	{
		displayUrl = aDisplayUrl;
	}

	// Retrieves the target URL
	public String getURL()
	{
		return (url != null) ? url : "";
	}

	// Processes an action property
	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Process the URL property
		if (XML_PROP_WEB_URL.equals (i_propname))
		{
			// Normalize the case of the http/https prefix
			if (i_propvalue.length() > 6)
			{
				String prefix1 = i_propvalue.substring(0, 7);
				String prefix2 = (i_propvalue.length() > 7) ? i_propvalue.substring(0, 8) : "";
				if (prefix1.equalsIgnoreCase ("http://"))
				{
					// The prefix has no regex metacharacters, and its first match is at index 0,
					// so only the scheme is rewritten.
					i_propvalue = i_propvalue.replaceFirst (prefix1, "http://");
				}
				else if (prefix2.equalsIgnoreCase ("https://"))
				{
					i_propvalue = i_propvalue.replaceFirst (prefix2, "https://");
				}
			}
			
			url = i_propvalue;
		}
	}
}
