package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.language.XMLHelper;
import com.MeltaRa.product.Product;
import com.google.inject.Singleton;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Singleton
public class ScanListDBManager extends ListDBManager
{
    private static Logger LOGGER = LoggerFactory.getLogger(ScanListDBManager.class);

    //Scanhistorytable name
    public static final String SCAN_HISTORY_TABLE = "scan_history_db";
    public static final String TEST_TABLE = "test1_db";
    //column headers
    private static final String KEY_RECORD_TYPE = "record_type";
    private static final String KEY_ICON_RESID = "img_res_id";
    private static final String KEY_RESOLVER_URL = "resolver_url";
    private static final String KEY_SHARE_TEXT = "share_text";
    private static final String KEY_SHARE_LINKURL = "share_linkurl";
    private static final String KEY_SHARE_IMAGEURL = "share_imgurl";
    private static final String KEY_DELETE_URL = "deletehistory_linkurl";
    private static final String KEY_FAVORITE = "favorite";
    //anchor names
    private static final String ANCHOR_HISTORY = "history";
    private static final String ANCHOR_DELETE_HIST_ALL = "deletehistoryall";
    private static final String ANCHOR_HISTORY_ITEM = "historyitem";
    private static final String ANCHOR_PROPERTY = "property";
    //attributes
    private static final String ATTR_TEXT_LINE2 = "line2_text";
    private static final String ATTR_TARGET = "target";
    private static final String ATTR_NAME = "name";
    //types for history scans
    public static final int TYPE_HISTORY = 1;
    public static final int TYPE_PENDING = 2;
    public static final int TYPE_TEMPORARY = 3;
    //preferences
    private static final String PREFERENCE_DELETE_ALL_HISTORY_LINK = "delete_all_history_link";

    private SharedPreferences mPreferences;
    private SLDateFormat mDateFormatter;

    /**
     * A string literal is interned, so any code that synchronizes on "dblock" shares this monitor.
     * Java monitors are reentrant, so the nested locked calls made inside a locked method do not
     * deadlock.
     */
    public static final String Lock = "dblock";

    @Inject
    public ScanListDBManager(Context context){
        super(new ContextWrapper(context));
        // These columns are registered with the base manager, and getCursorRecord checks cursors
        // against its column count.
        setTableColumn(KEY_RECORD_TYPE, "INTEGER");
        setTableColumn(KEY_ICON_RESID, "TEXT");
        setTableColumn(KEY_RESOLVER_URL, "TEXT");
        setTableColumn(KEY_SHARE_TEXT, "TEXT");
        setTableColumn(KEY_SHARE_LINKURL, "TEXT");
        setTableColumn(KEY_SHARE_IMAGEURL, "TEXT");
        setTableColumn(KEY_DELETE_URL, "TEXT");
        setTableColumn(KEY_FAVORITE, "INTEGER");

        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores the delete-all link saved by updateHistoryRecords. It is empty until a document
        // has supplied one.
        ScanDBRecordItem.DELETE_ALL_HISTORY_LINK = mPreferences.getString(PREFERENCE_DELETE_ALL_HISTORY_LINK,"");

        mDateFormatter = new SLDateFormat();
    }

    /**
     * inserts a scan into the history table
     * @param recordType the type of the scan
     * @param barcode the scanned code
     */
    public void insertScanRecord(int recordType, String barcode) {
        insertScanRecord(recordType,barcode,"");
    }

