/*
 * Models one logged app-usage record, a package name and a time, built either from a database row
 * or from a fresh event, and turned back into ContentValues for an insert.
 */
package com.caldevan.android_keeptrack;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class AppLogEntry {

    private long id;
    private String packageName;
    private Date time;

    public AppLogEntry (Cursor dbCursor) {
        id = dbCursor.getLong(dbCursor.getColumnIndex("id"));
        packageName = dbCursor.getString(dbCursor.getColumnIndex("package"));
        time = new Date(dbCursor.getLong(dbCursor.getColumnIndex("time")));
    }

    /**
     * The id stays 0 here until setId is called.
     */
    public AppLogEntry (String eventPackageName, Date eventTime) {
        packageName = eventPackageName;
        time = eventTime;
    }

    public void setId (long id) { this.id = id; }

    /**
     * Only package and time are put, the time as epoch milliseconds to match what the Cursor
     * constructor reads back; id is left out.
     */
    public ContentValues getContentValues () {
        final ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("time", time.getTime());
        return values;
    }

}
