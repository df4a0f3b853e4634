/*
 * Stores recorded positions in the stops table and reads them back for upload and display. Each
 * row gets an autoincrement stopId on insert and a date value for its time. Reads fall into two
 * groups: id-based ones (findAll, getCount, findLatestPositionBefore, getLast, getById) work from
 * a last handled id and an upper id bound, while date-based ones (getLatestStop, findAllByDate,
 * findLatestSentStop) order or filter by date. server_status 1 marks a row as sent for
 * findLatestSentStop.
 */
package com.caldevan.android_keeptrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.caldevan.android_keeptrack.Position;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class PositionsDatasource {
    private static final String TAG = PositionsDatasource.class.getName();
    SQLiteDatabase database = DatabaseWrapper.getDatabase();
    public static final String[] allColumns = {DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_TIME, DatabaseHelper.COLUMN_DATE,
            DatabaseHelper.COLUMN_LAT, DatabaseHelper.COLUMN_LON, DatabaseHelper.COLUMN_SPEED,
            DatabaseHelper.COLUMN_SERVER_STATUS, DatabaseHelper.COLUMN_PROVIDER, DatabaseHelper.COLUMN_PRECISION,
            DatabaseHelper.COLUMN_CHECKED};

    public Position create(Position stop) {
        ContentValues values = new ContentValues();
        // stop.time goes into the date column, the one the date-based readers use.
        values.put(DatabaseHelper.COLUMN_DATE, stop.time);
        values.put(DatabaseHelper.COLUMN_LAT, stop.lat);
        values.put(DatabaseHelper.COLUMN_LON, stop.lng);
        values.put(DatabaseHelper.COLUMN_SPEED, stop.speed);
        values.put(DatabaseHelper.COLUMN_PROVIDER, stop.provider);
        values.put(DatabaseHelper.COLUMN_PRECISION, stop.precision);
        values.put(DatabaseHelper.COLUMN_CHECKED, stop.checked);
        // server_status is left to its default 0, so a new row is not matched by
        // findLatestSentStop; id becomes the new rowid, or -1 if the row was not written.
        stop.id = database.insert(DatabaseHelper.TABLE_STOPS, null, values);
        return stop;
    }

    /**
     * Removes every listed position in one statement whose ids are joined into an IN list; an
     * empty list does nothing.
     */
    public void delete(ArrayList<Position> positions){
        if (positions.size() > 0) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Position pos : positions) {
                ids.add(String.valueOf(pos.id));
            }
            if (positions.size() > 0) {
                database.delete(DatabaseHelper.TABLE_STOPS, DatabaseHelper.COLUMN_ID + " IN (" + TextUtils.join(",", ids) + ")", null);
            }
        }
    }

    /**
     * Picks by date rather than by id, so it can differ from getLast when rows were not inserted
     * in time order.
     */
    public Position getLatestStop() {
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS, allColumns,
                null, null, null, null, DatabaseHelper.COLUMN_DATE + " DESC", "1");
        Position position = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            position = new Position(cursor);
        }
        cursor.close();
        return position;
    }

    /**
     * Counts ids in the half-open range (lastSentStopId, maxId], with a null lastSentStopId read
     * as 0; lastSentStopId 100 and maxId 150 counts the rows with ids 101 to 150.
     */
    public int getCount(Long lastSentStopId, Long maxId) {

        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, DatabaseHelper.COLUMN_ID + " > ? AND " + DatabaseHelper.COLUMN_ID + " <= ?", new String[]{lastSentStopId != null ? String.valueOf(lastSentStopId) : "0", String.valueOf(maxId)}, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Next page above startId in ascending id; a null startId means from 0 and a null limit means
     * no LIMIT.
     */
    public ArrayList<Position> findAll(Long startId, Integer limit){
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, DatabaseHelper.COLUMN_ID + " > ?", new String[]{startId != null ? String.valueOf(startId) : "0"}, null, null, DatabaseHelper.COLUMN_ID + " ASC", limit != null ? String.valueOf(limit) : null);
        ArrayList<Position> positions = new ArrayList<Position>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Position position = new Position(cursor);
                positions.add(position);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return positions;
    }

    public ArrayList<Position> findAll(Long startId, Long endId, Integer limit){
        // endId is required; the range matches getCount, so findAll(a, b, null) returns as many
        // rows as getCount(a, b) counts.
        Assert.assertNotNull(endId);
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, DatabaseHelper.COLUMN_ID + " > ? AND " + DatabaseHelper.COLUMN_ID + " <= ?", new String[]{startId != null ? String.valueOf(startId) : "0", String.valueOf(endId)}, null, null, DatabaseHelper.COLUMN_ID + " ASC", limit != null ? String.valueOf(limit) : null);
        ArrayList<Position> positions = new ArrayList<Position>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Position position = new Position(cursor);
                positions.add(position);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return positions;
    }
    /**
     * Row with the highest id not above the given id; a null id or no such row gives null.
     */
    public Position findLatestPositionBefore(Long id) {
        Position position = null;
        if (id != null) {

            Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                    allColumns, DatabaseHelper.COLUMN_ID + " <= ?", new String[]{String.valueOf(id)}, null, null,
                    DatabaseHelper.COLUMN_ID + " DESC", "1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                position = new Position(cursor);
            }
            cursor.close();
        }
        return position;
    }

    /**
     * Row with the highest stopId, or null on an empty table.
     */
    public Position getLast() {
        Position position = null;
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, null, null, null, null, DatabaseHelper.COLUMN_ID
                + " DESC", "1");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            position = new Position(cursor);
        }
        cursor.close();
        return position;
    }

    /**
     * The long id is written into the selection text directly rather than bound as an argument.
     */
    public Position getById(long id) {
        Position position = null;
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, DatabaseHelper.COLUMN_ID + " = " + id, null, null, null, null, "1");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            position = new Position(cursor);
        }
        cursor.close();
        return position;
    }

    /**
     * Positions from 00:00:00 of date's day up to maxHour:59:59 of the same day, in the device's
     * default time zone, newest first; the twin of EventsDatasource.findAllByDate, but the date
     * column holds unix seconds.
     */
    public ArrayList<Position> findAllByDate(Date date, int maxHour) {
        ArrayList<Position> positions = new ArrayList<Position>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Milliseconds from date are not cleared, but dividing by 1000 drops them, so lower is
        // exactly midnight in seconds.
        long lower = calendar.getTimeInMillis() / 1000;
        calendar.set(Calendar.HOUR_OF_DAY, maxHour);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        // The same truncation makes upper exactly maxHour:59:59 in seconds; BETWEEN includes both
        // ends.
        long upper = calendar.getTimeInMillis() / 1000;

        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS, allColumns,
                DatabaseHelper.COLUMN_DATE + " BETWEEN ? AND ?", new String[]{String.valueOf(lower), String.valueOf(upper)}, null, null, DatabaseHelper.COLUMN_DATE + " DESC", null);

        while (cursor.moveToNext()) {
            positions.add(new Position(cursor));
        }
        cursor.close();
        return positions;
    }

    /**
     * Latest by date among rows whose server_status is 1, or null when none is.
     */
    public Position findLatestSentStop() {
        Cursor cursor = database.query(DatabaseHelper.TABLE_STOPS,
                allColumns, DatabaseHelper.COLUMN_SERVER_STATUS + " = 1", null, null, null, DatabaseHelper.COLUMN_DATE + " DESC", "1");

        Position position = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            position = new Position(cursor);
        }
        cursor.close();
        return position;
    }
}
