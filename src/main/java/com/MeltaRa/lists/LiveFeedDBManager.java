/*
 * Parses an XML live-feed stream into rows of the currently opened table and trims that table to
 * its newest entries. updateLivefeedRecords checks the feed status, may drop and recreate the
 * table before the first feed item, and inserts each feed element through
 * insertLiveFeedRecordFormItemNode with a small per-item time offset. removeOldRecords then uses
 * getCursorRecord to read the cut-off row. The six columns registered in the constructor extend
 * the base table schema, and getCursorRecord relies on that same count. Every database step goes
 * through assertDBOpen, so open(table) must have been called first or writes are skipped.
 */
package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.language.XMLHelper;
import com.google.inject.Singleton;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.InputStream;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class serves as a helper for the Live feed database.
 * 
 * This class provides an interface with live feed database.
 */
@Singleton
public class LiveFeedDBManager extends ListDBManager {
	private static Logger LOGGER = LoggerFactory.getLogger(LiveFeedDBManager.class);
	public static final String TEST_TABLE = "test_live_feed_db";
	public static final String LIVE_FEED_TABLE = "live_feed_db";
	/**
	 * Trimming deletes rows strictly older than the 30th newest row, so rows that share its scan
	 * time are kept and the table can end up above this count.
	 */
	private static final int MAX_RECORDS = 30;
	private static final String ANCHOR_STATUS = "status"; 
	private static final String ANCHOR_STATUS_CODE = "statuscode";
	private static final String ANCHOR_FEED_LIST = "feedlist";
	private static final String ANCHOR_FEED_ITEM = "feed";
	private static final String KEY_CODE_VALUE = "code_value";
	private static final String KEY_CODE_TYPE = "code_type";
	private static final String KEY_CODE_BTYPE = "code_btype";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_CODE_COUNTRY = "code_country";
	private static final String STATUS_CODE_SUCCESS = "200";
	private static final String ANCHOR_PROPERTY_SCANTIME = "scantime";
	private static final String ANCHOR_PROPERTY_TIMESTAMP = "timestamp";
	private static final String ANCHOR_PROPERTY_TITLE = "fulltitle";
	private static final String ANCHOR_PROPERTY_CODEVALUE = "barcodevalue";
	private static final String ANCHOR_PROPERTY_CODETYPE = "barcodetype";
	private static final String ANCHOR_PROPERTY_BTYPE = "btype";
	private static final String ANCHOR_PROPERTY_PLATFORM = "handsetos";
	private static final String ANCHOR_PROPERTY_COUNTRY = "country";
	private static final String ANCHOR_PROPERTY_IMAGE_URL = "imageurl";
	private static final String ANCHOR_PROPERTY_GEOCITY = "geocity";
	private static final String ANCHOR_PROPERTY_GEOSTATE = "geostate";
	private static final String ANCHOR_PROPERTY_GEOCOUNTRY = "geocountry";

	private SLDateFormat mDateFormatter;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            The context for the database.
	 */
	@Inject
	public LiveFeedDBManager(Context context) {
		super(new ContextWrapper(context));
		// Each call appends a column to the base schema and raises the expected column count, so
		// after these six calls it goes from 4 to 10; createTable adds them in this order.
		setTableColumn(KEY_CODE_VALUE, COLUMN_TYPE_TEXT);
		setTableColumn(KEY_CODE_BTYPE, COLUMN_TYPE_TEXT);
		setTableColumn(KEY_CODE_TYPE, COLUMN_TYPE_TEXT);
		setTableColumn(KEY_LOCATION, COLUMN_TYPE_TEXT);
		setTableColumn(KEY_PLATFORM, COLUMN_TYPE_TEXT);
		setTableColumn(KEY_CODE_COUNTRY, COLUMN_TYPE_TEXT);
		mDateFormatter = new SLDateFormat("MMM/dd/yyyy HH:mm:ss z");
	}

	@Override
	public void onSetCurrentTable(String currentTable, Cursor cursor) {
		// unused
	}

