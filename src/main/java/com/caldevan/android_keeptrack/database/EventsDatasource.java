/*
 * Stores app events in the events table and tracks upload state in sent_status, where 0 means
 * unsent and 1 sent. create inserts with the default 0, getCursorForUnsent feeds both
 * findAllUnsent and getUnsentEventsCount, and markAsSent sets a batch to 1 by id. Other readers
 * page by id above a given start or select one day's events, with time stored as epoch
 * milliseconds.
 */
package com.caldevan.android_keeptrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.caldevan.android_keeptrack.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EventsDatasource {
    private static final String TAG = EventsDatasource.class.getName();
    SQLiteDatabase database = DatabaseWrapper.getDatabase();
    public static final String[] allColumns = {DatabaseHelper.COLUMN_EVENT_ID, DatabaseHelper.COLUMN_EVENT_TIME,
            DatabaseHelper.COLUMN_EVENT_TYPE, DatabaseHelper.COLUMN_EVENT_STATUS, DatabaseHelper.COLUMN_EVENT_DESCRIPTION,
            DatabaseHelper.COLUMN_EVENT_SENT_STATUS};

    public Event create(Event item) {
        ContentValues values = new ContentValues();
        // time must be non-null; sent_status is left out so new events start as unsent from the
        // column default.
        values.put(DatabaseHelper.COLUMN_EVENT_TIME, item.time.getTime());
        values.put(DatabaseHelper.COLUMN_EVENT_TYPE, item.type);
        values.put(DatabaseHelper.COLUMN_EVENT_STATUS, item.status);
        values.put(DatabaseHelper.COLUMN_EVENT_DESCRIPTION, item.description);
        // insert returns the new rowid, which is the id column here, or -1 if the row was not
        // written.
        item.id = database.insert(DatabaseHelper.TABLE_EVENTS, null,
                values);
        return item;
    }

    public void markAsSent(ArrayList<Event> events) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Event event : events) {
            ids.add(event.id);
        }
        // An empty list runs no statement; otherwise ids 3, 7 and 9 give "... WHERE id IN
        // (3,7,9);".
        if (ids.size() > 0) {
            database.execSQL("UPDATE " + DatabaseHelper.TABLE_EVENTS + " SET "
                    + DatabaseHelper.COLUMN_EVENT_SENT_STATUS + " = 1"
                    + " WHERE " + DatabaseHelper.COLUMN_EVENT_ID + " IN ("
                    +  Joiner.on(",").join(ids) + ");");
        }
    }

    /**
     * The caller must close the returned cursor; no order is requested.
     */
    public Cursor getCursorForUnsent() {
        return database.query(DatabaseHelper.TABLE_EVENTS,
                allColumns, DatabaseHelper.COLUMN_EVENT_SENT_STATUS + " = 0",
                null, null, null,  null);
    }

    public ArrayList<Event> findAllUnsent() {
        Cursor cursor = getCursorForUnsent();
        ArrayList<Event> events = new ArrayList<Event>();
        while (cursor.moveToNext()) {
            Event event = new Event(cursor);
            events.add(event);
        }
        cursor.close();
        return events;
    }

    public int getUnsentEventsCount() {
        Cursor cursor = getCursorForUnsent();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public ArrayList<Event> findAllByDate(Date date, int maxHour) {
        ArrayList<Event> items = new ArrayList<Event>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The window runs from midnight to maxHour:59:59.999 of the same day in the default time
        // zone; a date at 14:30 with maxHour 18 covers 00:00:00.000 to 18:59:59.999, both ends
        // inclusive under BETWEEN, and rows come back newest first.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long lower = calendar.getTime().getTime();
        calendar.set(Calendar.HOUR_OF_DAY, maxHour);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long upper = calendar.getTime().getTime();

        Cursor cursor = database.query(DatabaseHelper.TABLE_EVENTS, allColumns,
                DatabaseHelper.COLUMN_EVENT_TIME + " BETWEEN ? AND ?", new String[]{String.valueOf(lower), String.valueOf(upper)}, null, null, DatabaseHelper.COLUMN_EVENT_TIME + " DESC", null);

        while (cursor.moveToNext()) {
            Event item = new Event(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Latest by time among events marked sent, or null if none is.
     */
    public Event findLatestSentEvent() {
        Cursor cursor = database.query(DatabaseHelper.TABLE_EVENTS,
                allColumns, DatabaseHelper.COLUMN_EVENT_SENT_STATUS + " = 1", null, null, null, DatabaseHelper.COLUMN_EVENT_TIME + " DESC", "1");
        Event event = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            event = new Event(cursor);
        }
        cursor.close();
        return event;
    }

    public ArrayList<Event> findAll(Long startId, Integer limit) {
        // A null startId becomes "0" and a null limit drops the LIMIT clause; rows come back in
        // ascending id, so the last item's id is the next startId.
        Cursor cursor = database.query(DatabaseHelper.TABLE_EVENTS,
                allColumns, DatabaseHelper.COLUMN_EVENT_ID + " > ?", new String[]{startId != null ? String.valueOf(startId) : "0"}, null, null, DatabaseHelper.COLUMN_EVENT_ID + " ASC", limit != null ? String.valueOf(limit) : null);
        ArrayList<Event> items = new ArrayList<Event>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Event item = new Event(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Counts events with id above lastSentId; null counts from 0.
     */
    public int getCount(Long lastSentId) {

        Cursor cursor = database.query(DatabaseHelper.TABLE_EVENTS,
                allColumns, DatabaseHelper.COLUMN_EVENT_ID + " > ?", new String[]{lastSentId != null ? String.valueOf(lastSentId) : "0"}, null, null, null, null);
        // Counted from the size of a full-row cursor over the same id filter as findAll.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
