/*
 * Tests the SQLite layer through DatabaseHelper and the four datasources. The upgrade test records
 * the schema a fresh helper creates and deletes the file. It then builds a version 5 "stops" table
 * by hand with one row and checks that a new helper upgrades it to the same schema while keeping
 * the row. The other tests call TestSupport.phone() first and then check datasource rules: cars
 * replaced by id or hidden, events staying unsent until marked, and log entries read with a limit.
 */
package com.caldevan.android_keeptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldevan.android_keeptrack.database.AppLogsDatasource;
import com.caldevan.android_keeptrack.database.CarsDatasource;
import com.caldevan.android_keeptrack.database.DatabaseHelper;
import com.caldevan.android_keeptrack.database.EventsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The local database: schema created and upgraded, and the datasources' rules. */
@RunWith(AppTestRunner.class)
public class DatabaseTest {

    @Test
    public void oldVersionIsUpgradedToTheCreatedSchemaKeepingItsPositions() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper();
        // The schema of a freshly created database is the reference that the upgraded one must
        // match.
        String created = schema(helper.getWritableDatabase());
        helper.close();
        // The helper is closed before deleting. deleteDatabase returns true only if "stops.db"
        // existed, which shows the helper wrote to that file.
        assertTrue(app.deleteDatabase("stops.db"));

        // version 5 as the upgrade steps imply: server_status (3) and date (5), no events (7) yet
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stops.db"), null);
        old.execSQL("CREATE TABLE stops (stopId INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, lat NUMERIC,"
                + " lon NUMERIC, speed NUMERIC, server_status NUMERIC NOT NULL DEFAULT 0, date NUMERIC)");
        // Only time, lat, lon and speed are given, so server_status takes its default 0 and date
        // stays null. time is text in seconds.
        old.execSQL("INSERT INTO stops (time, lat, lon, speed) VALUES ('1500000000', 54.687157, 25.279652, 3)");
        // With user_version 5 the next helper runs its upgrade from 5 rather than creating the
        // schema anew.
        old.setVersion(5);
        old.close();

        helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Equal strings mean the upgrade produced every table, column and index name the create
        // does. Column types are not compared.
        assertEquals(created, schema(db));
        Cursor cursor = db.query("stops", PositionsDatasource.allColumns, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        Position position = new Position(cursor);
        cursor.close();
        helper.close();
        // The text '1500000000' is read as seconds: 1500000000 × 1000 = 1500000000000 ms.
        assertEquals(new Date(1500000000000L), position.getTime());
        assertEquals(54.687157, position.lat, 1e-9);
    }

    @Test
    public void carsAreReplacedByIdAndRemovedOrInvalidOnesHidden() throws Exception {
        TestSupport.phone();
        CarsDatasource cars = new CarsDatasource();
        cars.create(car(1, "Van 1", false, null));
        cars.create(car(2, "Van 2", true, new LatLng(54.5, 25.5)));
        cars.create(car(3, "", false, null));
        cars.create(car(1, "Van 1b", false, new LatLng(54.6, 25.6)));

        // Of the four creates, id 2 is removed, id 3 has an empty regName, and id 1 was replaced
        // by its second version. Only "Van 1b" and its location at 54.6 remain.
        ArrayList<Car> active = cars.findAllActive();
        assertEquals(1, active.size());
        assertEquals("Van 1b", active.get(0).regName);
        assertEquals(54.6, active.get(0).lastLocation.latitude, 1e-9);
    }

    @Test
    public void eventsStayUnsentUntilMarkedSent() throws Exception {
        TestSupport.phone();
        EventsDatasource events = new EventsDatasource();
        Event sent = events.create(new Event(new Date(1000000L), Event.TYPE_SERVICE_STATE, 1));
        Event unsent = events.create(new Event(new Date(2000000L), Event.TYPE_WORK_TIME, 0, "ended"));
        assertEquals(2, events.getUnsentEventsCount());

        // An empty list must leave both events unsent without failing.
        events.markAsSent(new ArrayList<Event>());
        events.markAsSent(new ArrayList<>(Arrays.asList(sent)));

        ArrayList<Event> left = events.findAllUnsent();
        assertEquals(1, left.size());
        assertEquals(unsent.id, left.get(0).id);
        assertEquals(sent.id, events.findLatestSentEvent().id);
    }

    @Test
    public void appLogEntriesAreReadInIdPages() throws Exception {
        TestSupport.phone();
        AppLogsDatasource logs = new AppLogsDatasource();
        logs.create(new AppLogEntry("com.example.one", new Date(1000L)));
        logs.create(new AppLogEntry("com.example.two", new Date(2000L)));

        // With null for both arguments both entries come back. A second argument of 1 returns one
        // of them.
        assertEquals(2, logs.findAll(null, null).size());
        assertEquals(1, logs.findAll(null, 1).size());
        // With 1L, one of the two entries is counted.
        assertEquals(1, logs.getCount(1L));
    }

    /**
     * Fills only the fields the car rules look at. Everything else keeps the Car defaults.
     */
    private static Car car(int id, String regName, boolean removed, LatLng location) {
        Car car = new Car();
        car.id = id;
        car.regName = regName;
        car.removed = removed;
        car.lastLocation = location;
        return car;
    }

    /** Every table.column and index.table, sorted. */
    private static String schema(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT m.name, p.name FROM sqlite_master m, pragma_table_info(m.name) p"
                + " WHERE m.type = 'table' AND m.name NOT IN ('android_metadata', 'sqlite_sequence')"
                + " UNION SELECT name, tbl_name FROM sqlite_master WHERE type = 'index' ORDER BY 1, 2", null);
        StringBuilder schema = new StringBuilder();
        while (cursor.moveToNext()) {
            // Each pair becomes "table.column " or "index.table ", for example "stops.lat ".
            schema.append(cursor.getString(0)).append('.').append(cursor.getString(1)).append(' ');
        }
        cursor.close();
        return schema.toString();
    }
}
