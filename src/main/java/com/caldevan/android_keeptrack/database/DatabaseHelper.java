/*
 * Defines the table and column names the datasources query, and builds or migrates the local
 * SQLite file through SQLiteOpenHelper. A new install gets onCreate, which runs all five creation
 * statements for version 16 directly. An older file gets onUpgrade, where each step is guarded by
 * a condition on the old version and the steps run top to bottom. The order matters: for example
 * the date column is added to stops before existing rows are filled from time.
 */
package com.caldevan.android_keeptrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldevan.android_keeptrack.App;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Primary key of the stops table, read back by PositionsDatasource as the position id.
	 */
	public static final String COLUMN_ID = "stopId";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_DATE = "date";
    public static final String COLUMN_SPEED = "speed";
    public static final String COLUMN_PROVIDER = "provider";
    public static final String COLUMN_PRECISION = "precision";

	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_SERVER_STATUS = "server_status";
    public static final String COLUMN_CHECKED = "checked";

    /**
     * Several tables reuse the same column strings such as "id" and "time"; each constant names a
     * column in its own table only.
     */
    public static final String COLUMN_EVENT_ID = "id";
    public static final String COLUMN_EVENT_TIME = "time";
    public static final String COLUMN_EVENT_TYPE = "type";
    public static final String COLUMN_EVENT_STATUS = "status";
    public static final String COLUMN_EVENT_DESCRIPTION = "description";
    public static final String COLUMN_EVENT_SENT_STATUS = "sent_status";

    public static final String TABLE_APPS = "apps";
    public static final String COLUMN_APPS_ID = "id";
    public static final String COLUMN_APPS_TIME = "time";
    public static final String COLUMN_APPS_PACKAGE = "package";

    public static final String TABLE_CARS= "cars";
    public static final String COLUMN_CARS_ID = "id";
    public static final String COLUMN_CARS_REMOVED = "removed";
    public static final String COLUMN_CARS_REG_NAME = "reg_name";
    public static final String COLUMN_CARS_USER_NAME = "user_name";
    public static final String COLUMN_CARS_LAST_LAT = "last_lat";
    public static final String COLUMN_CARS_LAST_LNG = "last_lng";
    public static final String COLUMN_CARS_LAST_POS_UPDATE = "last_position_update";
    public static final String COLUMN_CARS_LAST_ANYDATA_UPDATE = "last_any_data_update";

    public static final String TABLE_EVENTS= "events";
    public static final String TABLE_STOPS = "stops";

	private static final String DATABASE_NAME = "stops.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files; any new step
	 * needs a matching oldVersion guard there and the same change in the create statements used by
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final String TAG = DatabaseHelper.class.getName();

    private static final String CREATE_STOPS_TABLE = "CREATE TABLE " + TABLE_STOPS + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TIME + " TEXT, "
            + COLUMN_DATE + " NUMERIC, "
            + COLUMN_LAT + " NUMERIC, "
            + COLUMN_LON + " NUMERIC, "
            + COLUMN_SPEED + " NUMERIC, "
            + COLUMN_SERVER_STATUS + " NUMERIC NOT NULL DEFAULT 0, "
            + COLUMN_PROVIDER + " TEXT NULL, "
            + COLUMN_PRECISION + " NUMERIC NULL, "
            + COLUMN_CHECKED + " NUMERIC NOT NULL DEFAULT 0 "
            + ")";

    private static final String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + " ("
            + COLUMN_EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_EVENT_TIME + " NUMERIC NOT NULL, "
            + COLUMN_EVENT_TYPE + " TEXT NOT NULL, "
            + COLUMN_EVENT_DESCRIPTION + " TEXT NULL, "
            + COLUMN_EVENT_STATUS + " NUMERIC, "
            + COLUMN_EVENT_SENT_STATUS + " NUMERIC NOT NULL DEFAULT 0"
            + ")";

    /**
     * Index on the stops date column, which getLatestStop, findAllByDate and findLatestSentStop
     * order or filter by.
     */
    private static final String CREATE_POSITIONS_DATE_INDEX = "CREATE INDEX date_index ON stops (date)";

    /**
     * NUMERIC PRIMARY KEY is not a rowid alias, so the id value comes from the caller rather than
     * from SQLite.
     */
    private static final String CREATE_CARS_TABLE = "CREATE TABLE " + TABLE_CARS + " ("
            + COLUMN_CARS_ID + " NUMERIC PRIMARY KEY, "
            + COLUMN_CARS_REG_NAME + " TEXT NOT NULL, "
            + COLUMN_CARS_USER_NAME + " TEXT NULL, "
            + COLUMN_CARS_REMOVED + " NUMERIC NOT NULL DEFAULT 0, "
            + COLUMN_CARS_LAST_LAT + " NUMERIC NULL, "
            + COLUMN_CARS_LAST_LNG + " NUMERIC NULL, "
            + COLUMN_CARS_LAST_POS_UPDATE + " NUMERIC NULL, "
            + COLUMN_CARS_LAST_ANYDATA_UPDATE + " NUMERIC NULL"
            + ");";

    /**
     * Same kind of key as cars; AppLogsDatasource copies the rowid into it after each insert.
     */
    private static final String CREATE_APPS_TABLE = "CREATE TABLE " + TABLE_APPS + " ("
            + COLUMN_APPS_ID + " NUMERIC PRIMARY KEY, "
            + COLUMN_APPS_PACKAGE + " TEXT NOT NULL, "
            + COLUMN_APPS_TIME + " NUMERIC NOT NULL"
            + ");";

	/**
	 * Uses the application context from App, the fixed file name and no cursor factory.
	 */
	public DatabaseHelper() {
		super(App.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file does not exist yet, so it must produce the same schema that the full
	 * upgrade chain reaches.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_STOPS_TABLE);
        database.execSQL(CREATE_EVENTS_TABLE);
        database.execSQL(CREATE_CARS_TABLE);
        // The index statement needs the stops table, so it comes after that table is created.
        database.execSQL(CREATE_POSITIONS_DATE_INDEX);
        database.execSQL(CREATE_APPS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The guards are independent ifs, not else-ifs: a file at version 2 runs this step and
		// then every later step whose condition its version meets.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE " + TABLE_STOPS + " ADD COLUMN " + COLUMN_SERVER_STATUS + " NUMERIC NOT NULL DEFAULT 0");
		}
		if (oldVersion < 4) {
			// Upgrading from below version 4 deletes all stored positions.
			db.execSQL("DELETE FROM " + TABLE_STOPS + "");				
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE " + TABLE_STOPS + " ADD COLUMN " + COLUMN_DATE + " NUMERIC");
		}
		if (oldVersion < 6) {
			// update existing rows to have date
			Cursor cursor = db.query(TABLE_STOPS,
					new String[]{COLUMN_ID, COLUMN_TIME},
					null, null, null, null, null, null);
			final int timeIndex = cursor.getColumnIndex(COLUMN_TIME);
			final int idIndex = cursor.getColumnIndex(COLUMN_ID);
			// Each existing row gets date set to its time value read as a long, matched by stopId.
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_DATE, cursor.getLong(timeIndex));
				db.update(DatabaseHelper.TABLE_STOPS, values, DatabaseHelper.COLUMN_ID + "=?",
						new String[]{String.valueOf(cursor.getLong(idIndex))});
			}
			cursor.close();			
		}				
		if (oldVersion < 7) {
			// Any file older than 7 gets a fresh events table with the current columns.
			db.execSQL(CREATE_EVENTS_TABLE);	
		}
		// Only a direct upgrade from 7 to 8 drops and recreates the events table, discarding its
		// rows.
		if (oldVersion == 7 && newVersion == 8) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);	
			db.execSQL(CREATE_EVENTS_TABLE);				
		}
        // Below 7 the events table was just created with these columns; only an older events
        // table gets them added.
        if (oldVersion >= 7 && oldVersion < 9) {
            db.execSQL("ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN "
                    + COLUMN_EVENT_DESCRIPTION + " TEXT n");
        }
        if (oldVersion >= 7 && oldVersion < 10) {
            // Existing events get sent_status 0 from the default, so they count as unsent
            // afterwards.
            db.execSQL("ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN "
                    + COLUMN_EVENT_SENT_STATUS + " NUMERIC NOT NULL DEFAULT 0");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE " + TABLE_STOPS + " ADD COLUMN "
                    + COLUMN_PROVIDER + " TEXT NULL");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE " + TABLE_STOPS + " ADD COLUMN "
                    + COLUMN_PRECISION + " NUMERIC NULL");
        }
        if (oldVersion < 13) {
            db.execSQL(CREATE_CARS_TABLE);
        }
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE " + TABLE_STOPS + " ADD COLUMN "
                    + COLUMN_CHECKED + " NUMERIC NOT NULL DEFAULT 0");
        }
        if (oldVersion < 15) {
            db.execSQL(CREATE_POSITIONS_DATE_INDEX);
        }
        if (oldVersion < 16) {
            db.execSQL(CREATE_APPS_TABLE);
        }
	}
}
