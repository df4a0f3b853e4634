/*
 * Drives TrackingService under Robolectric's paused main looper. GPS fixes reach it through the
 * shadow LocationManager, battery and connectivity arrive as broadcasts, and settings change
 * through preference edits. Each test then checks the broadcasts, the stored positions and events,
 * and what the stub server's store received. Virtual time moves only through idle, which runs the
 * main-looper tasks due within the given span. Work the service does on background threads is
 * awaited with TestSupport.waitFor or sendUntil, which keep idling the looper while they poll.
 * setUp starts every test from TestSupport.phone(), so no rows or server data carry over between
 * tests.
 */
package com.caldevan.android_keeptrack.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.caldevan.android_keeptrack.AppTestRunner;
import com.caldevan.android_keeptrack.Event;
import com.caldevan.android_keeptrack.MainActivity;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.TestSupport;
import com.caldevan.android_keeptrack.components.PositionsSender;
import com.caldevan.android_keeptrack.components.SettingsSynchronizer;
import com.caldevan.android_keeptrack.database.EventsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.StubServer;
import stubserver.StubStore;

/**
 * Tracking, sending, settings sync and the receivers, with the map screen's force-send and status
 * header, through the service as it runs (the boot receiver starting it is AppStartTest's path).
 */
@RunWith(AppTestRunner.class)
public class TrackingServiceTest {

    /**
     * One account, used both on the server (signIn) and in the phone's preferences.
     */
    private static final String USER = "driver@example.com";
    private static final String PASSWORD = "secret-1";

    private final StubStore store = StubServer.store();
    private Application app;
    private SharedPreferences prefs;
    /**
     * Shadow of the system LocationManager: simulateLocation and setProviderEnabled reach whatever
     * listeners the service registered on it.
     */
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.phone();
        prefs = app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void tracksAtTheLocationIntervalUntilStopped() {
        // The location interval is 30 s. Fixes arrive every 10 s at 0, 10, … 60 s, so only those
        // at 0, 30 and 60 s are stored.
        prefs.edit().putInt("locpref", 30000).apply();
        Robolectric.buildService(TrackingService.class).create();
        idle(0);
        assertNotNull(lastBroadcast(MainActivity.BROADCAST_TRACKING_STARTED));
        assertStatus(true, 0);
        assertTrue(events().contains("service_state:1"));

        // a fix every 10 s for a minute: those 30 s apart are stored, in unix seconds
        long t0 = System.currentTimeMillis() / 1000 * 1000;
        // Seven fixes (i = 0..6). Each is followed by a 10 s idle, so the looper clock advances
        // together with the fix times.
        for (int i = 0; i <= 6; i++) {
            location.simulateLocation(fix(45 + i * 0.001, 25, t0 + i * 10000));
            idle(10000);
        }
        // Positions keep their time as a string of unix seconds. t0 was rounded down to whole
        // seconds so that t0 / 1000 matches exactly.
        assertEquals(List.of(t0 / 1000 + "", t0 / 1000 + 30 + "", t0 / 1000 + 60 + ""), times());
        // The newest data broadcast counts all three stored positions as unsent.
        assertEquals("3", lastBroadcast(MainActivity.BROADCAST_TRACKING_DATA)
                .getStringExtra(TrackingService.EXTRA_TRACKING_DATA_UNSENT_POSITIONS));

        app.sendBroadcast(new Intent(TrackingService.BROADCAST_TRACK_STOP));
        // The 30 s idle runs anything the stop scheduled before its effects are checked.
        idle(30000);
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertNotNull(lastBroadcast(MainActivity.BROADCAST_TRACKING_STOPPED));
        assertTrue(events().contains("service_state:0"));
        // A fix after the stop must not be stored; 173 checks that the count stays at 3.
        location.simulateLocation(fix(45.01, 25, t0 + 90000));
        // Clearing the recorded broadcasts makes lastBroadcast at 172 see only the reply to
        // REQUEST_STATUS, not the earlier active status.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(TrackingService.BROADCAST_REQUEST_STATUS));
        idle(0);
        assertStatus(false, 0);
        assertEquals(3, times().size());

        app.sendBroadcast(new Intent(TrackingService.BROADCAST_TRACK_START));
        idle(0);
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertStatus(true, 0);
    }

