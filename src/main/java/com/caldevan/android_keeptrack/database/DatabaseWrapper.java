/*
 * Holds one static DatabaseHelper and gives each caller its writable SQLiteDatabase.
 */
package com.caldevan.android_keeptrack.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseWrapper  {

    private static DatabaseHelper openHelper = new DatabaseHelper();

    public static SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

}
