/*
 * Gives one SQLite table its own database file, named after the table plus ".db", with schema
 * creation and upgrade left to subclasses. Failures in those steps are traced and rethrown as
 * SQLiteException. Callers first open the shared connection with openForWriting or openForReading,
 * then call insert, update, delete or query on the table, and end with closeConnection. The data
 * methods read the database field that the open calls set. With no open handle, or on any
 * exception, they trace and return -1 or null instead of throwing.
 */
package com.talvato.android.quinoa.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Storage logic to handle a database
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_EXT = ".db";
    private Tracer tracer;
    private String tableName;
    private SQLiteDatabase database;

    public AbstractDatabaseHelper(Context context, Tracer tracer, String table, int databaseVersion) {
        // The database file takes the table's name, so table "events" gives "events.db"; the null
        // argument selects the default cursor factory.
        super(context, table + DB_EXT, null, databaseVersion);
        this.tracer = tracer;
        this.tableName = table;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A failing subclass create is traced and rethrown. SQLiteOpenHelper then does not record
        // the version, so the create is retried on the next open.
        try {
            onCreateDatabase(sqLiteDatabase);
        } catch (Exception e) {
            tracer.traceError(e);
            throw new SQLiteException("Unable to create " + tableName, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        try {
            // Uses the same trace-and-rethrow wrapping as onCreate; i and i1 are passed on as the
            // old and new version.
            onUpgradeDatabase(sqLiteDatabase, i, i1);
        } catch (Exception e) {
            tracer.traceError(e);
            throw new SQLiteException("Unable to upgrade " + tableName, e);
        }
    }

    public abstract void onCreateDatabase(SQLiteDatabase sqLiteDatabase);

    public abstract void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

    public boolean openForWriting() {
        boolean isOpen = false;
        try {
            // This call can run onCreate or onUpgrade, and the SQLiteException they rethrow is
            // caught below, so a failed schema step makes this return false instead of crashing.
            // The result replaces any handle kept from an earlier open.
            database = getWritableDatabase();
            isOpen = database.isOpen();
        } catch (SQLiteException e) {
            tracer.traceError(e);
        }
        return isOpen;
    }

    public boolean openForReading() {
        boolean isOpen = false;
        try {
            // Sets the same field as openForWriting, so the handle from the most recent open call
            // is the one the data methods use.
            database = getReadableDatabase();
            isOpen = database.isOpen();
        } catch (SQLiteException e) {
            tracer.traceError(e);
        }
        return isOpen;
    }

    public long insert(ContentValues values) {
        long id = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to insert into " + tableName + " because db is closed");
            } else {
                // Returns the new row id. The caller gets -1 both when no handle is open and when
                // the insert throws, and cannot tell the two apart.
                id = SQLiteInstrumentation.insert(database, tableName, null, values);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
        return id;
    }

    public long update(ContentValues values, String selection, String[] selectionArgs) {
        long id = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to update " + tableName + " because db is closed");
            } else {
                // The value kept in id is the count of rows updated, not a row id; -1 means no
                // open handle or an error.
                id = SQLiteInstrumentation.update(database, tableName, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
        return id;
    }

    public int delete(String selection, String[] selectionArgs) {
        int rowsAffected = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to delete from " + tableName + " because db is closed");
            } else {
                rowsAffected = SQLiteInstrumentation.delete(database, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
        return rowsAffected;
    }

    public Cursor query(String selection, String[] selectionArgs, String groupBy, String orderBy,
                        String limit) {
        Cursor cursor = null;
        try {
            if (database == null) {
                tracer.trace("Unable to query " + tableName + " because db is closed");
            } else {
                // Null columns selects every column, and the null having clause adds no filter.
                // The caller owns the returned cursor and must close it; null means no handle or
                // an error.
                cursor = SQLiteInstrumentation.query(database, tableName, null, selection, selectionArgs,
                        groupBy, null, orderBy, limit);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
        return cursor;
    }

    public void closeConnection() {
        try {
            // Clearing the field only after close() succeeds sends later data calls to the
            // closed-handle branch until the next open.
            close();
            database = null;
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }
}
