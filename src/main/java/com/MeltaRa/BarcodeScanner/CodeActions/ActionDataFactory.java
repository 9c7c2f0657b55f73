package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an ActionData from an "action" or "system" node. Returns null for any other node name, an
 * unknown system type, an action without a web execution URL, or any exception raised while
 * parsing.
 */
public class ActionDataFactory
{
	// Node types
	private static final String XML_NODE_ACTION         = "action";
	private static final String XML_NODE_SYSTEM         = "system";
	private static final String XML_SYSTEM_TYPE_ACTIVATE = "activation";
	private static final String XML_SYSTEM_TYPE_INFO     = "info";
	private static final String XML_SYSTEM_TYPE_BARCODE  = "barcode";

	// Action attributes
	private static final String XML_ANCHOR_ATTR_TYPEID = "typeid";
	private static final String XML_ANCHOR_ATTR_HANDLER = "handler";
	private static final String XML_ANCHOR_ATTR_WEBURL_DISPLAY = "prompt";

	// Web action mechanisms
	private static final String WEB_HANDLER_WEBVIEW = "webview";

////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////

	public static final ActionData newActionData (Node i_actionNode)
	{
		ActionData actionData = null;
		try
		{
			// Retrieve needed contents from the node
			String         nodetype       = i_actionNode.getNodeName();
			NamedNodeMap   nodeAttributes = i_actionNode.getAttributes();
			NodeList       nodePropertys  = i_actionNode.getChildNodes();

			// Make sure we have something to work with
			if (nodePropertys == null) return actionData;

			// Process meltara action nodes
			if (XML_NODE_ACTION.equals (nodetype))
			{
				// Retrieve the action title
				String actionTitle = nodeAttributes.getNamedItem("title").getNodeValue();

				// Retrieve action type
				int actiontype = Integer.parseInt (nodeAttributes.getNamedItem (XML_ANCHOR_ATTR_TYPEID).getNodeValue());

				// Retrieve the action object
				switch (actiontype)
				{
					case ActionData.ACTION_TYPE_TEL:
						actionData = new TelActionData (nodePropertys);
						break;
	
					case ActionData.ACTION_TYPE_CONTACT:
						actionData = new ContactActionData (nodePropertys);
						break;
	
					case ActionData.ACTION_TYPE_SMS:
						actionData = new SMSActionData (nodePropertys);
						break;
	
					case ActionData.ACTION_TYPE_EMAIL:
						actionData = new EmailActionData (nodePropertys);
						break;
	
					case ActionData.ACTION_TYPE_NOTE:
						actionData = new NoteActionData (nodePropertys);
						break;

					case ActionData.ACTION_TYPE_CALENDAR:
						actionData = new CalendarActionData (nodePropertys);
						break;

					case ActionData.ACTION_TYPE_MMS:
						actionData = new MMSActionData (nodePropertys);
						break;

					// Add handler info when present
					case ActionData.ACTION_TYPE_WEB:
						actionData = new WebActionData (nodePropertys);
						
						//_____ Process optional 'handler' attribute
						
						Node handlerAttr = nodeAttributes.getNamedItem (XML_ANCHOR_ATTR_HANDLER);
						
						// Only "webview" in any letter case turns on webview display. Any other
						// handler value leaves it off.
						if (handlerAttr != null)
						{
							// Webview URL handler type
							if (WEB_HANDLER_WEBVIEW.equalsIgnoreCase (handlerAttr.getNodeValue()))
								((WebActionData) actionData).setShowInWebview (true);
						}
						
						//____ Get optional URL display info

						// Check display info for web type
						try
						{
							// A missing prompt attribute makes getNamedItem return null, and the
							// resulting NullPointerException is swallowed. An empty prompt is
							// ignored too, so getDisplayUrl stays null in both cases.
							String displayUrl = nodeAttributes.
								getNamedItem (XML_ANCHOR_ATTR_WEBURL_DISPLAY).getNodeValue();
	
							// Update display mechanism
							if (displayUrl.length() > 0)
								((WebActionData) actionData).setDisplayUrl (displayUrl);
						}
						// Note: NPE will occur from the specific attribute not being found in the nodeAttributes, and that is OK.
						catch (NullPointerException e) {}
						
						break;
	
					// Unknown type ids still produce a web action, reporting ACTION_TYPE_WEB
					// rather than the parsed id.
					default:
						actionData = new WebActionData (nodePropertys);
						break;
				}

				// Make sure we got a valid web execution URL
				String wpexecurl = actionData.getWebExecutionURL();

				// Only action nodes must carry a web execution URL. System nodes skip this check.
				if ((wpexecurl == null) || (wpexecurl.length() == 0))
				{
					actionData = null;
					return actionData;
				}

				// Set the title
				actionData.setTitle (actionTitle);
			}

			// Process meltara system nodes
			else if (XML_NODE_SYSTEM.equals (nodetype))
			{
				String systemtype = nodeAttributes.getNamedItem ("type").getNodeValue();

				if (XML_SYSTEM_TYPE_ACTIVATE.equals (systemtype))
					actionData = new SystemActivateActionData (nodePropertys);
				else if (XML_SYSTEM_TYPE_INFO.equals (systemtype))
					actionData = new SystemInfoActionData (nodePropertys);
				else if (XML_SYSTEM_TYPE_BARCODE.equals (systemtype))
					actionData = new SystemBarcodeActionData (nodePropertys);
			}
		}
		catch (Exception e)
		{
			// Parse failures never propagate. Callers only ever see null.
			actionData = null;
		}

		return actionData;
	}
}
