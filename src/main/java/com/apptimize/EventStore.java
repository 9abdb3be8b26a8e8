/*
 * Wraps one SQLite database file opened at schema version 1. A one-row state table holds a single
 * saved value, read and written by id 1. Each EventTransaction handed out works on the writable
 * database for event rows. The object serves as both the app component and its own data store.
 */
package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The SQLite store behind a ComponentHolder: the stored events, and one saved state value.
public class EventStore extends SQLiteOpenHelper implements AppComponent, DataStore {

    public EventStore(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the state table is made here; the events table is created by each EventTransaction.
        db.execSQL("CREATE TABLE IF NOT EXISTS state (id INTEGER PRIMARY KEY, value TEXT)");
    }

    /**
     * Left empty; the helper is always opened at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String read() {
        // Only row id 1 is ever used, and null comes back before anything has been written; the
        // cursor is closed in finally even if reading fails.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM state WHERE id = ?", new String[]{"1"});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void write(String value) {
        // INSERT OR REPLACE on the fixed primary key keeps at most one row, so each write
        // overwrites the previous value.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO state (id, value) VALUES (?, ?)", new Object[]{1, value});
    }

    @Override
    public DataStore getDataStore() {
        return this;
    }

    @Override
    public EventReporter getEventReporter() {
        // Each call begins a new transaction on the writable database, which stays open until that
        // transaction's close().
        return new EventTransaction(getWritableDatabase());
    }

    // Opens the database, creating it on first use.
    @Override
    public void start() {
        getWritableDatabase();
    }
}
