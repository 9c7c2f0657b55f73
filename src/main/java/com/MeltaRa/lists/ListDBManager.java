package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves as a manager for a generic database tables
 * 
 * This class provides an interface with underlying database solutions
 */
public abstract class ListDBManager {
	private static Logger LOGGER = LoggerFactory.getLogger(ListDBManager.class);
	/**
	 * Tables attributes
	 */
	protected static final String KEY_ID = "_id";
	protected static final String KEY_TITLE = "line1_text";
	protected static final String KEY_TIME = "scan_time";
	protected static final String KEY_ITEM_IMAGEURL = "img_url";
	protected static final String COLUMN_TYPE_TEXT = "TEXT";
	protected static final String COLUMN_TYPE_INTEGER = "INTEGER";

	/**
	 * Database information
	 */
	protected static final String DATABASE_NAME = "MeltaRa_scan_db";
	private static final int DATABASE_VERSION = 1;

	private ContextWrapper mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Vector<String> mColumnNames;
	private Vector<String> mColumnTypes;
	private int mColumnCount = 0;
	private String mCurrentTable;
	private Thread mDBOpenThread;
	private Thread mDBCloseThread;
	private OnDBFailureListener mListener;

	public interface OnDBFailureListener {
		public void onDBFailure();
	}

	/**
	 * Default constructor
	 * 
	 * @param ctx
	 *            The context for the database.
	 */
	protected ListDBManager(ContextWrapper ctx) {
		mContext = ctx;
		mColumnNames = new Vector<String>();
		mColumnTypes = new Vector<String>();
		// Counts the four fixed columns that createTable always writes: _id, line1_text, scan_time
		// and img_url. Each setTableColumn call adds one more.
		mColumnCount = 4;
	}

	protected String getCurrentTable() {
		return mCurrentTable;
	}

	protected SQLiteDatabase getDB() {
		return mDb;
	}

	protected ContextWrapper getContext() {
		return mContext;
	}

	protected int getColumnCount() {
		return mColumnCount;
	}

	/**
	 * Call this before open(); createTable builds new tables from this list. Columns are appended
	 * in call order.
	 */
	protected void setTableColumn(String columnName, String columnType) {
		mColumnNames.add(columnName);
		mColumnTypes.add(columnType);
		mColumnCount++;
	}

	/**
	 * Opens the database on a background thread and selects the given table.
	 */
	public void open(String currentTable) {
		open(currentTable, null);
	}

