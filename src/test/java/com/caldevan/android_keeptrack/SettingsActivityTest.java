/*
 * Robolectric tests drive SettingsActivity through its section list and each section's screen.
 * They check what ends up in the "MYPREFS" shared preferences, the StubServer store and the local
 * datasources. Every test starts from signedIn, which registers the account on the stub server and
 * writes matching credentials and a session cookie, so the lock screens' password checks go to the
 * server. Helpers open the activity on a section and read the fragment in R.id.container after
 * draining the main looper. They also click list rows and preferences, and join view texts into
 * one string so one assertEquals covers several fields. Server answers are awaited with
 * TestSupport.waitFor instead of a single idle.
 */
package com.caldevan.android_keeptrack;

import static com.caldevan.android_keeptrack.SettingsActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.*;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.caldevan.android_keeptrack.database.*;
import com.caldevan.android_keeptrack.fragments.*;
import com.caldevan.android_keeptrack.services.TrackingService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The settings screen, its sections, the locks and log out. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    /**
     * Stored both on the server account and in the preferences; unlock types it as the correct
     * answer after a wrong one.
     */
    private static final String PASS = "s3cret";
    private Application app;
    private SharedPreferences prefs;

    /** A signed-in user: the account on the server stand-in, its credentials and a session. */
    @Before
    public void signedIn() throws Exception {
        app = TestSupport.phone();
        StubServer.store().addAccount("anna@example.com", PASS);
        // The same preferences file the app reads; mode 0 is private.
        prefs = app.getSharedPreferences("MYPREFS", 0);
        // commit, not apply, so the values are on disk before any activity built later reads them.
        prefs.edit().putString("username", "anna@example.com").putString("password", PASS).putString("us_cookie", "x").commit();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and posted results
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open(int section) {
        // The extra picks the section shown at launch; open(-1) names none and lands on the
        // headers list, which pick casts to HeadersFragment.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("extra_section", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Fragment top(SettingsActivity activity) {
        idle();
        // Idles first, because a section change stays a pending fragment transaction until the
        // looper runs.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void pick(SettingsActivity activity, int section) {
        ListView list = ((HeadersFragment) top(activity)).getListView();
        // The position doubles as the row id, so it must follow the section constants' order: 0 is
        // the dashboard through 5 the events list, as the first test asserts.
        list.performItemClick(list.getChildAt(section), section, section);
        idle();
    }

    private static void clickPreference(Fragment fragment, String key) {
        ((PreferenceFragmentCompat) fragment).findPreference(key).performClick();
        idle();
    }

    private static String text(View root, int... ids) {
        // Adds a space only before the second and later texts, so ids for "a", "b" and "c" give "a
        // b c" with no leading blank.
        String text = "";
        for (int id : ids) {
            text += (text.isEmpty() ? "" : " ") + ((TextView) root.findViewById(id)).getText();
        }
        return text;
    }

    private boolean toasted(int id) {
        // Checks only the latest toast, so an earlier toast with the same text stops counting once
        // another one shows.
        return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** A wrong password (its toast, still locked), then the right one: the server checks both. */
    private void unlock(Activity activity, String lockKey) throws Exception {
        activity.findViewById(R.id.action_unlock).performClick();
        for (String password : new String[] {"wrong", PASS}) {
            // Clears the last toast so the first round's wrong-password toast can't end the second
            // round's wait.
            ShadowToast.reset();
            ((TextView) activity.findViewById(R.id.input_password)).setText(password);
            activity.findViewById(R.id.action_submit).performClick();
            // Ends when the refusal toast shows or the lock flag turns false; the default true
            // makes a missing key count as locked.
            TestSupport.waitFor(password, () -> toasted(R.string.wrong_password) || !prefs.getBoolean(lockKey, true));
            // Expects still locked after "wrong" and unlocked after PASS.
            assertEquals(password.equals(PASS), !prefs.getBoolean(lockKey, true));
        }
    }

    @Test
    public void sectionsOpenFromTheListAndTheMapHeaderOpensTheDashboard() {
        SettingsActivity activity = open(-1);
        // Indexed by list position; the loop opens each section and checks that Back returns to
        // the headers.
        Class<?>[] sections = {DashboardFragment.class, TrackingPreferencesFragment.class, WorkHoursFragment.class,
                AccessControlPreferencesFragment.class, LocationsFragment.class, EventsFragment.class};
        for (int i = 0; i < sections.length; i++) {
            pick(activity, i);
            assertEquals(sections[i], top(activity).getClass());
            // Back must pop the section, or the next pick would cast the section fragment to
            // HeadersFragment.
            activity.onBackPressed();
            assertTrue(top(activity) instanceof HeadersFragment);
        }

        prefs.edit().putBoolean(MainActivity.PREF_KEY_CHILD_MODE, true).commit(); // the map downloads nothing
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tapping the tracking status on the map starts the settings screen; that intent is
        // replayed below to check it opens on the dashboard.
        main.get().findViewById(R.id.tracking_status).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        assertTrue(top(Robolectric.buildActivity(SettingsActivity.class, started).setup().get()) instanceof DashboardFragment);
    }

    @Test
    public void dashboardControlsTrackingAndShowsTheServiceData() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        // GPS is enabled so the service can take the simulated fix below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Tracking starts off, so the button's click turns it on and its icon becomes the stop
        // drawable.
        prefs.edit().putBoolean("tracking_enabled", false).commit();
        Robolectric.buildService(TrackingService.class).create();
        SettingsActivity activity = open(SECTION_DASHBOARD);
        ImageButton button = (ImageButton) activity.findViewById(R.id.button1);
        button.performClick();
        idle();
        assertEquals(R.drawable.ic_stop, shadowOf(button.getDrawable()).getCreatedFromResId());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1000);
        fix.setExtras(new Bundle());
        // The satellite count travels in the fix's extras and shows as the last field, 7.
        fix.getExtras().putInt("satellites", 7);
        shadowOf(locations).simulateLocation(fix);
        idle();
        // Reads server connections 0, locally saved positions 1 (this fix), sent to server "?" and
        // satellites 7.
        assertEquals("0 1 ? 7", text(activity.getWindow().getDecorView(),
                R.id.tvConnsToServer, R.id.locallySavedLocations, R.id.serverSent, R.id.satellites));

        // The switch sets battery_low; spinner position 3 stores listpref 300000 and position 0
        // stores locpref 3000, as the assertion below shows.
        activity.findViewById(R.id.batteryModeSwitch).performClick();
        ((Spinner) activity.findViewById(R.id.broadcastIntervalSpinner)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.locationIntervalSpinner)).setSelection(0);
        idle();
        assertEquals("true 300000 3000", prefs.getBoolean("battery_low", false) + " " + prefs.getInt("listpref", 0)
                + " " + prefs.getInt("locpref", 0));
        // Tapping the saved-locations count opens the locations section.
        activity.findViewById(R.id.locallySavedLocationsWrapper).performClick();
        assertTrue(top(activity) instanceof LocationsFragment);

        // With settings locked, a fresh dashboard keeps the service running: the button only
        // toasts and the switch is disabled.
        prefs.edit().putBoolean("lock_settings", true).commit();
        activity = open(SECTION_DASHBOARD);
        activity.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(toasted(R.string.service_locked_unlock_first));
        // Still true from the start above, since the locked button did not stop tracking.
        assertTrue(prefs.getBoolean("service_active", false));
        assertFalse(activity.findViewById(R.id.batteryModeSwitch).isEnabled());
    }

    private static String summaries(Fragment fragment) {
        String summaries = "";
        // Each summary is prefixed with "; ", so the expected strings start with it; the key order
        // fixes the order of the four summaries.
        for (String key : new String[] {"tracking_enabled", "battery_low", "locpref", "listpref"}) {
            summaries += "; " + ((PreferenceFragmentCompat) fragment).findPreference(key).getSummary();
        }
        return summaries;
    }

    @Test
    public void lockedSettingsAskTheServerPasswordThenTrackingPreferencesShowStoredValues() throws Exception {
        // 90000 ms shows as "Every 1m30s" and 300000 as "Every 5m"; battery_low is unset and reads
        // "Disabled".
        prefs.edit().putBoolean("tracking_enabled", true).putInt("locpref", 90000).putInt("listpref", 300000).commit();
        SettingsActivity activity = open(SECTION_ACCESS_CONTROL);
        clickPreference(top(activity), "pref_child_mode");
        assertTrue(prefs.getBoolean(MainActivity.PREF_KEY_CHILD_MODE, false));
        // Locking the settings toasts and drops back to the headers list.
        clickPreference(top(activity), "lock_settings");
        assertTrue(toasted(R.string.settings_now_locked));
        assertTrue(top(activity) instanceof HeadersFragment);

        pick(activity, SECTION_TRACKING);
        // A locked section opens behind the lock screen instead of its preferences.
        assertTrue(top(activity) instanceof LockScreenFragment);
        unlock(activity, "lock_settings");
        assertEquals("; Enabled; Disabled; Every 1m30s; Every 5m", summaries(top(activity)));
        // Changing the stored value updates the shown summary without reopening: 3000 gives "Every
        // 3s".
        prefs.edit().putInt("locpref", 3000).commit();
        assertEquals("; Enabled; Disabled; Every 3s; Every 5m", summaries(top(activity)));
        // The work-hours preference opens the work-hours section.
        clickPreference(top(activity), "wt_enabled");
        assertTrue(top(activity) instanceof WorkHoursFragment);
    }

    /** Locking the app takes the user back to the map behind its lock screen; the password opens it. */
    @Test
    public void lockedAppShowsTheLockScreenOnTheMapUntilThePasswordIsRight() throws Exception {
        prefs.edit().putBoolean(MainActivity.PREF_KEY_CHILD_MODE, true).commit(); // the map downloads nothing
        SettingsActivity settings = open(SECTION_ACCESS_CONTROL);
        clickPreference(top(settings), "locked");
        // The "locked" preference starts the map again with FLAG_ACTIVITY_CLEAR_TOP, so the
        // settings screen above it is cleared.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // The lock screen fills the content view and no map view is created.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LockScreenFragment);
        assertNull(main.findViewById(R.id.map));

        // The app lock keeps its flag under BaseActivity.STATE_LOCKED.
        unlock(main, BaseActivity.STATE_LOCKED);
        // A right password starts the map activity anew; built from that intent it now has its
        // map.
        ActivityController<MainActivity> unlocked =
                Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertNotNull(unlocked.get().findViewById(R.id.map));
        unlocked.pause().stop().destroy();
    }

    /** The user leaves while the server checks a wrong password: its answer has no screen left. */
    @Test
    public void passwordRefusedAfterTheLockScreenIsLeftShowsNothing() throws Exception {
        // Starts on the locked map, so the lock screen shows at once.
        prefs.edit().putBoolean(MainActivity.PREF_KEY_CHILD_MODE, true).putBoolean(BaseActivity.STATE_LOCKED, true).commit();
        // Holds AsyncTask background work until runAll, so the server check finishes before the
        // activity is destroyed but its result is delivered after.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.action_unlock).performClick();
        ((TextView) main.findViewById(R.id.input_password)).setText("wrong");
        main.findViewById(R.id.action_submit).performClick();
        // Runs the password check; its answer is now posted to the main looper.
        background.runAll();
        controller.pause().stop().destroy();
        // Delivers the refusal to the destroyed activity; no toast may follow.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Stops the held executor so no task outlives the test.
        background.shutdownNow();
    }

    private static void setTime(View row, int id, int hour, int minute) {
        // Opens the time picker for that row's field; the picker is then set and confirmed.
        row.findViewById(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void workHoursStoreTheScheduleRefuseBadRangesAndHonourTheLock() {
        SettingsActivity activity = open(SECTION_WORK_HOURS);
        // Enables work hours; the click on Monday's checkbox turns that day off.
        activity.findViewById(R.id.switch_enabled).performClick();
        activity.findViewById(R.id.mon_row).findViewById(R.id.enabled).performClick();
        setTime(activity.findViewById(R.id.tue_row), R.id.start, 8, 30);
        // 8:00 ends before the 8:30 start, so the range is refused with a toast.
        setTime(activity.findViewById(R.id.tue_row), R.id.end, 8, 0);
        assertTrue(toasted(R.string.invalid_time_range));
        WorkTime stored = new WorkTime(prefs);
        // The refused end leaves Tuesday's end at 23:59:59.000 while the 08:30 start is kept.
        assertEquals("true false 08:30:00.000-23:59:59.000", stored.isEnabled() + " " + stored.getDay(WorkTime.MON).mEnabled
                + " " + stored.getDay(WorkTime.TUE).mStart + "-" + stored.getDay(WorkTime.TUE).mEnd);

        prefs.edit().putBoolean("lock_settings", true).commit();
        activity = open(SECTION_WORK_HOURS);
        // Locked settings disable the switch, and tapping a time shows the locked toast instead of
        // a picker.
        assertFalse(activity.findViewById(R.id.switch_enabled).isEnabled());
        activity.findViewById(R.id.wed_row).findViewById(R.id.start).performClick();
        assertTrue(toasted(R.string.settings_locked_unlock_first));
    }

    private static Date at(int daysAgo, int hour, int minute) {
        // Local time, daysAgo days before today, at the given hour and minute.
        return Date.from(LocalDate.now().minusDays(daysAgo).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The list's rows for today, then with the hour slider on 8, then for yesterday up to 8:59. */
    private static String filtered(SettingsActivity activity, int listId, int textId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        String rows = rows(list, textId);
        SeekBar hours = (SeekBar) activity.findViewById(R.id.hour_seekbar);
        // With hour 8, only rows up to 8:59 stay, as the expected strings show.
        hours.setProgress(8);
        // The list filters when the slider's touch ends, so that callback is called by hand after
        // setProgress.
        shadowOf(hours).getOnSeekBarChangeListener().onStopTrackingTouch(hours);
        rows += rows(list, textId);
        activity.findViewById(R.id.action_datepicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The picker counts months from 0, hence minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        return rows + rows(list, textId);
    }

    private static String rows(RecyclerView list, int textId) {
        idle();
        list.layout(0, 0, 480, 2000); // every row, not only those of the small screen
        String rows = "";
        // Rows are joined with ", " and wrapped in brackets, so an empty list gives "[]".
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += (i == 0 ? "" : ", ") + text(list.getChildAt(i), textId);
        }
        return "[" + rows + "]";
    }

    @Test
    public void storedLocationsAndEventsFollowTheDateAndHourFilters() {
        // Five positions: today at 0:00, 8:59 and 9:00, yesterday at 7:05 and 23:59.
        for (Date time : new Date[] {at(0, 0, 0), at(0, 8, 59), at(0, 9, 0), at(1, 7, 5), at(1, 23, 59)}) {
            // The position's time is stored as epoch seconds in a string.
            new PositionsDatasource().create(new Position(String.valueOf(time.getTime() / 1000), 54.6, 25.2, 3.0, "gps", 8));
        }
        // Today lists 9:00, 8:59 and 0:00, newest first; hour 8 drops 9:00; yesterday, with the
        // limit still at 8, keeps 7:05 and drops 23:59.
        assertEquals("[09:00:00, 08:59:00, 00:00:00][08:59:00, 00:00:00][07:05:00]",
                filtered(open(SECTION_LOCATIONS), R.id.locationsList, R.id.location_time));

        EventsDatasource events = new EventsDatasource();
        // Same filters: hour 8 drops the 12:00 event, and yesterday shows only the 7:00 one.
        events.create(new Event(at(0, 6, 0), Event.TYPE_SERVICE_STATE, Event.SERVICE_STATE_STATUS_STARTED));
        events.create(new Event(at(0, 8, 30), Event.TYPE_BATTERY_LEVEL, 42));
        events.create(new Event(at(0, 12, 0), Event.TYPE_LOCATION_SERVICES, Event.LOCATION_SERVICES_OFF));
        events.create(new Event(at(1, 7, 0), Event.TYPE_WORK_TIME, Event.WORK_TIME_STATUS_ENDED));
        assertEquals("[Location services off, Battery level 42%, Tracking started]"
                + "[Battery level 42%, Tracking started][Work time ended]",
                filtered(open(SECTION_EVENTS), R.id.list, R.id.event_title));
    }

    @Test
    public void logoutStopsTrackingForgetsTheUserAndOpensLogin() {
        // A car that is not removed, so logout has an active car to remove.
        Car car = new Car();
        car.id = 7;
        car.regName = "ABC123";
        car.removed = false;
        new CarsDatasource().create(car);
        prefs.edit().putBoolean("tracking_enabled", true).commit();
        Robolectric.buildService(TrackingService.class).create();
        SettingsActivity activity = open(-1);

        // Log out is a row of the headers list.
        pick(activity, SECTION_LOGOUT);
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        // A removed key would read "null" here, so all three must be stored as empty strings.
        assertEquals("", prefs.getString("us_cookie", null) + prefs.getString("username", null) + prefs.getString("password", null));
        assertTrue(new CarsDatasource().findAllActive().isEmpty());
        // Login opens and the settings screen finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
