/*
 * Holds one contact action's fields as read from the resolver's XML properties. The constructor
 * marks the action as a contact and has the base class parse the property list, and
 * processXmlProperty stores each recognised property in its field. The getters only read those
 * fields. Full and split forms of the name and of the address are kept side by side, and nothing
 * here fills one from the other.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A contact card to add: full or split name, three phones, company, job title, two e-mails, a full or split address, notes and website.
 */
public class ContactActionData extends ActionData
{
	/**
	 * Property names as they appear in the XML. Matching is exact and case-sensitive, so
	 * "FirstName" or "EMAIL" is not read.
	 */
	private static final String XML_PROP_NAME = "name";
	private static final String XML_PROP_FIRSTNAME = "firstname";
	private static final String XML_PROP_LASTNAME = "lastname";
	private static final String XML_PROP_CELLPHONE = "cellphone";
	private static final String XML_PROP_HOMEPHONE = "homephone";
	private static final String XML_PROP_WORKPHONE = "workphone";
	private static final String XML_PROP_COMPANY = "company";
	private static final String XML_PROP_JOBTITLE = "jobtitle";
	private static final String XML_PROP_EMAIL = "email";
	private static final String XML_PROP_EMAIL2 = "email2";
	private static final String XML_PROP_ADDRESS = "address";
	private static final String XML_PROP_STREET1 = "street1";
	private static final String XML_PROP_STREET2 = "street2";
	private static final String XML_PROP_CITY = "city";
	private static final String XML_PROP_STATE = "state";
	private static final String XML_PROP_ZIP = "zip";
	private static final String XML_PROP_COUNTRY = "country";
	private static final String XML_PROP_NOTES = "notes";
	private static final String XML_PROP_WEBSITE = "website";

	/**
	 * Every field starts as "", so a getter returns "" rather than null for any property the node
	 * does not carry. Name and firstName/lastName, and address and the
	 * street/city/state/zip/country parts, are set independently and may both be filled or both be
	 * empty.
	 */
	private String name = "";
	private String firstName = "";
	private String lastName = "";
	private String cellPhone = "";
	private String homePhone = "";
	private String workPhone = "";
	private String company = "";
	private String jobTitle = "";
	private String email = "";
	private String email2 = "";
	private String address = "";
	private String addressStreetLine1 = "";
	private String addressStreetLine2 = "";
	private String addressCity = "";
	private String addressState = "";
	private String addressZip = "";
	private String addressCountry = "";
	private String notes = "";
	private String website = "";

	/**
	 * Assigns actionType first, then parses, so every field holds the node's value once
	 * construction returns.
	 */
	public ContactActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_CONTACT;
		parseXmlProperties (i_nodePropertyList, false);
	}

	public String getName()
	{
		return name;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getCellPhone()
	{
		return cellPhone;
	}

	public String getHomePhone()
	{
		return homePhone;
	}

	public String getWorkPhone()
	{
		return workPhone;
	}

	public String getCompany()
	{
		return company;
	}

	public String getJobTitle()
	{
		return jobTitle;
	}

	public String getEmail()
	{
		return email;
	}

	public String getEmail2()
	{
		return email2;
	}

	public String getAddress()
	{
		return address;
	}

	public String getAddressStreetLine1()
	{
		return addressStreetLine1;
	}

	public String getAddressStreetLine2()
	{
		return addressStreetLine2;
	}

	public String getAddressCity()
	{
		return addressCity;
	}

	public String getAddressState()
	{
		return addressState;
	}

	public String getAddressZip()
	{
		return addressZip;
	}

	public String getAddressCountry()
	{
		return addressCountry;
	}

	public String getNotes()
	{
		return notes;
	}

	public String getWebsite()
	{
		return website;
	}

	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Compares the name with each constant in turn through the constant's equals, so a null
		// name matches nothing and throws nothing. An unknown name is ignored. A second call with
		// the same name replaces the earlier value: "email" given twice keeps the later address.
		// Only an exact "email2" fills email2; "email" never spills into it.
		if (XML_PROP_NAME.equals (i_propname))
			name = i_propvalue;
		else if (XML_PROP_FIRSTNAME.equals (i_propname))
			firstName = i_propvalue;
		else if (XML_PROP_LASTNAME.equals (i_propname))
			lastName = i_propvalue;
		else if (XML_PROP_CELLPHONE.equals (i_propname))
			cellPhone = i_propvalue;
		else if (XML_PROP_HOMEPHONE.equals (i_propname))
			homePhone = i_propvalue;
		else if (XML_PROP_WORKPHONE.equals (i_propname))
			workPhone = i_propvalue;
		else if (XML_PROP_COMPANY.equals (i_propname))
			company = i_propvalue;
		else if (XML_PROP_JOBTITLE.equals (i_propname))
			jobTitle = i_propvalue;
		else if (XML_PROP_EMAIL.equals (i_propname))
			email = i_propvalue;
		else if (XML_PROP_EMAIL2.equals (i_propname))
			email2 = i_propvalue;
		else if (XML_PROP_ADDRESS.equals (i_propname))
			address = i_propvalue;
		else if (XML_PROP_STREET1.equals (i_propname))
			addressStreetLine1 = i_propvalue;
		else if (XML_PROP_STREET2.equals (i_propname))
			addressStreetLine2 = i_propvalue;
		else if (XML_PROP_CITY.equals (i_propname))
			addressCity = i_propvalue;
		else if (XML_PROP_STATE.equals (i_propname))
			addressState = i_propvalue;
		else if (XML_PROP_ZIP.equals (i_propname))
			addressZip = i_propvalue;
		else if (XML_PROP_COUNTRY.equals (i_propname))
			addressCountry = i_propvalue;
		else if (XML_PROP_NOTES.equals (i_propname))
			notes = i_propvalue;
		else if (XML_PROP_WEBSITE.equals (i_propname))
			website = i_propvalue;
	}
}