    /**
     * inserts a scan into the history table
     * @param recordType the type of the scan
     * @param barcode the scanned code
     * @param resolverUrl the resolveruri
     */
    public void insertScanRecord(int recordType, String barcode, String resolverUrl) {
        // isOpen stays true when the db was already open on entry. Only a db this method opened
        // itself is closed in the finally block.
        synchronized (Lock) {
            boolean isOpen = true;

            try {
                if (!assertDBOpen()) {
                    open(SCAN_HISTORY_TABLE, new OnDBFailureListener() {
                        @Override
                        public void onDBFailure() {
                            LOGGER.error("tried to insert a history item exists could not open the history db!");
                        }
                    });

                    isOpen = false;

                    //wait until the db is open properly
                    try {
                        // The thread sleeps while holding Lock, so every other locked caller waits
                        // at least this long.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        //dont worry about it
                    }
                }

                //query to see if there's an existing scan with the same barcode and record type
                SQLiteDatabase db = getDB();
                String tableName = getCurrentTable();
                String[] retrieveColumns = {"_id"};
                // The barcode is bound as an argument, while recordType is an int and is
                // concatenated without quoting.
                String condition = "line1_text=? AND " +
                        KEY_RECORD_TYPE + "=" + recordType;
                String[] conditionArgs = {String.valueOf(barcode)};
                // getDB returns a SQLiteDatabase, so any non-null db takes the
                // SQLiteInstrumentation branch.
                Cursor c = (!(db instanceof SQLiteDatabase)) ? db.query(tableName, retrieveColumns,
                        condition, conditionArgs, null, null, "scan_time DESC") :
                        SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, retrieveColumns,
                                condition, conditionArgs, null, null, "scan_time DESC");

                // An existing row with the same barcode and type only gets a new time, so repeated
                // scans never add duplicate rows.
                if (c.moveToFirst()) {
                    //a pending item from within this history already exists, simply update its time.
                    updateRecordTime(c.getLong(c.getColumnIndex("_id")));
                } else {
                    //a pending item from within this history does not exist, we insert it

                    //get the content values
                    ContentValues values = new ContentValues();

                    values.put("line1_text", barcode);
                    values.put(KEY_RECORD_TYPE, recordType);
                    // New rows use empty strings instead of nulls, and start as not favorite.
                    values.put(KEY_ICON_RESID, "icon_pending");
                    values.put("img_url", "");
                    values.put(KEY_RESOLVER_URL, resolverUrl);
                    values.put(KEY_SHARE_TEXT, "");
                    values.put(KEY_SHARE_LINKURL, "");
                    values.put(KEY_SHARE_IMAGEURL, "");
                    values.put(KEY_DELETE_URL, "");
                    values.put(KEY_FAVORITE, 0);
                    // scan_time is stored as the decimal string of epoch milliseconds.
                    values.put("scan_time",Long.toString(System.currentTimeMillis()));

                    SQLiteDatabase db1 = getDB();
                    String tableName1 = getCurrentTable();
                    if (!(db1 instanceof SQLiteDatabase)) {
                        db1.insert(tableName1, null, values);
                    } else {
                        SQLiteInstrumentation.insert((SQLiteDatabase) db1, tableName1, null, values);
                    }
                }

                c.close();

            } catch (Exception ex) {
                LOGGER.error("exception trying to insert a scan item into history!", ex);
            } finally {
                if (!isOpen) {
                    close();
                }
            }
        }
    }

    /**
     * runs a raw query
     * @param selectStatment the select statement
     * @param where variable length array which replaces ? in the select statement
     * @return a cursor of the query result
     */
    public Cursor rawQuery(String selectStatment, String[] where) {
        // This method neither takes Lock nor checks that the db is open.
        SQLiteDatabase db = getDB();
        return (!(db instanceof SQLiteDatabase)) ? db.rawQuery(selectStatment, where) :
                SQLiteInstrumentation.rawQuery((SQLiteDatabase) db,selectStatment, where);
    }

    /**
     * deletes all records of a certain type
     * @param recordType the record type
     * @return whether or not there was a successful delete
     */
    public boolean deleteTypeRecords(int recordType) {
        synchronized (Lock) {
            boolean success = false;

            if (assertDBOpen()) {
                SQLiteDatabase db = getDB();
                String tableName = getCurrentTable();
                String where = KEY_RECORD_TYPE + "=" + Integer.toString(recordType);
                // Returns true only if at least one row was deleted. It also returns false when
                // the db is not open.
                success = ((!(db instanceof SQLiteDatabase)) ? db.delete(tableName, where, null) :
                        SQLiteInstrumentation.delete((SQLiteDatabase) db, tableName, where, null)) > 0;
            }

            return success;
        }
    }

    /**
     * gets a cursor of all the scan records sorted by type
     * @return a cursor to all the scan records sorted by type
     */
    public Cursor getAllRecordsSortByType() {
        Cursor cursor = null;

        synchronized (Lock) {
            if (assertDBOpen()) {
                try {
                    SQLiteDatabase db = getDB();
                    String tableName = getCurrentTable();
                    // Temporary rows come first, then pending, then history, each newest first.
                    // Returns null if the db is not open or the query throws.
                    cursor = (!(db instanceof SQLiteDatabase)) ? db.query(tableName, null, null, null,
                            null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC") :
                            SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, null, null, null,
                                    null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC");
                } catch (Exception ex) {
                    cursor = null;
                }
            }
        }

        return cursor;
    }

    /**
     * gets all the records that are history or pending
     * @return cursor with all the records that are history or pending
     */
    public Cursor getHistoryPendingRecords() {
        Cursor cursor = null;

        synchronized (Lock) {
            if (assertDBOpen()) {
                try {
                    SQLiteDatabase db = getDB();
                    String tableName = getCurrentTable();
                    // The range is inclusive and leaves out TYPE_TEMPORARY. With the type sorted
                    // DESC, pending rows come before history rows, newest first within each.
                    String where = KEY_RECORD_TYPE + " BETWEEN 1 AND 2";
                    cursor = (!(db instanceof SQLiteDatabase)) ? db.query(tableName, null, where, null,
                            null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC") :
                            SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, null, where, null,
                                    null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC");
                } catch (Exception ex) {
                    cursor = null;
                }
            }
        }

        return cursor;
    }

    /**
     * gets all the history records who have the favorite boolean set
     * @param isLookingForFavorites which truth value to query for
     * @return a cursor with all the favorite items
     */
    public Cursor getHistoryByFavoriteStatus(boolean isLookingForFavorites) {
        Cursor cursor = null;

        String where = KEY_RECORD_TYPE + " BETWEEN 1 AND 2 AND " +
                KEY_FAVORITE + " = " + (isLookingForFavorites ? 1 : 0);

        synchronized (Lock) {
            if (assertDBOpen()) {
                try {
                    SQLiteDatabase db = getDB();
                    String tableName = getCurrentTable();

                    cursor = (!(db instanceof SQLiteDatabase)) ? db.query(tableName, null, where, null,
                            null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC") :
                            SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, null, where, null,
                                    null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC");
                    return cursor;
                } catch (Exception ex) {
                    LOGGER.error("error getting scan history by favorite status!", ex);
                }
            }
        }

        // Returns null when the db is not open or the query fails, so callers must check before
        // use.
        return null;
    }

    /**
     * attempts to return a db record of a history item given a barcode
     * @param barcode the barcode to search for
     * @return the requested item, if it exists in the db. null if it doesn't.
     */
    public ScanDBRecordItem getHistoryByBarcode(String barcode) {
        ScanDBRecordItem historyItem = null;

        synchronized (Lock) {
            if (assertDBOpen()) {
                Cursor cursor = null;
                try {
                    cursor = getAllRecordsSortByTime();
                    cursor.moveToFirst();

                    String barcodeMatch = URLDecoder.decode(barcode, "UTF-8");

                    //loop through the cursor until we find the item or reach the end of db
                    while (!cursor.isAfterLast()) {
                        //get resolver url from each item
                        String resolverUrl = cursor.getString(cursor.getColumnIndex(KEY_RESOLVER_URL));
                        //parse out the barcode
                        String availBarcode = getBarcodeFromResolverUrl(resolverUrl);

                        //url decode both barcodes before comparing them
                        try {
                            // Both sides are decoded so that an encoded and a plain barcode
                            // compare equal. For example, "a%20b" matches "a b", and "+" also
                            // decodes to a space.
                            if (availBarcode != null) availBarcode = URLDecoder.decode(availBarcode, "UTF-8");
                        }
                        catch(UnsupportedEncodingException ex){
                            LOGGER.error("error url decoding while trying to parse a barcode from the resolver url!",ex);
                        }

                        // The first row in the cursor's order with a matching barcode wins. Any
                        // later duplicates are ignored.
                        if (availBarcode != null && availBarcode.equals(barcodeMatch)) {
                            //the barcodes match, we've got the history item!
                            historyItem = getCursorRecord(cursor);
                            break;
                        }
                        else {
                            //it doesnt match, on to the next
                            cursor.moveToNext();
                        }
                    }

                } catch (Exception ex){
                    LOGGER.error("error trying to get a history item from the sqlite db",ex);
                } finally {
                    if (cursor != null) cursor.close();
                }

            }
        }

        return historyItem;
    }

    /**
     * parses the barcode from a given uri string
     * @param uri the uri to parse
     * @return the uri's parsed barcode
     */
    public String getBarcodeFromResolverUrl(String uri) {
        // Returns the first "barcode" query parameter, already decoded. For example,
        // "?x=1&barcode=123" gives "123". Returns null if the URI does not parse or has no such
        // parameter.
        try {
            //resolver uri
            URI url = new URI(uri);

            //grab all the parameters
            List<NameValuePair> params = URLEncodedUtils.parse(url, "UTF-8");
            Iterator paramsI = params.iterator();
            while (paramsI.hasNext()) {
                NameValuePair p = (NameValuePair) paramsI.next();

                if (p.getName().equals("barcode"))
                    return p.getValue();
            }
        } catch (URISyntaxException ex) {
            LOGGER.error("error parsing resolver url",ex);
        }

        return null;
    }

    /**
     * checks if the history item exists in the local sqlite db
     * @param barcode the barcode to check
     * @return did the item exist in the sqlite db
     */
    public boolean historyItemExistsInDb(final String barcode) {
        boolean exists = false;
        synchronized (Lock) {
        boolean isOpen = assertDBOpen();

        try {
            // The db is closed afterwards only when this method opened it.
            if (!isOpen) open(SCAN_HISTORY_TABLE, new OnDBFailureListener() {
                @Override
                public void onDBFailure() {
                    LOGGER.warn("tried to check if a history item exists could not open the history db!");
                }
            });

            // If the db failed to open, getHistoryByBarcode returns null, which is reported here
            // as false.
            exists = (getHistoryByBarcode(barcode) != null);
        }
        catch(Exception ex){
            LOGGER.error("tried checking if an item exists in history but ran into an error!", ex);
        }
        finally {
            if (!isOpen) close();
        }

        }
        return exists;
    }

    /**
     * updates a history item in the database
     * @param item the history db item to update
     */
    public void updateHistoryRecord(ScanDBRecordItem item) {
        synchronized (Lock) {
            if (assertDBOpen()) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("line1_text", item.title);
                    values.put(KEY_RECORD_TYPE, item.recordType);
                    values.put(KEY_ICON_RESID, item.icon_resid);
                    values.put("img_url", item.img_url);
                    values.put(KEY_RESOLVER_URL, item.resolver_url);
                    values.put(KEY_SHARE_TEXT, item.share_text);
                    values.put(KEY_SHARE_LINKURL, item.share_linkurl);
                    values.put(KEY_SHARE_IMAGEURL, item.share_imageurl);
                    values.put(KEY_DELETE_URL, item.delete_url);
                    values.put(KEY_FAVORITE, item.favorite);
                    values.put("scan_time", item.scan_time);

                    SQLiteDatabase db = getDB();
                    String tableName = getCurrentTable();
                    // The update is keyed only by the row id, so every column in values overwrites
                    // that row.
                    String where = "_id = " + item.id;

                    if (!(db instanceof SQLiteDatabase)) {
                        db.update(tableName, values, where, null);
                    } else {
                        SQLiteInstrumentation.update((SQLiteDatabase) db, tableName, values, where, null);
                    }
                } catch (Exception ex) {
                    LOGGER.error("failed to update a history record in the sqlite db",ex);
                }
            }
        }
    }

    /**
     * gets the favorite status of a given barcode
     * @param barcode the barcode to check
     * @return whether the barcode is favorite or not. Defaults to false if it cant query it.
     */
    public boolean isFavoriteSet(String barcode) {
        boolean isFavorite = false;
        synchronized (Lock) {
        boolean isOpen = assertDBOpen();

        try {
            if (!isOpen) open(SCAN_HISTORY_TABLE, new OnDBFailureListener() {
                @Override
                public void onDBFailure() {
                    LOGGER.warn("tried to update favorite status of a scan but could not open the history db!");
                }
            });

            ScanDBRecordItem scanItem = getHistoryByBarcode(barcode);

            // False is returned when the row is missing, when the db cannot be opened, or when an
            // exception occurs.
            if (scanItem != null)
                return scanItem.favorite;
            else
                LOGGER.warn("tried to fetch the favorite status of the product but could not retrieve it!");
        }
        catch(Exception ex){
            LOGGER.error("tried to update favorite status of a scan but something happened!",ex);
        }
        finally {
            if (!isOpen) close();
        }

        }
        return isFavorite;
    }

    /**
     * updates the favorite status on a history item
     * @param barcode the barcode to set the favorite boolean for
     * @param isFavorite the favorite boolean
     */
    public void setFavoriteStatusOnHistoryItem(String barcode, boolean isFavorite) {
        synchronized (Lock) {
        boolean isOpen = assertDBOpen();
        try {
            if (!isOpen) open(SCAN_HISTORY_TABLE, new OnDBFailureListener() {
                @Override
                public void onDBFailure() {
                    LOGGER.warn("tried to update favorite status of a scan but could not open the history db!");
                }
            });

            ScanDBRecordItem scanItem = getHistoryByBarcode(barcode);

            // Only the favorite flag changes; every other column is written back unchanged.
            if (scanItem != null) {
                scanItem.favorite = isFavorite;
                updateHistoryRecord(scanItem);
            }
            else {
                LOGGER.warn("tried to update favorite status of a scan but could not find it in the history db!");
            }
        }
        catch(Exception ex){
            LOGGER.error("tried to update favorite status of a scan but something happened!",ex);
        }
        finally {
            if (!isOpen) close();
        }
        }
    }

    /**
     * gets the number of records that are of a certain type
     * @param recordType the record type
     * @return the number of records that are of that record type
     */
    public int getTypeRecordCount(int recordType) {
        synchronized (Lock) {
            Cursor cursor;
            int count = 0;

            if (assertDBOpen()) {
                SQLiteDatabase db = getDB();
                String tableName = getCurrentTable();
                String[] columns = {"_id"};
                String where = KEY_RECORD_TYPE + "=" + Integer.toString(recordType);

                //returns a cursor of the records of that type
                cursor = (!(db instanceof SQLiteDatabase)) ? db.query(tableName, columns,
                        where, null, null, null, null) : SQLiteInstrumentation.query((SQLiteDatabase) db,
                        tableName, columns, where, null, null, null, null);

                // The count is 0 when the db is not open.
                count = cursor.getCount();
                cursor.close();
            }

            return count;
        }
    }

    /**
     * is passed a cursor, it parses through the values and returns a scan history item
     * @param cursor the cursor to parse through
     * @return the db item that was in the cursor
     */
    public ScanDBRecordItem getCursorRecord(Cursor cursor) {
        synchronized (Lock) {
            try {
                //first make sure our cursor is correct
                int colCount = cursor.getColumnCount();

                //make sure cursor matches the current table
                if (colCount == getColumnCount()) {
                    //create a new scan result object
                    ScanDBRecordItem item = new ScanDBRecordItem();

                    //loop through the cursor and fill up this new result
                    for (int i = 0; i < colCount; i++) {
                        String key = cursor.getColumnName(i);

                        if ("_id".equals(key)) {
                            item.id = cursor.getLong(i);
                        } else if (KEY_RECORD_TYPE.equals(key)) {
                            item.recordType = cursor.getInt(i);
                        } else if ("scan_time".equals(key)) {
                            item.scan_time = cursor.getLong(i);
                        } else if (KEY_FAVORITE.equals(key)) {
                            // The flag is true only when the stored integer is exactly 1.
                            item.favorite = "1".equals(Integer.toString(cursor.getInt(i)));
                        } else {
                            String value = cursor.getString(i);

                            // A NULL text column becomes an empty string, so the item's text
                            // fields are never null.
                            if (value == null)
                                value = "";

                            if (KEY_ICON_RESID.equals(key)) {
                                item.icon_resid = value;
                            } else if ("line1_text".equals(key)) {
                                item.title = value;
                            } else if ("img_url".equals(key)) {
                                item.img_url = value;
                            } else if (KEY_RESOLVER_URL.equals(key)) {
                                item.resolver_url = value;
                            } else if (KEY_SHARE_TEXT.equals(key)) {
                                item.share_text = value;
                            } else if (KEY_SHARE_LINKURL.equals(key)) {
                                item.share_linkurl = value;
                            } else if (KEY_SHARE_IMAGEURL.equals(key)) {
                                item.share_imageurl = value;
                            } else if (KEY_DELETE_URL.equals(key)) {
                                item.delete_url = value;
                            } else {
                                //cursor must have invalid columns
                                return null;
                            }
                        }
                    }

                    return item;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * inserts a historyitem into the db from a dom
     * @param item the historyitem node to insert
     * @param insertRowId the offset in milliseconds added to the scan time
     */
    private void insertHistoryRecordFormItemNode(Node item, int insertRowId) {
        synchronized (Lock) {
            if (assertDBOpen()) {
                ContentValues values = new ContentValues();

                //for item
                NodeList props = item.getChildNodes();
                // Child nodes include text nodes, and only property elements are read.
                int retLength = props.getLength();

                for (int i = 0; i < retLength; i++) {
                    Node child = props.item(i);

                    if (ANCHOR_PROPERTY.equals(child.getNodeName())) {
                        Node prop = props.item(i);

                        //grab the name of the property
                        Node propName = prop.getAttributes().getNamedItem(ATTR_NAME);
                        // Every property element must carry a name attribute. Otherwise this
                        // throws out of the method, and updateHistoryRecords ends the import in
                        // its catch with the rows inserted so far kept.
                        String propNodeName = propName.getNodeValue();

                        //get this nodes value
                        String nodeValue = XMLHelper.getNodeValue(prop);

                        if (KEY_ICON_RESID.equals(propNodeName)) {
                            values.put(KEY_ICON_RESID, nodeValue);
                        } else if ("line1_text".equals(propNodeName)) {
                            values.put("line1_text", nodeValue);
                        } else if ("img_url".equals(propNodeName)) {
                            values.put("img_url", nodeValue);
                        } else if (ATTR_TEXT_LINE2.equals(propNodeName)) {
                            //actually this is the time value
                            long tmp = mDateFormatter.parseDateString(nodeValue);
                            // The stored time is the parsed date plus the per-row offset. Two
                            // items that share a date still keep their document order, newest on
                            // top.
                            values.put("scan_time", Long.toString(tmp + insertRowId));
                        } else if (ATTR_TARGET.equals(propNodeName)) {
                            // The target is appended to the resolver base URL, which carries no
                            // parameters.
                            values.put(KEY_RESOLVER_URL, SDKManager.getInstance(getContext()).getSBResolverURLNoPara() + nodeValue);
                        } else if (KEY_SHARE_TEXT.equals(propNodeName)) {
                            values.put(KEY_SHARE_TEXT, nodeValue);
                        } else if (KEY_SHARE_IMAGEURL.equals(propNodeName)) {
                            values.put(KEY_SHARE_IMAGEURL, nodeValue);
                        } else if (KEY_SHARE_LINKURL.equals(propNodeName)) {
                            values.put(KEY_SHARE_LINKURL, nodeValue);
                        } else if (KEY_DELETE_URL.equals(propNodeName)) {
                            values.put(KEY_DELETE_URL, nodeValue);
                        } else if (KEY_FAVORITE.equals(propNodeName)) {
                            // Only "true", in any letter case, stores 1; every other value stores
                            // 0.
                            values.put(KEY_FAVORITE, Boolean.parseBoolean(nodeValue) ? 1 : 0);
                        }
                    }
                }

                // Imported rows are always history rows. Any property absent from the node leaves
                // its column unset in this insert.
                values.put(KEY_RECORD_TYPE, TYPE_HISTORY);

                //insert it into the db
                SQLiteDatabase db = getDB();
                String tableName = getCurrentTable();
                if (!(db instanceof SQLiteDatabase)) {
                    db.insert(tableName, null, values);
                } else {
                    SQLiteInstrumentation.insert((SQLiteDatabase) db, tableName, null, values);
                }
            }

        }

    }

    /**
     * takes an xml file and loads it into the local sqlite db
     * @param history a xml file of history to load into the db
     * @param useResolver true to clear the existing history records before loading
     */
    public void updateHistoryRecords(InputStream history, boolean useResolver) {
        synchronized (Lock) {
            if (history != null) {
                //boolean used for first entry, then we clear the table on any other entry
                boolean cleared = false;

                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // Rejects any document that contains a DOCTYPE declaration. If the parser
                        // lacks this feature, parsing goes on with its default settings.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ex) {
                        //parser does not support this feature
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(history);

                    // The delete-all link is held both in the static field and in preferences. The
                    // constructor can then restore it on the next start.
                    NodeList deleteAll = doc.getElementsByTagName(ANCHOR_DELETE_HIST_ALL);
                    if (deleteAll.getLength() > 0) {
                        ScanDBRecordItem.DELETE_ALL_HISTORY_LINK = XMLHelper.getNodeValue(deleteAll.item(0));
                        SharedPreferences.Editor editPrefs = mPreferences.edit();
                        editPrefs.putString(PREFERENCE_DELETE_ALL_HISTORY_LINK, ScanDBRecordItem.DELETE_ALL_HISTORY_LINK);
                        editPrefs.commit();
                    }

                    NodeList historyLists = doc.getElementsByTagName(ANCHOR_HISTORY);
                    if (historyLists.getLength() > 0) {
                        // Favorites are read before any delete, keyed by the barcode in their
                        // resolver URL. They are re-applied after the new rows are inserted, so a
                        // re-imported history keeps the user's favorite marks. This query covers
                        // both history and pending rows.
                        Cursor cursor = getHistoryByFavoriteStatus(true);
                        cursor.moveToFirst();

                        List<String> favList = new ArrayList<String>();

                        while (!cursor.isAfterLast()) {
                            //get the record
                            ScanDBRecordItem scanItem = getCursorRecord(cursor);
                            //grab the barcode from the url
                            String barcode = getBarcodeFromResolverUrl(scanItem.resolver_url);
                            favList.add(barcode);

                            cursor.moveToNext();
                        }
                        cursor.close();

                        //everything goes under first anchor
                        Node history_shortinfo = historyLists.item(0);
                        NodeList children = history_shortinfo.getChildNodes();
                        int length = children.getLength();

                        //how many milliseconds to insert the item at (makes it so newer items are on top)
                        int incrementInsert = (length > 0) ? 30000 / length : 0;
                        int rowIdTime = 30000;

                        // With useResolver the history rows are deleted even if the document
                        // carries no historyitem. Otherwise the existing history survives an empty
                        // list, and the delete waits for the first historyitem.
                        if (useResolver){
                            cleared = true;
                            deleteTypeRecords(ScanListDBManager.TYPE_HISTORY);
                        } else {
                            cleared = false;
                        }
                        // This compares only the first child node. If that node is whitespace
                        // text, this check does not match.
                        if (children.item(0).getNodeName().equals(ANCHOR_DELETE_HIST_ALL)) {
                            deleteTypeRecords(ScanListDBManager.TYPE_HISTORY);
                        }

                        for (int i = 0; i < length; i++) {
                            Node child = children.item(i);

                            if (ANCHOR_HISTORY_ITEM.equals(child.getNodeName())) {
                                if (!cleared) {
                                    //only delete the records if the ones we're importing are actually there
                                    deleteTypeRecords(ScanListDBManager.TYPE_HISTORY);
                                    cleared = true;
                                }

                                rowIdTime -= incrementInsert;
                                insertHistoryRecordFormItemNode(children.item(i), rowIdTime);
                            }
                        }

                        // A saved favorite whose barcode is not in the new history finds no row.
                        // Its update fails inside persistFavoriteStatusToNewHistory and is only
                        // logged, so that mark is dropped.
                        persistFavoriteStatusToNewHistory(favList);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("error updating history records", ex);
                } finally {
                    try {
                        // The stream is closed on every path, including a failed parse.
                        history.close();
                    } catch (Exception ex) {
                        //do nothing cause it should be closed
                    }
                }
            }
        }
    }

    /**
     * persists favorite status based on barcode onto the current history
     * @param favorites the list of favorite scans to read
     */
    private void persistFavoriteStatusToNewHistory(List<String> favorites) {
        for (String fav : favorites) {
            try {
                //get the scanhistoryitem
                ScanDBRecordItem scan = getHistoryByBarcode(fav);
                // getHistoryByBarcode returns null when nothing matches. The resulting exception
                // is caught per barcode, so one missing row does not stop the others.
                scan.favorite = true;
                //update it
                updateHistoryRecord(scan);
            }
            catch(Exception ex){
                LOGGER.error("error persist favorite status for history item with barcode: " + fav, ex);
            }
        }
    }

    @Override
    public void onSetCurrentTable(String tableName, Cursor cursor) {
        //add the favorite column to tables that don't have it yet
        if (cursor.getColumnIndex(KEY_FAVORITE) < 0) {
            // Older tables that lack the favorite column get it added when they become current.
            addColumn2Table(tableName, KEY_FAVORITE);
        }
    }

    public Product getSingleProduct() {
        synchronized (Lock) {
            // An empty table or any failure returns a Product with no barcode set.
            Product product = new Product();
            boolean isOpen = true;

            try {
                if (!assertDBOpen()) {
                    open(SCAN_HISTORY_TABLE, new OnDBFailureListener() {
                        @Override
                        public void onDBFailure() {
                            LOGGER.error("tried to insert a history item exists could not open the history db!");
                        }
                    });

                    isOpen = false;

                    //wait until the db is open properly
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        //dont worry about it
                    }
                }

                //get the most recent scan
                SQLiteDatabase db = getDB();
                // The most recent row by scan_time is read from the history table named here, not
                // from getCurrentTable.
                Cursor c = (!(db instanceof SQLiteDatabase)) ? db.rawQuery("SELECT * FROM scan_history_db ORDER BY scan_time DESC LIMIT 1", null) :
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) db, "SELECT * FROM scan_history_db ORDER BY scan_time DESC LIMIT 1", null);

                if (c.getCount() > 0) {
                    try {
                        //get the product
                        c.moveToFirst();

                        //make the barcode from the product
                        String tmp = c.getString(c.getColumnIndex("line1_text"));
                        product.setBarcode(tmp);
                    } catch (SQLiteException ex) {
                    } finally {
                        c.close();
                        if (!isOpen) db.close();
                    }
                } else {
                    c.close();
                }
            } catch (Exception ex) {
                LOGGER.error("exception trying to insert a scan item into history!", ex);
            } finally {
                if (!isOpen) {
                    close();
                }
            }

            return product;
        }
    }

}
