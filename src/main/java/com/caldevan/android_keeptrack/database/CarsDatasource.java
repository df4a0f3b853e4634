/*
 * Keeps a local copy of car records in the cars table, keyed by the id the caller supplies. create
 * replaces any row with that id, delete and deleteAll remove rows, and findAllActive reads the
 * rows not flagged as removed through cursorToCars, which builds Car objects and drops any that
 * fail validation. All instances share the writable database from DatabaseWrapper.
 */
package com.caldevan.android_keeptrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.Car;

import java.util.ArrayList;

public class CarsDatasource {
    private static final String TAG = CarsDatasource.class.getName();
    SQLiteDatabase database = DatabaseWrapper.getDatabase();
    public static final String[] allColumns = {DatabaseHelper.COLUMN_CARS_ID, DatabaseHelper.COLUMN_CARS_REG_NAME,
            DatabaseHelper.COLUMN_CARS_USER_NAME, DatabaseHelper.COLUMN_CARS_REMOVED,
            DatabaseHelper.COLUMN_CARS_LAST_LAT, DatabaseHelper.COLUMN_CARS_LAST_LNG, DatabaseHelper.COLUMN_CARS_LAST_POS_UPDATE,
            DatabaseHelper.COLUMN_CARS_LAST_ANYDATA_UPDATE
    };

    public void create(Car item) {

        // Removing the old row first makes create act as insert-or-replace; the id is the primary
        // key, so inserting a duplicate would otherwise fail.
        delete(item.id);

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_CARS_ID, item.id);
        values.put(DatabaseHelper.COLUMN_CARS_REG_NAME, item.regName);
        values.put(DatabaseHelper.COLUMN_CARS_USER_NAME, item.userName);
        // Stored as 1 or 0 so that findAllActive can select with removed = 0.
        values.put(DatabaseHelper.COLUMN_CARS_REMOVED, item.removed ? 1 : 0);
        // A null lastLocation or a null date leaves its column NULL; dates are written as epoch
        // milliseconds from getTime.
        values.put(DatabaseHelper.COLUMN_CARS_LAST_LAT, item.lastLocation != null ? item.lastLocation.latitude : null);
        values.put(DatabaseHelper.COLUMN_CARS_LAST_LNG, item.lastLocation != null ? item.lastLocation.longitude : null);
        values.put(DatabaseHelper.COLUMN_CARS_LAST_POS_UPDATE, item.lastPositionUpdate != null ? item.lastPositionUpdate.getTime() : null);
        values.put(DatabaseHelper.COLUMN_CARS_LAST_ANYDATA_UPDATE , item.lastAnyDataUpdate != null ? item.lastAnyDataUpdate.getTime() : null);
        database.insert(DatabaseHelper.TABLE_CARS, null, values);

    }

    public void delete(int id){
        database.delete(DatabaseHelper.TABLE_CARS, DatabaseHelper.COLUMN_CARS_ID +" = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll(){
        database.delete(DatabaseHelper.TABLE_CARS, null, null);
    }
    public ArrayList<Car> findAllActive() {
        Cursor cursor = database.query(DatabaseHelper.TABLE_CARS, allColumns,
                DatabaseHelper.COLUMN_CARS_REMOVED + " = 0", null, null, null, null, null);
        ArrayList<Car> cars = cursorToCars(cursor);
        cursor.close();
        return cars;
    }

    /**
     * Reads forward from the cursor's current position with moveToNext, so a fresh cursor yields
     * every row; the caller keeps ownership of the cursor and closes it.
     */
    public ArrayList<Car> cursorToCars(Cursor cursor) {
        ArrayList<Car> result = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Car car = new Car(cursor);
                try {
                    car.validateState();
                    result.add(car);
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Invalid car data gotten from local database", ex);
                    Crashlytics.logException(ex);
                }
            }
        }

        return result;
    }
}
