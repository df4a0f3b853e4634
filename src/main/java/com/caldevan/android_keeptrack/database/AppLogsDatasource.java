/*
 * Records which app package was seen at what time in the apps table and reads the rows back in id
 * order for paging and counting. Each instance takes the shared writable database from
 * DatabaseWrapper when it is built. Callers page with the last id they have handled: findAll
 * returns the next rows above it and getCount tells how many are left.
 */
package com.caldevan.android_keeptrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldevan.android_keeptrack.AppLogEntry;

import java.util.ArrayList;

public class AppLogsDatasource {
    private static final String TAG = AppLogsDatasource.class.getName();
    SQLiteDatabase database = DatabaseWrapper.getDatabase();
    public static final String[] allColumns = {DatabaseHelper.COLUMN_APPS_ID, DatabaseHelper.COLUMN_APPS_PACKAGE, DatabaseHelper.COLUMN_APPS_TIME};

    public AppLogEntry create(AppLogEntry item) {
        // insert returns the new rowid, or -1 if the row was not written, in which case the item
        // ends up with id -1.
        long id = database.insert(DatabaseHelper.TABLE_APPS, null, item.getContentValues());
        // id is not the rowid alias (NUMERIC PRIMARY KEY): write the row id into it
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_APPS_ID, id);
        database.update(DatabaseHelper.TABLE_APPS, values, "rowid = ?", new String[]{String.valueOf(id)});
        item.setId(id);
        return item;
    }


    public ArrayList<AppLogEntry> findAll(Long startId, Integer limit) {

        // A null startId becomes "0" and a null limit drops the LIMIT clause; startId 40 with
        // limit 10 gives the ten lowest ids above 40 in ascending order, so the last item's id is
        // the next startId.
        Cursor cursor = database.query(DatabaseHelper.TABLE_APPS,
                allColumns, DatabaseHelper.COLUMN_APPS_ID + " > ?", new String[]{startId != null ? String.valueOf(startId) : "0"}, null, null, DatabaseHelper.COLUMN_APPS_ID + " ASC", limit != null ? String.valueOf(limit) : null);
        ArrayList<AppLogEntry> items = new ArrayList<AppLogEntry>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AppLogEntry item = new AppLogEntry(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

    public int getCount(Long lastSentId) {

        Cursor cursor = database.query(DatabaseHelper.TABLE_APPS,
                allColumns, DatabaseHelper.COLUMN_APPS_ID + " > ?", new String[]{lastSentId != null ? String.valueOf(lastSentId) : "0"}, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