	public LiveFeedDBRecordItem getCursorRecord(Cursor cursor) {
		LiveFeedDBRecordItem liveFeedlistrecored = new LiveFeedDBRecordItem();
		try {
			int columnCount = cursor.getColumnCount();
			// Rows are read only when the cursor has exactly the registered column count (10
			// here); a table with any other layout yields null rather than a partial record.
			if (columnCount == getColumnCount()) {
				for (int i = 0; i < columnCount; ++i) {
					String columnName = cursor.getColumnName(i);
					if (KEY_ID.equals(columnName)) {
						liveFeedlistrecored.id = cursor.getLong(i);
					} else if (KEY_TIME.equals(columnName)) {
						liveFeedlistrecored.scan_time = cursor.getLong(i);
					} else {
						String value = cursor.getString(i);
						// A null text value leaves that field at its default; only a non-null
						// value in an unrecognised column rejects the row.
						if (value != null) {
							if (KEY_TITLE.equals(columnName)) {
								liveFeedlistrecored.title = value;
							} else if (KEY_ITEM_IMAGEURL.equals(columnName)) {
								liveFeedlistrecored.img_url = value;
							} else if (KEY_CODE_VALUE.equals(columnName)) {
								liveFeedlistrecored.code_value = value;
							} else if (KEY_CODE_BTYPE.equals(columnName)) {
								liveFeedlistrecored.code_btype = value;
							} else if (KEY_CODE_TYPE.equals(columnName)) {
								liveFeedlistrecored.code_type = value;
							} else if (KEY_CODE_COUNTRY.equals(columnName)) {
								liveFeedlistrecored.code_country = value;
							} else if (KEY_LOCATION.equals(columnName)) {
								liveFeedlistrecored.location = value;
							} else if (KEY_PLATFORM.equals(columnName)) {
								liveFeedlistrecored.platform = value;
							} else {
								// An unknown column with data makes the whole record null instead
								// of silently dropping that column.
								return null;
							}
						}
					}
				}
				return liveFeedlistrecored;
			}
		} catch (Exception e) {
		}
		// Reached on a column-count mismatch or on any exception thrown while reading the cursor.
		return null;
	}

	private void removeOldRecords(int maxRecords) {
		Cursor liveFeedlistCursor = getAllRecordsSortByTime();
		// The cursor is ordered newest first, so position maxRecords - 1 (29) is the oldest row
		// allowed to stay; with fewer rows the move fails and nothing is deleted.
		if (liveFeedlistCursor.moveToPosition(maxRecords - 1)) {
			LiveFeedDBRecordItem liveFeedlistrecored = getCursorRecord(liveFeedlistCursor);
			deteteRecordsBefore(liveFeedlistrecored.scan_time);
		}
		liveFeedlistCursor.close();
	}

