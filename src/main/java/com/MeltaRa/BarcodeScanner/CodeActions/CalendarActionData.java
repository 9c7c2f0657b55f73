/*
 * Holds calendar event fields read from an action node's property children. The constructor sets
 * the calendar type and runs the base parser, which passes each property except the common web URL
 * to processXmlProperty. Summary, location and attendee take the property text, while start and
 * end dates are built as UTC instants from yr, mon, dat, hr and min attributes. Dates stay null
 * when unset.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CalendarActionData extends ActionData
{
	// Individual property names
	private static final String XML_PROP_CALENDAR_SUMMARY    = "summary";
	private static final String XML_PROP_CALENDAR_START_TIME = "startdate";
	private static final String XML_PROP_CALENDAR_END_TIME   = "enddate";
	private static final String XML_PROP_CALENDAR_LOC        = "location";
	private static final String XML_PROP_CALENDAR_ATTENDE    = "attendee";

	// Properties for cal info
	private String summary = "";
	/**
	 * Null until a start property with all five numeric attributes is parsed; a failed parse keeps
	 * the earlier value.
	 */
	private Date startdate;
	private Date enddate;
	private String location = "";
	private String attendee = "";
	
////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////

	public CalendarActionData (NodeList i_nodePropertyList)
	{
		actionType = ActionData.ACTION_TYPE_CALENDAR;
		// Passing true lets an empty startdate or enddate property through, since its data lives
		// in attributes, provided its type attribute is not tx.
		parseXmlProperties (i_nodePropertyList, true);
	}

	public String getCalendarSummary()
	{
		return summary;
	}

	public Date getStartDateTime()
	{
		return startdate;
	}
	
	public Date getEndDateTime()
	{
		return enddate;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public String getAttendee()
	{
		return attendee;
	}
	
	// Processes an action property.
	@Override
	protected void processXmlProperty (NamedNodeMap i_attrlist, String i_propname, String i_propvalue)
	{
		// Process the summary
		if (XML_PROP_CALENDAR_SUMMARY.equals (i_propname))
			summary = i_propvalue;
		
		else if (XML_PROP_CALENDAR_START_TIME.equals (i_propname))
		{
			// Parse date and time values
			try
			{
				int year   = Integer.parseInt (i_attrlist.getNamedItem ("yr").getNodeValue());
				int month  = Integer.parseInt (i_attrlist.getNamedItem ("mon").getNodeValue());
				int day    = Integer.parseInt (i_attrlist.getNamedItem ("dat").getNodeValue());
				int hour   = Integer.parseInt (i_attrlist.getNamedItem ("hr").getNodeValue());
				int minute = Integer.parseInt (i_attrlist.getNamedItem ("min").getNodeValue());
				
				// Build the time in UTC
				Calendar parsedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Calendar months are zero-based, so mon="1" becomes Calendar.JANUARY (0); seconds
				// are forced to zero.
				parsedTime.set (year, month-1, day, hour, minute, 0);
				parsedTime.set (Calendar.MILLISECOND, 0);
				
				// A missing attribute throws NullPointerException and a non-number throws
				// NumberFormatException; the empty catch swallows both, so no date is set.
				startdate = parsedTime.getTime();
			} catch (Exception e) {}
		}
		
		else if (XML_PROP_CALENDAR_END_TIME.equals (i_propname))
		{
			// Parse date and time values
			try
			{
				int year   = Integer.parseInt (i_attrlist.getNamedItem ("yr").getNodeValue());
				int month  = Integer.parseInt (i_attrlist.getNamedItem ("mon").getNodeValue());
				int day    = Integer.parseInt (i_attrlist.getNamedItem ("dat").getNodeValue());
				int hour   = Integer.parseInt (i_attrlist.getNamedItem ("hr").getNodeValue());
				int minute = Integer.parseInt (i_attrlist.getNamedItem ("min").getNodeValue());
				
				// Build the time in UTC
				Calendar parsedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Same conversion as the start date, duplicated, so a change to one must be copied
				// to the other.
				parsedTime.set (year, month-1, day, hour, minute, 0);
				parsedTime.set (Calendar.MILLISECOND, 0);
				enddate = parsedTime.getTime();
			} catch (Exception e) {}
		}
		
		// Process the loc
		else if (XML_PROP_CALENDAR_LOC.equals (i_propname))
			location = i_propvalue;
		
		// Add attendee info if present
		else if (XML_PROP_CALENDAR_ATTENDE.equals (i_propname))
			attendee = i_propvalue;
	}
}