    @Test
    public void stopsForLowBatteryLocationServicesAndWorkTime() {
        // The battery_low preference turns battery saving on. The sticky broadcast at 50% is sent
        // before create, so the service can read the current level at start.
        prefs.edit().putBoolean("battery_low", true).apply();
        battery(50);
        Robolectric.buildService(TrackingService.class).create();
        idle(0);
        assertStatus(true, 0);

        // One below BATTERY_LOW_LEVEL stops tracking. At exactly BATTERY_LOW_LEVEL it runs again,
        // so the limit is strictly below.
        battery(TrackingService.BATTERY_LOW_LEVEL - 1);
        assertStatus(false, MainActivity.TRACKING_STATUS_REASON_BATTERY);
        assertTrue(events().contains("battery_saving_mode:" + Event.BATTERY_SAVING_MODE_STATUS_LOW_BATTERY));
        battery(TrackingService.BATTERY_LOW_LEVEL);
        assertStatus(true, 0);

        // stopped by the user, then the provider receiver writes its event and asks to start
        app.sendBroadcast(new Intent(TrackingService.BROADCAST_TRACK_STOP));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(0);
        assertStatus(false, MainActivity.TRACKING_STATUS_REASON_LOCATION_SERVICES);
        assertTrue(events().contains("location_services:" + Event.LOCATION_SERVICES_OFF));
        // Turning the network provider on is enough to restart tracking. It must register exactly
        // one location request on that provider, not one per restart path.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        idle(0);
        assertStatus(true, 0);
        assertTrue(events().contains("location_services:" + Event.LOCATION_SERVICES_ON));
        assertEquals(1, location.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // a schedule without a working day
        SharedPreferences.Editor editor = prefs.edit();
        // Days 0 to 7 inclusive: eight keys, all disabled, so no day of the schedule is a working
        // day.
        for (int day = 0; day <= 7; day++) {
            editor.putBoolean("wt_day_enabled_" + day, false);
        }
        // Applying wt_enabled is what the service reacts to. The idle lets its preference listener
        // stop tracking and remove the location request.
        editor.putBoolean("wt_enabled", true).apply();
        idle(0);
        assertStatus(false, MainActivity.TRACKING_STATUS_REASON_WORK_TIME);
        assertTrue(events().contains("work_time:" + Event.WORK_TIME_STATUS_ENDED));
        assertTrue(location.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void mapScreenForceSendsAndShowsTheStatusInItsHeader() throws Exception {
        // signed in earlier: the client logs in again with the stored credentials
        signIn(true).edit().putString("us_cookie", "sid=old").apply();
        Robolectric.buildService(TrackingService.class).create();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
            TextView name = header.findViewById(R.id.tracking_status_name);
            TextView reason = header.findViewById(R.id.tracking_status_reason);
            TextView lastUpdate = header.findViewById(R.id.last_update);
            idle(0);
            assertEquals(activity.getString(R.string.status_stracking), name.getText().toString());
            // Before any fix, the last-update label shows " - " in place of a time.
            assertEquals(activity.getString(R.string.last_update) + ":  - ", lastUpdate.getText().toString());

            // One hour in the past, rounded to whole seconds, so the server's unix-second time at
            // 249 compares exactly.
            long time = System.currentTimeMillis() / 1000 * 1000 - 3600000;
            location.simulateLocation(fix(46.5, 24.25, time));
            // GPS goes off after the fix. The header must show "not tracking" with the
            // location-services reason, and the time of that fix.
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            idle(0);
            assertEquals(activity.getString(R.string.status_not_stracking), name.getText().toString());
            assertEquals(activity.getString(R.string.stopped_because_location_services), reason.getText().toString());
            assertEquals(activity.getString(R.string.last_update) + ": "
                    + new SimpleDateFormat("d. MMM HH:mm:ss").format(new Date(time)), lastUpdate.getText().toString());

            // force-send: a fresh fix sent at once, with the one before it
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(activity).clickMenuItem(R.id.action_force_send_loc);
            idle(0);
            // A fix one minute after the first. The server must end up with both, and the second
            // one must carry time / 1000 + 60 seconds.
            location.simulateLocation(fix(46.6, 24.25, time + 60000));
            TestSupport.waitFor("the fixes on the server", () -> store.getPositions(TestSupport.IMEI).size() == 2);
            assertEquals(time / 1000 + 60, store.getPositions(TestSupport.IMEI).get(1).time);
            assertTrue(events().contains("location_request:0"));
        }
    }

    @Test
    public void roundAtTheSendingIntervalDropsJitterAndSpikeThenUploads() throws Exception {
        // Fixes every 10 s, and a sending round every 120 s.
        signIn(true).edit().putInt("locpref", 10000).putInt("listpref", 120000).apply();
        Robolectric.buildService(TrackingService.class).create();
        // 10 m accuracy: the third fix moved 5 m (jitter), the fourth jumped 5 km and back (spike)
        double[] lats = {45.0, 45.001, 45.00105, 45.05, 45.003, 45.004};
        // Fixes are dated an hour back. The looper clock still starts at 0, so the round timing
        // depends only on the idles.
        long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        for (int i = 0; i < lats.length; i++) {
            location.simulateLocation(fix(lats[i], 25, t0 + i * 10000));
            idle(10000);
        }
        // Six fixes with a 10 s idle each take 60 s of looper time, which is short of the 120 s
        // sending interval.
        assertFalse("no round before the interval", prefs.contains("state_accuracy_filter_id"));

        // Another 60 s reaches 120 s, when the round filters the fixes and uploads what passes.
        idle(60000);
        TestSupport.waitFor("the upload accepted", () -> prefs.contains(PositionsSender.STATE_LAST_SENT_ID));
        long s0 = t0 / 1000;
        // Of indexes 0 to 5, the server gets 0, 1 and 4. Index 2 (jitter) and index 3 (spike) are
        // dropped, and index 5 is held back, giving seconds s0, s0+10 and s0+40.
        assertEquals(List.of("45.0@" + s0, "45.001@" + (s0 + 10), "45.003@" + (s0 + 40)),
                store.getPositions(TestSupport.IMEI).stream().map(p -> p.lat + "@" + p.time).collect(Collectors.toList()));
        // the dropped fixes are deleted; the newest waits for the next round
        List<Position> kept = new PositionsDatasource().findAll(0L, null);
        // 6 stored minus the 2 dropped leaves 4 rows.
        assertEquals(4, kept.size());
        // The third kept row (45.003) is the last sent; the fourth (45.004) stays unsent.
        assertEquals(kept.get(2).id, prefs.getLong(PositionsSender.STATE_LAST_SENT_ID, -1));
    }

    @Test
    public void positionsStoredOfflineGoOutInChunksOnceBack() throws Exception {
        signIn(true);
        Robolectric.buildService(TrackingService.class).create();
        // CHUNK_SIZE + 2 rows, with the newest held back, leaves CHUNK_SIZE + 1 to send: one full
        // chunk and one chunk of a single row, so two uploads.
        int count = PositionsSender.CHUNK_SIZE + 2;
        // In seconds, a day back, one row per minute.
        long t0 = System.currentTimeMillis() / 1000 - 86400;
        for (int i = 0; i < count; i++) {
            new PositionsDatasource().create(new Position(String.valueOf(t0 + i * 60), 45 + i * 0.001, 25.0, 10.0, "gps", 10));
        }
        List<String> uploads = new ArrayList<>();
        // Each accepted chunk writes STATE_LAST_SENT_ID, so counting those writes counts uploads.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            if (PositionsSender.STATE_LAST_SENT_ID.equals(key)) {
                uploads.add(key);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);

        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY records data_services:0. The one
        // without it, at 299, records data_services:1 and sets sending off.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle(0);
        assertTrue(events().contains("data_services:0"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertTrue(events().contains("data_services:1"));
        TestSupport.waitFor("all but the newest on the server",
                () -> store.getPositions(TestSupport.IMEI).size() == count - 1 && uploads.size() == 2);
        assertEquals("one upload per chunk", 2, uploads.size());
        // The rows were inserted back to back, so the row before the newest has the newest id
        // minus one.
        assertEquals(new PositionsDatasource().getLast().id - 1, prefs.getLong(PositionsSender.STATE_LAST_SENT_ID, -1));
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void refusalsBecomeServerErrorEventsAndEventsAreMarkedSentOnlyOn200() throws Exception {
        // no phone registered to the account yet, and a wrong password on the phone
        signIn(false).edit().putString("password", "wrong").apply();
        Robolectric.buildService(TrackingService.class).create();
        long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        location.simulateLocation(fix(45.0, 25, t0));
        // The second fix comes 30 s after the first, on both its own time and the looper clock.
        idle(30000);
        location.simulateLocation(fix(45.01, 25, t0 + 30000));
        EventsDatasource events = new EventsDatasource();

        // The condition also waits for a data broadcast, since connectionState is null until there
        // is one.
        sendUntil("403", () -> events().contains("server_error:0:error code: 403") && connectionState() != null);
        assertEquals(app.getString(R.string.service_connection_error, 403), connectionState());
        // After a refusal, every stored event is still counted as unsent and none reached the
        // server.
        assertEquals(events().size(), events.getUnsentEventsCount());
        assertTrue(store.getEvents(TestSupport.IMEI).isEmpty());

        prefs.edit().putString("password", PASSWORD).apply();
        // With the right password, the next refusal is the colliding-sessions one. Only after it
        // do events go out and all get marked sent.
        sendUntil("INVC", () -> events().contains("server_error:0:colliding sessions"));
        sendUntil("the events sent", () -> events.getUnsentEventsCount() == 0);
        // The first event on the server is the service_state written when the service started.
        assertEquals("service_state", store.getEvents(TestSupport.IMEI).get(0).fields.get("type"));

        store.addCar(USER, "Phone 1", TestSupport.IMEI);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone registered but an empty device id, the upload is refused as invalid data
        // and nothing is marked sent.
        shadowOf(telephony).setDeviceId("");
        sendUntil("MISS", () -> events().contains("server_error:0:invalid data"));
        assertFalse(prefs.contains(PositionsSender.STATE_LAST_SENT_ID));

        shadowOf(telephony).setDeviceId(TestSupport.IMEI);
        sendUntil("the position sent", () -> prefs.contains(PositionsSender.STATE_LAST_SENT_ID));
        // Of the two fixes, one reaches the server.
        assertEquals(1, store.getPositions(TestSupport.IMEI).size());
    }

    @Test
    public void settingChangeIsSentAfterTheDelayAndRetriedAfterARefusal() throws Exception {
        // credentials of an account the server does not know yet: the update is refused (403)
        prefs.edit().putString("username", USER).putString("password", PASSWORD).apply();
        Robolectric.buildService(TrackingService.class).create();
        // Changed after create, so the service sees the change rather than the starting value.
        prefs.edit().putInt("locpref", 10000).apply();
        idle(SettingsSynchronizer.SERVER_UPDATE_DELAY);
        // Taken on the looper's uptime clock once the first attempt's delay has passed.
        long retryAt = SystemClock.uptimeMillis() + SettingsSynchronizer.SERVER_UPDATE_RETRY_DELAY;
        // Waits until the main looper holds a task due near retryAt; the second of slack covers
        // the time the refused request took.
        TestSupport.waitFor("the retry scheduled",
                () -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() >= retryAt - 1000);
        assertTrue(store.getSettings(TestSupport.IMEI).isEmpty());

        store.addAccount(USER, PASSWORD);
        // Once the account exists, the retry delay elapses and the retried update is accepted.
        idle(SettingsSynchronizer.SERVER_UPDATE_RETRY_DELAY);
        TestSupport.waitFor("the settings on the server", () -> !store.getSettings(TestSupport.IMEI).isEmpty());
        // The interval goes to the server as the string "10000" under this key.
        assertEquals("10000", store.getSettings(TestSupport.IMEI).get("Tracking.Location.Interval"));
    }

    @Test
    public void updatePendingWhenTheProcessEndedIsSentAfterARestart() throws Exception {
        // the scheduled flag outlived the timer of the process that ended
        signIn(true).edit().putInt("locpref", 10000).putBoolean(SettingsSynchronizer.KEY_STATE_SCHEDULED, true).apply();
        Robolectric.buildService(TrackingService.class).create();
        idle(SettingsSynchronizer.SERVER_UPDATE_DELAY);
        TestSupport.waitFor("the settings on the server",
                () -> "10000".equals(store.getSettings(TestSupport.IMEI).get("Tracking.Location.Interval")));

        // an update that finds the phone-state permission taken back sends nothing; the next
        // change, once it is granted again, goes out
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // This change is due while READ_PHONE_STATE is denied; 376 shows that it does not block
        // the next change.
        prefs.edit().putInt("locpref", 30000).apply();
        idle(SettingsSynchronizer.SERVER_UPDATE_DELAY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putInt("locpref", 60000).apply();
        idle(SettingsSynchronizer.SERVER_UPDATE_DELAY);
        TestSupport.waitFor("the next change on the server",
                () -> "60000".equals(store.getSettings(TestSupport.IMEI).get("Tracking.Location.Interval")));
    }

    private void battery(int level) {
        // Sticky, so receivers registered later still get it. The scale is 100, so the level reads
        // as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(0);
    }

    /**
     * The defaults are the opposite of what is expected (and -1 for the reason), so a broadcast
     * lacking an extra fails. The service_active preference must agree with the broadcast.
     */
    private void assertStatus(boolean active, int reason) {
        Intent status = lastBroadcast(MainActivity.BROADCAST_TRACKING_STATUS);
        assertEquals(active, status.getBooleanExtra(MainActivity.EXTRA_TRACKING_STATUS_STATE, !active));
        assertEquals(reason, status.getIntExtra(MainActivity.EXTRA_TRACKING_STATUS_REASON, -1));
        assertEquals(active, prefs.getBoolean("service_active", !active));
    }

    private String connectionState() {
        Intent data = lastBroadcast(MainActivity.BROADCAST_TRACKING_DATA);
        // Null before any data broadcast, which lets polling conditions keep waiting.
        return data != null ? data.getStringExtra(TrackingService.EXTRA_TRACKING_DATA_CONNECTION_STATE) : null;
    }

    /**
     * The time strings of all stored positions, in findAll's order.
     */
    private static List<String> times() {
        return new PositionsDatasource().findAll(0L, null).stream().map(p -> p.time).collect(Collectors.toList());
    }

    /** A GPS fix taken now on the looper's clock, 10 m accurate. */
    private static Location fix(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        // The wall time comes from the caller, so fixes can be dated in the past. The
        // elapsed-realtime stamp is always the current one.
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The account on the server (this phone registered to it when withCar) and on the phone. */
    private SharedPreferences signIn(boolean withCar) {
        store.addAccount(USER, PASSWORD);
        if (withCar) {
            store.addCar(USER, "Phone 1", TestSupport.IMEI);
        }
        prefs.edit().putString("username", USER).putString("password", PASSWORD).apply();
        return prefs;
    }

    private static void idle(long millis) {
        // idle(0) runs the tasks already due without moving the clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets sending rounds (every listpref, 60 s by default) run until the condition holds. */
    private static void sendUntil(String what, Callable<Boolean> condition) throws Exception {
        // Each failed check advances 60 s, so one more sending round can run. waitFor's 20 ms
        // sleeps give the background upload time to finish.
        TestSupport.waitFor(what, () -> {
            boolean done = condition.call();
            if (!done) {
                idle(60000);
            }
            return done;
        });
    }

    /** The stored events as "type:status", with ":description" when there is one. */
    private static List<String> events() {
        return new EventsDatasource().findAll(0L, null).stream().map(e -> e.type + ":" + e.status
                + (e.description != null ? ":" + e.description : "")).collect(Collectors.toList());
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast, or null when there is none.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((first, second) -> second).orElse(null);
    }
}
