/*
 * Holds one vehicle's identity, display names and last known position, filled either field by
 * field or from a database row whose columns match the names read in the Cursor constructor.
 */
package com.caldevan.android_keeptrack;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class Car {
    public Integer id; // vCarId in backend
    public String regName;
    public String userName;
    public Boolean removed;

    public Date lastPositionUpdate;
    public Date lastAnyDataUpdate;
    public LatLng lastLocation;

    public Car() {

    }

    public Car(Cursor dbCursor) {
        id = dbCursor.getInt(dbCursor.getColumnIndex("id"));
        regName = dbCursor.getString(dbCursor.getColumnIndex("reg_name"));
        userName = dbCursor.getString(dbCursor.getColumnIndex("user_name"));

        // Stored as an integer column; only the value 1 means removed.
        removed = dbCursor.getInt(dbCursor.getColumnIndex("removed")) == 1;

        // Both timestamps are epoch milliseconds; a NULL column reads as 0 and gives the epoch
        // date, not null.
        lastPositionUpdate = new Date(dbCursor.getLong(dbCursor.getColumnIndex("last_position_update")));
        lastAnyDataUpdate = new Date(dbCursor.getLong(dbCursor.getColumnIndex("last_any_data_update")));

        final int colIndexLastLat = dbCursor.getColumnIndex("last_lat");
        final int colIndexLastLng = dbCursor.getColumnIndex("last_lng");

        // only if it's there
        if (!dbCursor.isNull(colIndexLastLat) && !dbCursor.isNull(colIndexLastLng)) {
            lastLocation = new LatLng(dbCursor.getDouble(colIndexLastLat),
                    dbCursor.getDouble(colIndexLastLng));
        }
    }

    public String getName() {
        // A blank or whitespace-only user name falls back to the registration name, e.g. userName
        // "  " with regName "ABC" gives "ABC".
        if (userName != null && !userName.trim().equals("")) {
            return userName;
        } else {
            return regName;
        }
    }

    /**
     * Rejects an id of null or zero first, then requires at least one non-empty name; unlike
     * getName, whitespace is not trimmed here.
     */
    public void validateState () throws IllegalStateException {
        if (id == null || id == 0)
            throw new IllegalStateException("vCarId cannot be null or zero");
        else if ((regName == null || regName.equals("")) && (userName == null || userName.equals("")))
            throw new IllegalStateException("Car must have either reg name or user name (or both)");
    }

    @Override
    public String toString() {
        return "id: " + id
                + " regname:" + regName
                + " username:" + userName;
    }
}