	/**
	 * While an earlier open thread is still running, this call does nothing, so its table and
	 * listener are ignored. A null table throws at once.
	 */
	public synchronized void open(String currentTable, OnDBFailureListener listener) {
		if (currentTable == null)
			throw new NullPointerException();

		if (mDBOpenThread == null || mDBOpenThread.getState() == Thread.State.TERMINATED) {
			LOGGER.debug("Start Opening Database");
			final boolean tableChanged = !currentTable.equals(mCurrentTable);
			mCurrentTable = currentTable;
			mListener = listener;
			mDBOpenThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LOGGER.debug("DB open thread start");
						// The helper is kept across close(). Only mDb being null starts a fresh
						// open; table selection also runs when the table changes.
						if (mDbHelper == null)
							mDbHelper = new DatabaseHelper(mContext);
						if (mDb == null) {
							mDb = mDbHelper.getWritableDatabase();
							setCurrentTable(mCurrentTable);
						} else if (tableChanged) {
							setCurrentTable(mCurrentTable);
						}
					} catch (SQLiteException ex) {
						LOGGER.error("SQLite exception trying to open the db", ex);

						// Clearing both lets the next open() retry from scratch. The listener runs
						// on the background thread.
						mDbHelper = null;
						mDb = null;
						if (mListener != null)
							mListener.onDBFailure();
					}
				}
			});
			// Waiting for a pending close keeps it from nulling mDb after this open has set it.
			waitDBclose();
			mDBOpenThread.start();
		}
	}

	/**
	 * Set the current scan table, creating it if it cannot be queried
	 * 
	 * @param currentTable
	 */
	private void setCurrentTable(String currentTable) {
		// Any exception in the try, including one from onSetCurrentTable, leads to createTable.
		// That call only succeeds when the table is missing.
		if (mDb != null) {
			Cursor c = null;
			try {
				if (mDb instanceof SQLiteDatabase) {
					c = SQLiteInstrumentation.query((SQLiteDatabase) mDb, currentTable, null, null, null, null, null,
							KEY_TIME + " DESC");
				} else {
					c = mDb.query(currentTable, null, null, null, null, null, KEY_TIME + " DESC");
				}

				// Older tables without img_url get it added as a TEXT column.
				if (c.getColumnIndex(KEY_ITEM_IMAGEURL) < 0)
					addColumn2Table(currentTable, KEY_ITEM_IMAGEURL);

				onSetCurrentTable(currentTable, c);
			} catch (Exception ex) {
				createTable(currentTable);
			} finally {
				if (c != null)
					c.close();
			}
			mCurrentTable = currentTable;
		}
	}

	/**
	 * Runs on the open thread. The cursor is closed as soon as this returns, so implementations
	 * must not keep it.
	 */
	public abstract void onSetCurrentTable(String currentTable, Cursor cursor);

	private void createTable(String currentTable) {
		if (mDb != null) {
			// Names are joined into the SQL directly and must be valid identifiers. With one extra
			// column the result is "CREATE TABLE t (_id INTEGER PRIMARY KEY
			// AUTOINCREMENT,line1_text TEXT,scan_time INTEGER,img_url TEXT,code_value TEXT);".
			String queureStr = "CREATE TABLE " + currentTable + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ KEY_TITLE + " " + COLUMN_TYPE_TEXT + "," + KEY_TIME + " " + COLUMN_TYPE_INTEGER + ","
					+ KEY_ITEM_IMAGEURL + " " + COLUMN_TYPE_TEXT;

			int columnCount = mColumnNames.size();
			for (int i = 0; i < columnCount; i++) {
				queureStr += "," + mColumnNames.elementAt(i) + " " + mColumnTypes.elementAt(i);
			}
			queureStr += ");";

			// create new table
			if (mDb instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL((SQLiteDatabase) mDb, queureStr);
			} else {
				mDb.execSQL(queureStr);
			}
		}
	}

	/**
	 * Added columns are always TEXT, whatever type the caller has in mind.
	 */
	protected void addColumn2Table(String currentTable, String newColumnName) {
		if (mDb != null) {
			String queureStr = "ALTER TABLE " + currentTable + " ADD " + newColumnName + " " + COLUMN_TYPE_TEXT + ";";

			// add the new column
			if (mDb instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL((SQLiteDatabase) mDb, queureStr);
			} else {
				mDb.execSQL(queureStr);
			}
		}
	}

	/**
	 * Helper class for opening the Scans DB
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// onCreate and onUpgrade do nothing because tables are created on demand by
			// setCurrentTable.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Unused
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Unused
		}
	}

	private void waitDBopen() {
		if (mDBOpenThread != null) {
			LOGGER.debug("Wait DB open");
			try {
				mDBOpenThread.join();
			} catch (InterruptedException e) {
				// An interrupted wait counts as a failed open, so assertDBOpen reports false.
				mDb = null;
			}
			mDBOpenThread = null;
		}
	}

	private void waitDBclose() {
		if (mDBCloseThread != null) {
			LOGGER.debug("Wait DB close");
			try {
				mDBCloseThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDBCloseThread = null;
		}
	}

	/**
	 * Closes the database.
	 */
	public synchronized void close() {
		// Waiting for a pending open means the close cannot run before the open thread assigns
		// mDb. The wait happens on the caller's thread while holding the lock.
		if (mDBCloseThread == null || mDBCloseThread.getState() == Thread.State.TERMINATED) {
			LOGGER.debug("Start Closing Database");
			mDBCloseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LOGGER.debug("DB close thread start");
					if (mDbHelper != null)
						mDbHelper.close();
					// The helper object is kept, so a later open reuses it.
					mDb = null;
					LOGGER.debug("DB closed");
				}
			});
			waitDBopen();
			mDBCloseThread.start();
		}
	}

	/**
	 * Waits for pending open and close operations to finish.
	 * 
	 * @return TRUE if DB is opened it can be queried
	 */
	public boolean assertDBOpen() {
		// Close is awaited before open, so the result reflects the most recently requested state.
		waitDBclose();
		waitDBopen();
		return mDb != null;
	}

	/**
	 * Delete record by id
	 * 
	 * @param rowId
	 *            record to delete
	 * @return true if deleted, false to failure
	 */
	public boolean deleteRecord(long rowId) {
		if (assertDBOpen()) {
			if (mDb instanceof SQLiteDatabase) {
				return SQLiteInstrumentation.delete((SQLiteDatabase) mDb, mCurrentTable, KEY_ID + "=" + rowId, null) > 0;
			} else {
				return mDb.delete(mCurrentTable, KEY_ID + "=" + rowId, null) > 0;
			}
		}
		return false;
	}

	/**
	 * Delete records by time
	 * 
	 * @param scanTime
	 *            records scanned before this time are deleted
	 * @return true if deleted, false to failure
	 */
	public boolean deteteRecordsBefore(long scanTime) {
		if (assertDBOpen()) {
			if (mDb instanceof SQLiteDatabase) {
				// The comparison is strict, so records whose scan_time equals scanTime are kept.
				return SQLiteInstrumentation.delete((SQLiteDatabase) mDb, mCurrentTable, KEY_TIME + "<" + scanTime, null) > 0;
			} else {
				return mDb.delete(mCurrentTable, KEY_TIME + "<" + scanTime, null) > 0;
			}
		}
		return false;
	}

	/**
	 * Update record scan time to the current time
	 * 
	 * @param rowId
	 *            record to update
	 * @return true if updated, false to failure
	 */
	public boolean updateRecordTime(long rowId) {
		if (assertDBOpen()) {
			ContentValues args = new ContentValues();
			// The value is stored as a string of epoch milliseconds. The INTEGER column type
			// converts it to a number.
			args.put(KEY_TIME, Long.toString(System.currentTimeMillis()));
			if (mDb instanceof SQLiteDatabase) {
				return SQLiteInstrumentation.update((SQLiteDatabase) mDb, mCurrentTable, args, KEY_ID + "=" + rowId, null) > 0;
			} else {
				return mDb.update(mCurrentTable, args, KEY_ID + "=" + rowId, null) > 0;
			}
		}
		return false;
	}

	/**
	 * Return a Cursor over all records by scan time
	 * 
	 * @return Cursor over all records
	 */
	public Cursor getAllRecordsSortByTime() {
		// Returns null when the database is not open or the query fails. The caller owns the
		// cursor and must close it.
		if (assertDBOpen()) {
			Cursor res = null;
			try {
				if (mDb instanceof SQLiteDatabase) {
					res = SQLiteInstrumentation.query((SQLiteDatabase) mDb, mCurrentTable, null, null, null, null, null, KEY_TIME
							+ " DESC");
				} else {
					res = mDb.query(mCurrentTable, null, null, null, null, null, KEY_TIME + " DESC");
				}
			} catch (Exception ex) {
				LOGGER.error("error trying to get records by sort time", ex);
			}
			return res;
		}
		return null;
	}

	/**
	 * Delete all records from this table
	 */
	public void eraseAllRecords() {
		if (assertDBOpen()) {
			// Dropping and recreating also rebuilds the table with the current column list.
			String queureStr = "DROP TABLE IF EXISTS " + mCurrentTable;
			if (mDb instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL((SQLiteDatabase) mDb, queureStr);
			} else {
				mDb.execSQL(queureStr);
			}
			createTable(mCurrentTable);
		}
	}

}