	private long insertLiveFeedRecordFormItemNode(Node itemNode, int timeDiff) {
		if (!assertDBOpen()) {
			// Same value as a missing timestamp, so callers cannot tell a closed database from a
			// feed item without one.
			return -1;
		}

		ContentValues initialValues = new ContentValues();
		// Stays -1 when the item has no timestamp child or its text is not a valid long.
		long timeStamp = -1;
		
		String geoCity = "";
		String geoState = "";
		String geoCountry = "";

		NodeList itemPropeties = itemNode.getChildNodes();
		for (int i = 0; i < itemPropeties.getLength(); i++) {

			Node propNode = itemPropeties.item(i);
			String nodeName = propNode.getNodeName();
			String nodeValue = XMLHelper.getNodeValue(propNode);
			if (nodeValue == null) {
				// Absent values become empty strings, so text columns store "" rather than null,
				// and the geo parts below count as missing.
				nodeValue = "";
			}

			if (ANCHOR_PROPERTY_SCANTIME.equals(nodeName)) {
				if (!nodeValue.endsWith("T")) {
					// A zone suffix is added unless the value already ends in 'T'; the parsed
					// milliseconds plus timeDiff become the stored scan time.
					nodeValue += " GMT";
				}
				initialValues.put(KEY_TIME, Long.toString(mDateFormatter.parseDateString(nodeValue) + timeDiff));
			} else if (ANCHOR_PROPERTY_TIMESTAMP.equals(nodeName)) {
				try {
					timeStamp = Long.parseLong(nodeValue);
				} catch (Exception e) {}
			} else if (ANCHOR_PROPERTY_TITLE.equals(nodeName)) {
				initialValues.put(KEY_TITLE, nodeValue);
			} else if (ANCHOR_PROPERTY_IMAGE_URL.equals(nodeName)) {
				initialValues.put(KEY_ITEM_IMAGEURL, nodeValue);
			} else if (ANCHOR_PROPERTY_CODEVALUE.equals(nodeName)) {
				initialValues.put(KEY_CODE_VALUE, nodeValue);
			} else if (ANCHOR_PROPERTY_BTYPE.equals(nodeName)) {
				initialValues.put(KEY_CODE_BTYPE, nodeValue);
			} else if (ANCHOR_PROPERTY_CODETYPE.equals(nodeName)) {
				initialValues.put(KEY_CODE_TYPE, nodeValue);
			} else if (ANCHOR_PROPERTY_PLATFORM.equals(nodeName)) {
				initialValues.put(KEY_PLATFORM, nodeValue);
			} else if (ANCHOR_PROPERTY_COUNTRY.equals(nodeName)) {
				initialValues.put(KEY_CODE_COUNTRY, nodeValue);
			} else if (ANCHOR_PROPERTY_GEOCITY.equals(nodeName)) {
				geoCity = nodeValue;
			} else if (ANCHOR_PROPERTY_GEOSTATE.equals(nodeName)) {
				geoState = nodeValue;
			} else if (ANCHOR_PROPERTY_GEOCOUNTRY.equals(nodeName)) {
				geoCountry = nodeValue;
			}
		}
		
		// location is built as "city, state - country"
		if (geoState.length() > 0) {
			if (geoCity.length() > 0)
				geoCity += ", ";
			geoCity += geoState;
		}
		if (geoCountry.length() > 0) {
			if (geoCity.length() > 0)
				geoCity += " - ";
			geoCity += geoCountry;
		}
		initialValues.put(KEY_LOCATION, (geoCity.length() == 0) ? null : geoCity );

		SQLiteDatabase db = getDB();
		String table = getCurrentTable();
		// Insert it into the database.
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.insert((SQLiteDatabase) db, table, null, initialValues);
		} else {
			db.insert(table, null, initialValues);
		}
		// Returns the feed's own timestamp value, not the inserted row id; the insert result is
		// discarded.
		return timeStamp;
	}

	public long updateLivefeedRecords(InputStream feedInputStream, boolean clearDB) {
		long returnTimeStamp = -1;
		if (feedInputStream != null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// keep external entities out of the parsed feed where the parser allows it
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(feedInputStream);

				// make sure the feed does not end with status failure
				NodeList serverStatusNodes = dom.getElementsByTagName(ANCHOR_STATUS);
				// Only the first status element is checked, and a statuscode other than "200"
				// returns -1 before the table is touched; a feed without a status element is
				// accepted.
				if (serverStatusNodes.getLength() > 0) {
					Node statusNode = serverStatusNodes.item(0);
					NodeList statusList = statusNode.getChildNodes();
					for (int i = 0; i < statusList.getLength(); i++) {
						Node node = statusList.item(i);
						if (ANCHOR_STATUS_CODE.equals(node.getNodeName())) {
							if (!STATUS_CODE_SUCCESS.equals(XMLHelper.getNodeValue(node))) {
								return returnTimeStamp;
							}
						}
					}
				}

				NodeList feedListNode = dom.getElementsByTagName(ANCHOR_FEED_LIST);
				if (feedListNode.getLength() > 0) {
					// Child nodes can include text nodes between elements, so this count may
					// exceed the number of feed elements.
					NodeList feedProperties = feedListNode.item(0).getChildNodes();
					int feedItemsCount = feedProperties.getLength();

					if (feedItemsCount > 0) {
						// clear the existing items from the DB before
						// adding the new ones
						// on first node (first node is newest)
						int millisPerNode = 500 / feedItemsCount;
						int timeDiff = 500; // earlier nodes get a larger offset so they sort as newer
						for (int i = 0; i < feedItemsCount; i++) {
							Node feedItemNode = feedProperties.item(i);
							if (ANCHOR_FEED_ITEM.equals(feedItemNode.getNodeName())) {
								// The erase runs at most once, and only when a feed element is
								// actually present, so a list without feed elements leaves the
								// stored rows alone; passing true skips it entirely.
								if (!clearDB) {
									eraseAllRecords();
									clearDB = true;
								}
								// Only feed elements use up an offset, so skipped children do not
								// leave gaps in the stored times.
								timeDiff -= millisPerNode;
								long tmpTimeStamp = insertLiveFeedRecordFormItemNode(feedItemNode, timeDiff);
								// Keeps the first non-negative timestamp; items that return -1 do
								// not block later ones from setting it.
								if (returnTimeStamp < 0) {
									returnTimeStamp = tmpTimeStamp;
								}
							}
						}
						// Runs after all inserts so the newest rows from this feed count toward
						// the limit.
						removeOldRecords(LiveFeedDBManager.MAX_RECORDS);
					} else {
						LOGGER.warn("Got 0 items for Live Feed update");
					}
				}
			} catch (Exception e) {
				// Rows inserted before the failure stay in the table, and a timestamp already
				// collected is still returned.
				LOGGER.error("error updating live feed data", e);
			} finally {
				if (feedInputStream != null) {
					try {
						// The stream is closed on every path once it was non-null, including the
						// early status return.
						feedInputStream.close();
					} catch (Exception e2) {
						// Unused
					}
				}
			}
		}
		return returnTimeStamp;
	}
}
