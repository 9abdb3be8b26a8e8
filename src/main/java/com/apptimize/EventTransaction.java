/*
 * Stores events as JSON text rows in an events table, all inside one database transaction begun in
 * the constructor. Callers record, load, count and delete rows, then call commit() to mark success
 * and close() to end the transaction. If close() runs without commit(), every change made in the
 * session is rolled back.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session on the SQLite event store: begins a transaction, which commit() marks successful and close() ends.
 */
class EventTransaction implements EventReporter {
    static final String TAG = EventTransaction.class.getSimpleName();

    private final SQLiteDatabase db;

    EventTransaction(SQLiteDatabase db) {
        this.db = db;
        // Created before the transaction starts, so every session can count on the table existing.
        db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        // Stays open on this database until close() calls endTransaction.
        db.beginTransaction();
    }

    private void insert(JSONObject json) {
        db.execSQL("INSERT INTO events (json) VALUES (?)", new Object[]{json.toString()});
    }

    @Override
    public void recordEvent(String eventName, String metaData) {
        try {
            // If building the JSON fails, the error is logged and only this event is dropped.
            insert(new JSONObject().put("", eventName).put("", metaData));
        } catch (JSONException e) {
            Logger3.error(TAG, eventName, e);
        }
    }

    @Override
    public void recordError(String error) {
        try {
            insert(new JSONObject().put("", error));
        } catch (JSONException e) {
            Logger3.error(TAG, error, e);
        }
    }

    @Override
    public void addEvents(List<EventRecord> records) {
        // A record that fails to serialize is logged and skipped, and the remaining records are
        // still inserted.
        for (EventRecord record : records) {
            try {
                insert(record.toJson());
            } catch (JSONException e) {
                Logger3.error(TAG, TAG, e);
            }
        }
    }

    // Deletes one stored row for each uploaded event.
    @Override
    public void deleteEvents(List<JSONObject> events) {
        for (JSONObject json : events) {
            // Rows are matched by their exact JSON text, and MIN(id) removes only the oldest
            // match. For example, two identical rows and one list entry leave one row.
            db.execSQL("DELETE FROM events WHERE id = (SELECT MIN(id) FROM events WHERE json = ?)", new Object[]{json.toString()});
        }
    }

    @Override
    public List<JSONObject> loadEvents() {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Rows come back in insertion order by id. Rows that cannot be parsed are logged and
        // skipped, so the list can be shorter than countEvents().
        Cursor cursor = db.rawQuery("SELECT json FROM events ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger3.error(TAG, TAG, e);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    @Override
    public int countEvents() {
        // Counts every row, including any that loadEvents would skip.
        return (int) DatabaseUtils.queryNumEntries(db, "events");
    }

    @Override
    public void commit() {
        // Only marks the transaction successful; the commit itself happens when close() ends it.
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
