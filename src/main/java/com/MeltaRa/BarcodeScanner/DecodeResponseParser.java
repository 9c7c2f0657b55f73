/*
 * Turns one resolver answer stream into a DecodeResult. parseDecodeResult builds a DOM from the
 * stream and walks the root's direct element children once. It reads the status node's code
 * itself, hands every other element to ActionDataFactory, and also copies a barcode node's
 * non-empty fields into the result. Any exception yields the bad-response status with a null list,
 * and the stream is closed on every path.
 */
package com.MeltaRa.BarcodeScanner;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.ActionDataFactory;
import com.MeltaRa.BarcodeScanner.CodeActions.SystemBarcodeActionData;
import com.MeltaRa.language.XMLHelper;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the resolver's XML answer:
 * <pre>
 * &lt;response&gt;
 *   &lt;system type="status"&gt;&lt;property name="code"&gt;0&lt;/property&gt;&lt;property name="message"&gt;..&lt;/property&gt;&lt;/system&gt;
 *   &lt;system type="barcode"&gt;&lt;property name="value"&gt;..&lt;/property&gt;&lt;property name="type"&gt;..&lt;/property&gt;&lt;property name="title"&gt;..&lt;/property&gt;&lt;/system&gt;
 *   &lt;system type="info"&gt;..&lt;/system&gt;
 *   &lt;action title=".." typeid="N"&gt;&lt;property name=".." type="tx"&gt;..&lt;/property&gt;..&lt;/action&gt;
 * &lt;/response&gt;
 * </pre>
 * The action and system nodes under the root go to ActionDataFactory in document order. An
 * unreadable answer gives status 2 and no action list.
 */
public class DecodeResponseParser
{
	private static final String XML_NODE_SYSTEM = "system";
	private static final String XML_ATTR_TYPE = "type";
	private static final String XML_ATTR_NAME = "name";
	private static final String XML_SYSTEM_TYPE_STATUS = "status";
	private static final String XML_PROP_STATUS_CODE = "code";

	/**
	 * Shared across calls and created lazily under the class lock. The isSDKMode flag does not
	 * change which object is returned.
	 */
	private static DecodeResponseParser sInstance;

	/**
	 * App and SDK mode read the same answer.
	 */
	public static synchronized DecodeResponseParser getInstance(boolean isSDKMode)
	{
		if (sInstance == null)
			sInstance = new DecodeResponseParser();
		return sInstance;
	}

	public DecodeResult parseDecodeResult(InputStream is)
	{
		DecodeResult result = new DecodeResult();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// With this feature, a document containing a DOCTYPE fails to parse and ends as
				// status 2. A parser lacking the feature throws here, and parsing goes on with its
				// defaults.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception ex)
			{
				// parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			// Starts as bad response, so an answer with no status node, or a status node without a
			// code, reports 2 even when actions were read.
			int status = DecodeResult.STATUS_BAD_RESPONSE;
			ArrayList<ActionData> actions = new ArrayList<ActionData>();
			NodeList children = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				// A status node never reaches the factory or the action list. If several appear,
				// the last one with a code wins.
				if (XML_NODE_SYSTEM.equals(node.getNodeName())
						&& XML_SYSTEM_TYPE_STATUS.equals(((Element) node).getAttribute(XML_ATTR_TYPE)))
				{
					String code = getProperty(node, XML_PROP_STATUS_CODE);
					if (code != null)
						status = Integer.parseInt(code.trim());
					continue;
				}

				ActionData actionData = ActionDataFactory.newActionData(node);
				if (actionData == null)
					continue;
				if (actionData instanceof SystemBarcodeActionData)
				{
					SystemBarcodeActionData barcode = (SystemBarcodeActionData) actionData;
					// Empty strings are skipped, so a later barcode node cannot blank values an
					// earlier one set. The barcode node is still added to the actions below.
					if (barcode.getBarcodeValue().length() > 0)
						result.setBarcodeValue(barcode.getBarcodeValue());
					if (barcode.getBarcodeType().length() > 0)
						result.setBarcodeType(barcode.getBarcodeType());
					if (barcode.getCodeTitle().length() > 0)
						result.setCodeTitle(barcode.getCodeTitle());
				}
				actions.add(actionData);
			}

			result.setStatusCode(status);
			result.setActionData(actions);
		}
		catch (Exception e)
		{
			// Fields already copied from a barcode node stay set; only the status and list are
			// reset. Callers see null here, not an empty list.
			result.setStatusCode(DecodeResult.STATUS_BAD_RESPONSE);
			result.setActionData(null);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
		return result;
	}

	/**
	 * Returns the text of the first element child whose name attribute equals name, whatever its
	 * tag. Returns null when none matches, which leaves the caller's status unchanged.
	 */
	private static String getProperty(Node parent, String name)
	{
		NodeList props = parent.getChildNodes();
		for (int i = 0; i < props.getLength(); i++)
		{
			Node prop = props.item(i);
			if (prop.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) prop).getAttribute(XML_ATTR_NAME)))
				return XMLHelper.getNodeValue(prop);
		}
		return null;
	}
}
