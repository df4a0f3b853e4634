/*
 * Holds one recorded location fix, built either from a database cursor row or from live values. It
 * can be returned as a LatLng, as a Date or as a short text line. time holds epoch seconds as a
 * string.
 */
package com.caldevan.android_keeptrack;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class Position {
    private static final String TAG = Position.class.getName();
    public long id;
    public String time;
    public double lat, lng, speed;
    public boolean serverStatus;
    public String provider;
    public float precision;
    public boolean checked;

    public Position(Cursor cursor) {
        // Columns are read by name, so column order does not matter; "stopId" fills id and "lon"
        // fills lng. For server_status and checked only the value 1 means true.
        this.id = cursor.getLong(cursor.getColumnIndex("stopId"));
        this.time = cursor.getString(cursor.getColumnIndex("date"));
        this.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.lng = cursor.getDouble(cursor.getColumnIndex("lon"));
        this.speed = cursor.getDouble(cursor.getColumnIndex("speed"));
        this.serverStatus = cursor.getInt(cursor.getColumnIndex("server_status")) == 1;
        this.provider = cursor.getString(cursor.getColumnIndex("provider"));
        this.precision = cursor.getFloat(cursor.getColumnIndex("precision"));
        this.checked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
    }

    /**
     * id stays 0 and serverStatus stays false; a null lat, lng or speed throws
     * NullPointerException when it is unboxed.
     */
    public Position(String time, Double lat, Double lng, Double speed, String provider, float precision) {

        this.time = time;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.provider = provider;
        this.precision = precision;
        this.checked = false;
    }

    public Position(String time, Double lat, Double lng, Double speed, String provider, float precision, boolean checked) {

        this.time = time;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.provider = provider;
        this.precision = precision;
        this.checked = checked;
    }

    public LatLng getLocation() {
        return new LatLng(this.lat, this.lng);
    }

    /**
     * time must be decimal epoch seconds, for example "1500000000" → 1500000000000 ms; a
     * non-numeric string throws NumberFormatException.
     */
    public Date getTime() {
        // convert seconds to milliseconds
        return new Date(Long.parseLong(time) * 1000);
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma; lat 52.1234567 is shown as
     * "52.123457".
     */
    public String toString() {

        return time +"\n("+
                String.format("%.6f", lat) + ", " +
                String.format("%.6f", lng) + ", " +
                String.format("%.2f", speed)+")";

    }
}
