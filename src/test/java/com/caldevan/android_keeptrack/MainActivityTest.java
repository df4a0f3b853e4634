/*
 * Tests MainActivity's map, car list, details panel, history, address search and child mode
 * against StubServer, whose store each test fills with cars and positions. setUp puts the app's
 * AsyncTasks on a PausedExecutorService, so no download reaches the server until runBackground
 * runs the queue and idles the main looper to deliver the results. open signs in through
 * TestSupport, builds the activity with start, captures the GoogleMap through getMapAsync, and
 * runs the first download. tearDown destroys the activity, drops queued tasks and resets RxJava's
 * global error handler. The helpers read car names, markers, stop titles and toasts, and drive the
 * car menu, history dialog, date picker and address search.
 */
package com.caldevan.android_keeptrack;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.android_keeptrack.components.CarsParser;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

import fi.iki.elonen.NanoHTTPD;
import io.reactivex.plugins.RxJavaPlugins;

import stubserver.StubServer;
import stubserver.StubStore;

/**
 * The fleet map (MainActivity) against the server stand-in. The app's AsyncTasks run on a paused
 * executor, so each test says when their real calls to the server are made.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    static final String USER = "fleet@example.com";
    static final String PASSWORD = "secret";
    /**
     * At these two points the history test's stop markers are titled "Birch Lane 2, Eastbrook" and
     * "Mill Road 3, Millford".
     */
    static final LatLng BIRCH_2 = new LatLng(49.195120, 16.606210);
    static final LatLng MILL_3 = new LatLng(49.212340, 16.584410);

    Context app;
    StubStore store;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty queue.
     */
    PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.phone();
        store = StubServer.store();
        store.addAccount(USER, PASSWORD);
        // the phone's clock shows the time of day, not Robolectric's 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // From here on, each AsyncTask the app executes waits in background until runBackground
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // pausing cancels the retry timer
        }
        // Drops any tasks left queued, so none runs after the test.
        background.shutdownNow();
        // Undoes the error handler set by the address search test, so it does not carry over to
        // other tests.
        RxJavaPlugins.reset();
    }

    /**
     * The settings file is the one named by BaseActivity.KEY_SETTINGS. The child mode flag and the
     * last-sent position id are written here.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(BaseActivity.KEY_SETTINGS, Context.MODE_PRIVATE);
    }

    void start() {
        // Destroys the earlier activity first, so only one activity at a time has a retry timer.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Idling delivers the getMapAsync callback, so map is set once start returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Signs in (credentials and the cookie of a real login), opens the map, runs its first download. */
    void open() throws Exception {
        TestSupport.signIn(app, USER, PASSWORD);
        start();
        runBackground();
    }

    /** Runs the queued AsyncTasks (real calls to the server stand-in) and delivers their results. */
    void runBackground() {
        // The first idle runs posted work that queues tasks. Delivering results can queue further
        // tasks, so the loop continues until runAll finds nothing to run.
        shadowOf(getMainLooper()).idle();
        while (background.runAll() > 0) {
            shadowOf(getMainLooper()).idle();
        }
    }

    List<LatLng> markerPositions() {
        return map.getMarkers().stream().map(Marker::getPosition).toList();
    }

    RecyclerView carsList() {
        // Idles first, so pending adapter changes are laid out before the rows are read.
        shadowOf(getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.cars_list);
    }

    List<String> carNames() {
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out, which is enough for the few cars these
        // tests add.
        for (int i = 0; i < carsList().getChildCount(); i++) {
            names.add(((TextView) carsList().getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String str(int id) {
        return activity.getString(id);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the car menu of the details panel and taps an item. */
    void clickCarMenu(int itemId) {
        activity.findViewById(R.id.action_car_menu).performClick();
        shadowOf(getMainLooper()).idle();
        // The car menu opens as a popup whose content is a ListView of MenuItems. Tapping the row
        // whose item id matches is the same as choosing it.
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Position and id are both passed as i.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + itemId + " in the car menu");
    }

    static long now() {
        // In seconds, the unit the store's positions use.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void carsOnMapAndListAfterNoDataRetryCachedForNextStartAndReloaded() throws Exception {
        // The account has no cars yet, so the first download finds nothing and the no-data
        // snackbar shows.
        open();
        assertTrue(activity.mNoDataSnackbar.isShownOrQueued());
        // Added with a null IMEI, so it is not this phone's car.
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        // The list shows userName when it is set, so the van appears as "Blue van".
        van.userName = "Blue van";
        store.addPosition(van.id, BIRCH_2.latitude, BIRCH_2.longitude, now() - 600);
        store.addCar(USER, "CD-456", null); // no position yet
        // The retry timer runs on real time, so the test polls until it has queued the next
        // download.
        TestSupport.waitFor("the retried download", () -> background.hasQueuedTasks());
        runBackground();
        // The extra second lets the snackbar's dismissal finish before it is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.mNoDataSnackbar.isShownOrQueued());
        assertEquals(Arrays.asList("Blue van", "CD-456"), carNames());
        // Only the van has a position, so the map has one marker and CD-456 appears only in the
        // list.
        assertEquals(Arrays.asList(BIRCH_2), markerPositions());

        // the next start shows the stored cars at once, then the download replaces them
        store.addPosition(van.id, MILL_3.latitude, MILL_3.longitude, now() - 60);
        start();
        // Before any task runs, the new screen shows the cars stored by the last download, with
        // the van still at BIRCH_2.
        assertEquals(Arrays.asList("Blue van", "CD-456"), carNames());
        assertEquals(Arrays.asList(BIRCH_2), markerPositions());
        runBackground();
        // The download moves the van's marker to its newer position at MILL_3.
        assertEquals(Arrays.asList(MILL_3), markerPositions());

        store.addCar(USER, "EF-789", null);
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        runBackground();
        // The toolbar's reload downloads again and picks up EF-789.
        assertEquals(3, carsList().getAdapter().getItemCount());
        store.addCar(USER, "GH-000", null);
        carsList().getChildAt(0).performClick();
        clickCarMenu(R.id.action_reload);
        runBackground();
        // The reload in the car menu of the details panel does the same and picks up GH-000.
        assertEquals(4, carsList().getAdapter().getItemCount());
    }

    @Test
    public void carDetailsFromListAndMarker() throws Exception {
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        van.userName = "Blue van";
        // 330 s back is shown as "5 minutes ago".
        store.addPosition(van.id, BIRCH_2.latitude, BIRCH_2.longitude, now() - 330);
        // the truck is where the phone last sent its position, 1353 m north of the van
        StubStore.Car truck = store.addCar(USER, "CD-456", null);
        // 7500 s back, that is 2 h 5 min, is shown as "2 hours ago".
        store.addPosition(truck.id, 49.207286, BIRCH_2.longitude, now() - 7500);
        Position mine = new PositionsDatasource().create(
                new Position(String.valueOf(now()), 49.207286, BIRCH_2.longitude, 0.0, "gps", 5f));
        // Marking this stored position as the last one sent makes it the "last position" that the
        // distances are measured from.
        prefs().edit().putLong("state_sender_last_sent_id", mine.id).commit();
        open();

        // The first row is the van.
        carsList().getChildAt(0).performClick();
        assertEquals("Blue van", activity.getTitle().toString());
        assertEquals("Blue van", text(R.id.name));
        assertEquals("5 minutes ago", text(R.id.ago));
        assertEquals("1 km 353 m from your last position", text(R.id.location));

        // The second marker is the truck, which stands exactly where the phone last was.
        map.performMarkerClick(map.getMarkers().get(1));
        assertEquals("CD-456", activity.getTitle().toString());
        assertEquals("2 hours ago", text(R.id.ago));
        assertEquals("At your location", text(R.id.location));
    }

    @Test
    public void historyOfTodayYesterdayAndCustomRange() throws Exception {
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        // t is today at 10 o'clock, keeping the current minutes and seconds, in seconds.
        long t = day.getTimeInMillis() / 1000;
        store.addPosition(van.id, 49.19, 16.60, t - 86400); // yesterday
        // The two points of yesterday are 60 s apart and yield no stop title below.
        store.addPosition(van.id, 49.19, 16.61, t - 86340);
        // today: 6 minutes at Birch Lane 2, a drive, 10 minutes at Mill Road 3
        for (int s : new int[] {0, 180, 360, 600, 840, 1200, 1500, 1800}) {
            // s of 0, 180 and 360 are at BIRCH_2 (6 minutes) and 1200 to 1800 at MILL_3 (10
            // minutes). 600 and 840 fall between, at 49.206 and 49.2084. That makes 8 points in
            // all.
            LatLng p = s <= 360 ? BIRCH_2 : s >= 1200 ? MILL_3 : new LatLng(49.2 + s / 1e5, 16.6);
            store.addPosition(van.id, p.latitude, p.longitude, t + s);
        }
        open();
        start(); // from the stored cars: no retry of the first start's empty list comes in between
        runBackground();
        carsList().getChildAt(0).performClick();

        MainActivity.DateFilterDialog dialog = openHistory();
        dialog.save.performClick(); // no period yet
        assertEquals(str(R.string.invalid_date_range), toast());
        dialog.dismiss();
        history(R.id.radio_today);
        history(R.id.radio_today); // a second range while the first one loads
        // The second request is refused with a toast while the first is still queued.
        assertEquals(str(R.string.please_wait_operation), toast());
        runBackground();
        // Today's track holds all 8 of today's points and none of yesterday's.
        assertEquals(8, map.getPolylines().get(0).getPoints().size());
        // The track is drawn in the first colour of R.array.markers.
        assertEquals(activity.getResources().getIntArray(R.array.markers)[0], map.getPolylines().get(0).getColor());
        assertEquals(Arrays.asList("Birch Lane 2, Eastbrook (6 min)", "Mill Road 3, Millford (10 min)"), stopTitles());

        history(R.id.radio_yesterday);
        runBackground();
        assertEquals(1, map.getPolylines().size()); // the earlier track is gone
        // Yesterday's two points form the whole track.
        assertEquals(Arrays.asList(new LatLng(49.19, 16.60), new LatLng(49.19, 16.61)), map.getPolylines().get(0).getPoints());
        assertTrue(stopTitles().isEmpty());

        dialog = openHistory();
        dialog.findViewById(R.id.radio_custom).performClick();
        day.add(Calendar.DATE, -1);
        pickDate(dialog.customStart, day);
        day.add(Calendar.DATE, 1);
        pickDate(dialog.customEnd, day);
        dialog.save.performClick();
        runBackground();
        // From yesterday through today the track holds 2 + 8 = 10 points, with today's 2 stops.
        assertEquals(10, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, stopTitles().size());

        // the details are closed while a range loads: the car's next range loads all the same
        history(R.id.radio_yesterday);
        // The details close while the yesterday range is still queued.
        activity.closeDetails();
        runBackground();
        carsList().getChildAt(0).performClick();
        history(R.id.radio_today);
        runBackground();
        // After the details are reopened, today's range still loads its 8 points.
        assertEquals(8, map.getPolylines().get(0).getPoints().size());
    }

    MainActivity.DateFilterDialog openHistory() {
        activity.findViewById(R.id.action_history).performClick();
        // The history button opens the dialog as the latest dialog, so the caller can work with
        // its fields.
        return (MainActivity.DateFilterDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the history dialog, picks a period and saves. */
    void history(int period) {
        MainActivity.DateFilterDialog dialog = openHistory();
        dialog.findViewById(period).performClick();
        dialog.save.performClick();
        // A valid period closes the dialog on save.
        assertFalse(dialog.isShowing());
    }

    static void pickDate(EditText field, Calendar day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and the picker both count months from 0, so the values pass through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the picked date to the field.
        shadowOf(getMainLooper()).idle();
    }

    /** Titles of the stop markers: the car markers have none. */
    List<String> stopTitles() {
        // Only stop markers have a title, so car markers are filtered out.
        return map.getMarkers().stream().map(Marker::getTitle).filter(t -> t != null).toList();
    }

    @Test
    public void parsersLeaveOutInvalidCarsAndRefuseMalformedAnswers() throws Exception {
        // Of the three cars, id 0 and the empty reg_name are left out, so one remains.
        assertEquals(1, new CarsParser("<cars><car id=\"7\" reg_name=\"AB-123\"/><car id=\"0\" reg_name=\"NO-ID\"/>"
                + "<car id=\"8\" reg_name=\"\"/></cars>").readAll().size());
        try {
            // A cut answer throws XmlPullParserException rather than giving a partial list.
            new CarsParser("<cars><car id=\"7\" reg_name=\"AB\"").readAll();
            throw new AssertionError("read a cut answer");
        } catch (XmlPullParserException expected) {
            // refused
        }
        // The activity is constructed without setup, only to reach its inner tasks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // The timer exists once the activity is constructed and is cancelled so it cannot fire
        // during the test.
        main.mPositionsGetterTimer.cancel();
        // Each task's parse returns null for a cut answer.
        assertNull(main.new HistoryGetterTask(null).parse("<history><num lat=\"49.1\" lon="));
        assertNull(main.new StopPointsGetterTask(null).parse("<stops><num lat=\"49.1\" lon="));
    }

    @Test
    public void positionRequestFromCarMenu() throws Exception {
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        open();
        carsList().getChildAt(0).performClick();
        clickCarMenu(R.id.action_request_location);
        runBackground();
        assertEquals(str(R.string.position_request_sent), toast());
        // The store counts the request on the van.
        assertEquals(1, van.locationRequests);

        van.removed = true; // the server no longer has it
        clickCarMenu(R.id.action_request_location);
        runBackground();
        // With the car removed on the server, the request is answered with the failure toast.
        assertEquals(str(R.string.position_request_failed), toast());
    }

    @Test
    public void addressSearchMarksPickedCandidate() throws Exception {
        open();
        // Opens the search bar in the action bar.
        shadowOf(activity).clickMenuItem(R.id.action_search_address);
        pickCandidate("birch lane 8", "Birch Lane 8, Eastbrook"); // comes with its coordinates
        assertEquals(1, map.getMarkers().size());
        assertEquals("Birch Lane 8, Eastbrook", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(49.195480, 16.607030), map.getMarkers().get(0).getPosition());

        // a street's coordinates are looked up by its id; its marker replaces the earlier one
        pickCandidate("harbour road", "Harbour Road, Eastbrook");
        // The street's coordinates come from a second call, so the test polls for the new marker.
        TestSupport.waitFor("the looked-up address", () -> map.getMarkers().size() == 1
                && "Harbour Road, Eastbrook".equals(map.getMarkers().get(0).getTitle()));
        LatLng street = map.getMarkers().get(0).getPosition();
        // The street's marker sits at the mean of its three points, in both latitude and
        // longitude.
        assertEquals((49.191230 + 49.190620 + 49.189940) / 3, street.latitude, 1e-6);
        assertEquals((16.611450 + 16.613870 + 16.616020) / 3, street.longitude, 1e-6);

        // no candidates: a toast, and the search bar closes with its marker
        search("nowhere street");
        TestSupport.waitFor("the no-results toast", () -> str(R.string.overview_no_addresses_found).equals(toast()));
        // With no candidates, the earlier marker is removed as well.
        assertTrue(map.getMarkers().isEmpty());
    }

    void search(String text) {
        EditText field = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.address_search);
        field.setText(text);
        // The search action of the keyboard starts the search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The fragment tag under which the candidates dialog is shown.
     */
    static final String CANDIDATES = "fragment_dialog_address_candidates";

    /** Searches for the text and taps the candidate row showing the address. */
    void pickCandidate(String text, String address) throws Exception {
        search(text);
        // The search does not go through the paused executor, so the test polls for the dialog
        // instead of running tasks.
        TestSupport.waitFor("the candidates", () -> activity.getSupportFragmentManager().findFragmentByTag(CANDIDATES) != null);
        pick(address);
    }

    /** Taps the row of the open candidates dialog that shows the address. */
    void pick(String address) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CANDIDATES);
        // Looks through the rows laid out in the dialog's list. A row is found only if it is among
        // them.
        RecyclerView rows = (RecyclerView) dialog.getDialog().findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.textViewItem)).getText().toString())) {
                row.performClick();
                // Idles so the tap's result reaches the map.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no candidate " + address);
    }

    @Test
    public void addressSearchOutlivesATurnedScreenNoServerAndLeaving() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Every error that reaches RxJava's global handler is collected here and asserted empty
        // later.
        RxJavaPlugins.setErrorHandler(unhandled::add); // on a phone, an error nobody handles ends the app
        // Kept so it can be stopped and started again below.
        StubServer server = StubServer.ensureStarted();
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        store.addPosition(van.id, BIRCH_2.latitude, BIRCH_2.longitude, now()); // no download retries
        open();
        shadowOf(activity).clickMenuItem(R.id.action_search_address);
        search("harbour road");
        TestSupport.waitFor("the candidates", () -> activity.getSupportFragmentManager().findFragmentByTag(CANDIDATES) != null);
        // The candidates dialog must survive recreation of the activity.
        controller.recreate(); // the screen is turned: the candidates are still there
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Runs the recreated activity's first download.
        runBackground();
        pick("Harbour Road, Eastbrook");
        // Two markers: the van and the picked street.
        TestSupport.waitFor("the looked-up address", () -> map.getMarkers().size() == 2);

        // no server: a street's coordinates and a search both fail, and the map is usable again
        shadowOf(activity).clickMenuItem(R.id.action_search_address);
        search("harbour road");
        TestSupport.waitFor("the candidates", () -> activity.getSupportFragmentManager().findFragmentByTag(CANDIDATES) != null);
        // From here on, both the street look-up and the new search get no answer.
        server.stop();
        try {
            pick("Harbour Road, Eastbrook");
            search("birch lane");
            View loading = activity.findViewById(R.id.loading_indicator_map);
            // The loading indicator goes away once the failed search has finished.
            TestSupport.waitFor("the failed search", () -> loading.getVisibility() == View.GONE);
            // The pause and idle give late errors time to reach the handler before the check.
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
            assertEquals(Arrays.asList(), unhandled);
            // After the failures the candidates dialog is still open and usable.
            assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CANDIDATES)).getDialog().isShowing());
        } finally {
            // Restarted with NanoHTTPD's default read timeout as a daemon, so later tests find it
            // running.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }

        // the map is left while a search runs: its answer is not shown on the gone screen
        ShadowToast.reset();
        search("nowhere street");
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        // About one second of polling, time for the search's answer to come back.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // No toast means the answer was not shown on the destroyed screen.
        assertNull(toast());
    }

    @Test
    public void childModeShowsOnlyThePhonesLastStoredPosition() throws Exception {
        StubStore.Car van = store.addCar(USER, "AB-123", null);
        store.addPosition(van.id, BIRCH_2.latitude, BIRCH_2.longitude, now());
        // In child mode the server's car is not shown, although it has a position.
        prefs().edit().putBoolean(MainActivity.PREF_KEY_CHILD_MODE, true).commit();
        open();
        // The phone has no stored position yet, so there is no data.
        assertTrue(activity.mNoDataSnackbar.isShownOrQueued());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(0, carsList().getAdapter().getItemCount());

        // the tracking service stores the phone's fixes; the retry shows the latest by time
        PositionsDatasource positions = new PositionsDatasource();
        positions.create(new Position(String.valueOf(now()), MILL_3.latitude, MILL_3.longitude, 0.0, "gps", 5f));
        // The second position is stored later but is 60 s older, so MILL_3 is the latest by time.
        positions.create(new Position(String.valueOf(now() - 60), BIRCH_2.latitude, 16.5, 0.0, "gps", 5f));
        // The retry timer runs on real time, so the test polls for the marker.
        TestSupport.waitFor("the retried look-up", () -> map.getMarkers().size() == 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the latest position by time is marked, not the one stored last.
        assertEquals(MILL_3, map.getMarkers().get(0).getPosition());
        assertFalse(activity.mNoDataSnackbar.isShownOrQueued());
    }

    @Test
    public void sosAsksAndSaysNotImplemented() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_sos);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.do_you_want_send_sos),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming closes the dialog and toasts that the feature is not implemented.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(str(R.string.this_feature_is_not_implemented_yet), toast());
    }
}
