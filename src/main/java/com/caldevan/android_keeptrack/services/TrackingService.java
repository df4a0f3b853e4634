/*
 * Runs as a sticky background service that decides, on every trigger, whether location updates
 * should run, and stores each fix as a Position. Broadcast receivers, preference changes and two
 * repeating Handler runnables all lead into checkTrackingState. That method derives the
 * restriction reason, writes events for changed conditions and calls setTrackingState to request
 * or drop updates and to broadcast the status. sendData starts a PositionsSender round and at most
 * one EventsSenderTask at a time. Server answers return through onServerAnswer, either from the
 * task or from the sender writing its last sent id to the preferences, and they feed the
 * dashboard's data broadcast.
 */
package com.caldevan.android_keeptrack.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonWriter;
import com.caldevan.android_keeptrack.Event;
import com.caldevan.android_keeptrack.MainActivity;
import com.caldevan.android_keeptrack.NetworkCheckReceiver;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.WorkTime;
import com.caldevan.android_keeptrack.components.PositionsSender;
import com.caldevan.android_keeptrack.components.SettingsSynchronizer;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;
import com.caldevan.android_keeptrack.database.EventsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.caldevan.android_keeptrack.filters.AccuracyFilter;
import com.caldevan.android_keeptrack.filters.SpikesFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background tracking: records location fixes while tracking is enabled and allowed (location
 * services on, battery not low in battery-saving mode, inside the work time schedule), sends the
 * stored positions and events to the server, and reports its state with broadcasts.
 */
public class TrackingService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = TrackingService.class.getName();

    /**
     * The receivers registered in onCreate react only to these exact action strings.
     */
    public static final String BROADCAST_TRACK_START = "com.caldevan.keeptrack.BROADCAST_TRACK_START";
    public static final String BROADCAST_TRACK_STOP = "com.caldevan.keeptrack.BROADCAST_TRACK_STOP";
    public static final String BROADCAST_REQUEST_STATUS = "com.caldevan.keeptrack.BROADCAST_REQUEST_STATUS";
    public static final String ACTION_LOCATION_REQUEST = "com.caldevan.keeptrack.locationService.action_location_request";

    /**
     * String extras of MainActivity.BROADCAST_TRACKING_DATA, in the order of
     * DashboardFragment.printLinesOnScreen; a missing value is left out (the dashboard shows "?").
     */
    public static final String EXTRA_TRACKING_DATA_CONNECTIONS = MainActivity.BROADCAST_TRACKING_DATA + ".connections";
    public static final String EXTRA_TRACKING_DATA_UNSENT_POSITIONS = MainActivity.BROADCAST_TRACKING_DATA + ".unsent_positions";
    public static final String EXTRA_TRACKING_DATA_CONNECTION_STATE = MainActivity.BROADCAST_TRACKING_DATA + ".connection_state";
    public static final String EXTRA_TRACKING_DATA_SATELLITES = MainActivity.BROADCAST_TRACKING_DATA + ".satellites";

    /**
     * KEY_SERVICE_ACTIVE mirrors whether updates are running and is rewritten only on a change, so
     * a started or stopped event is written once per transition. KEY_TRACKING_ENABLED is the
     * user's on/off switch, flipped by the start and stop broadcasts.
     */
    public static final String KEY_SERVICE_ACTIVE = "service_active";
    public static final String KEY_TRACKING_ENABLED = "tracking_enabled";

    /**
     * Battery percentage under which tracking stops while "battery_low" is on; the string
     * will_stop_if_battery_less_than_x names the same level.
     */
    public static final int BATTERY_LOW_LEVEL = 15;

    /**
     * In milliseconds: how often the work time schedule is checked.
     */
    public static final int WORK_TIME_CHECK_INTERVAL = 60 * 1000;
    /**
     * In milliseconds: how soon a location request tries again while the previous send runs.
     */
    public static final int SENDER_BUSY_RETRY_DELAY = 1000;

    /**
     * Controls the service through its start and stop broadcasts.
     */
    public interface TrackingServiceController {
        void sendStartTrackBroadcast();
        void sendStopTrackBroadcast();
    }

    /**
     * Holds the tracking switches, the interval preferences and SettingsSynchronizer's scheduled
     * flag, all read from here.
     */
    private SharedPreferences settings;
    private LocationManager mLocationManager;
    private Handler mHandler;
    private PositionsSender mPositionsSender;
    private SettingsSynchronizer mSettingsSynchronizer;
    private PositionsDatasource mPositionsDatasource;
    private EventsDatasource mEventsDatasource;

    // null until the first check, so that check always reports the state
    private Boolean mActive;
    /**
     * 0 means no restriction; otherwise it holds the TRACKING_STATUS_REASON value chosen by
     * checkTrackingState.
     */
    private int mReason = 0;
    // the provider and interval the location updates were requested with, null when not requested
    private String mProvider;
    private int mLocationInterval;
    // the not restricted state, so a restriction found at the first check writes its event
    private boolean mBatteryLow = false;
    private boolean mWorkTimeNow = true;

    /**
     * Counts server answers of every kind, no answer (-1) and error codes included, because
     * onServerAnswer increments before it branches.
     */
    private int mConnections = 0;
    /**
     * Null until the first server answer, and the dashboard extra is left out while it is null.
     */
    private String mConnectionState;
    /**
     * Null when the last stored fix had no satellites extra.
     */
    private Integer mSatellites;
    /**
     * Time of the last stored fix, in the Location's milliseconds, used to drop a fix that is
     * already stored; 0 before any fix.
     */
    private long mLastFixTime;
    /**
     * Stops a second EventsSenderTask from starting while one runs; onPostExecute clears it.
     */
    private boolean mSendingEvents = false;

    /**
     * Receives the periodic updates requested in requestLocationUpdates. It only stores the fix;
     * sending is left to the timed round.
     */
    private LocationListener mLocationListener = new SimpleLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            storeLocation(location);
        }
    };

    // a location request waiting for the running send to finish
    private Runnable mLocationRequestRunnable = new Runnable() {
        @Override
        public void run() {
            sendData(true);
        }
    };

    /**
     * Receives the one-off fix asked for by onLocationRequest. It stores the fix first so that the
     * fresh fix is the last position sendData(true) includes.
     */
    private LocationListener mSingleLocationListener = new SimpleLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            storeLocation(location);
            sendData(true);
        }
    };

    private BroadcastReceiver mTrackStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch is written before the check because checkTrackingState reads it from the
            // preferences; the write also reaches onSharedPreferenceChanged, which checks once
            // more.
            settings.edit().putBoolean(KEY_TRACKING_ENABLED, true).apply();
            checkTrackingState();
        }
    };

    private BroadcastReceiver mTrackStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            settings.edit().putBoolean(KEY_TRACKING_ENABLED, false).apply();
            checkTrackingState();
        }
    };

    private BroadcastReceiver mStatusRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendStatusBroadcast();
        }
    };

    private BroadcastReceiver mLocationRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocationRequest();
        }
    };

    private BroadcastReceiver mInternetOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the connection is back, a round starts without the last position, the same as a
            // timed round.
            sendData(false);
        }
    };

    // battery changes and location provider changes
    private BroadcastReceiver mConditionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent
            // at once and this runs an extra check then.
            checkTrackingState();
        }
    };

    private Runnable mSendingRunnable = new Runnable() {
        @Override
        public void run() {
            // The listpref interval is read again on each repost, so a changed value takes effect
            // here too.
            sendData(false);
            mHandler.postDelayed(this, getInterval("listpref", 60000));
        }
    };

    private Runnable mWorkTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // The work schedule sends no broadcast of its own, so this check is what starts and
            // stops tracking at its edges; an edge can be noticed up to one interval late.
            checkTrackingState();
            mHandler.postDelayed(this, WORK_TIME_CHECK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        settings = getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The Handler uses the main looper, so the runnables share one thread with the receivers
        // and location listeners.
        mHandler = new Handler(Looper.getMainLooper());
        mPositionsDatasource = new PositionsDatasource();
        mEventsDatasource = new EventsDatasource();

        mPositionsSender = new PositionsSender(this);
        mPositionsSender.setFilter(new AccuracyFilter(this));
        mPositionsSender.setFilter(new SpikesFilter(this));

        // tracking is on until stopped (SettingsSynchronizer's default); stored so that the
        // preference screen shows the same
        if (!settings.contains(KEY_TRACKING_ENABLED)) {
            settings.edit().putBoolean(KEY_TRACKING_ENABLED, true).apply();
        }

        mSettingsSynchronizer = new SettingsSynchronizer(this);
        // an update scheduled by an ended process was lost with it, but its stored flag would
        // block every later one: schedule it again
        if (settings.getBoolean(SettingsSynchronizer.KEY_STATE_SCHEDULED, false)) {
            settings.edit().putBoolean(SettingsSynchronizer.KEY_STATE_SCHEDULED, false).apply();
            mSettingsSynchronizer.scheduleServerUpdate(SettingsSynchronizer.SERVER_UPDATE_DELAY);
        }
        mSettingsSynchronizer.startListeningForSettingsChanges();
        // The listener is registered only after the defaults above are written, so those writes do
        // not start this service's own checks.
        settings.registerOnSharedPreferenceChangeListener(this);

        registerReceiver(mTrackStartReceiver, new IntentFilter(BROADCAST_TRACK_START));
        registerReceiver(mTrackStopReceiver, new IntentFilter(BROADCAST_TRACK_STOP));
        registerReceiver(mStatusRequestReceiver, new IntentFilter(BROADCAST_REQUEST_STATUS));
        registerReceiver(mLocationRequestReceiver, new IntentFilter(ACTION_LOCATION_REQUEST));
        registerReceiver(mInternetOkReceiver, new IntentFilter(NetworkCheckReceiver.BROADCAST_INTERNET_OK));
        IntentFilter conditionsFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        conditionsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mConditionsReceiver, conditionsFilter);

        // mActive is still null here, so this first check always broadcasts the status. The two
        // loops are then posted with a full first delay instead of running at once.
        checkTrackingState();
        mHandler.postDelayed(mSendingRunnable, getInterval("listpref", 60000));
        mHandler.postDelayed(mWorkTimeRunnable, WORK_TIME_CHECK_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed. That
        // runs onCreate again, which re-schedules the settings update and re-checks the state.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pending runnables are removed first so that none runs after the receivers are gone.
        mHandler.removeCallbacks(mSendingRunnable);
        mHandler.removeCallbacks(mWorkTimeRunnable);
        mHandler.removeCallbacks(mLocationRequestRunnable);
        unregisterReceiver(mTrackStartReceiver);
        unregisterReceiver(mTrackStopReceiver);
        unregisterReceiver(mStatusRequestReceiver);
        unregisterReceiver(mLocationRequestReceiver);
        unregisterReceiver(mInternetOkReceiver);
        unregisterReceiver(mConditionsReceiver);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        mSettingsSynchronizer.stopListeningForSettingsChanges();
        // Only a pending single fix is dropped here; setTrackingState(false, 0) below removes the
        // periodic listener and also records and broadcasts the stopped state.
        mLocationManager.removeUpdates(mSingleLocationListener);
        setTrackingState(false, 0);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key names no single setting, so nothing is rechecked.
        if (key == null) return;
        switch (key) {
            case KEY_TRACKING_ENABLED:
            case "battery_low":
            case "locpref":
            case WorkTime.STATE_WORK_TIME_ENABLED:
                checkTrackingState();
                break;
            case "listpref":
                // The round is removed and posted again so the new interval counts from now, not
                // after the remaining old delay.
                mHandler.removeCallbacks(mSendingRunnable);
                mHandler.postDelayed(mSendingRunnable, getInterval("listpref", 60000));
                break;
            case PositionsSender.STATE_LAST_SENT_ID:
                // written by the sender once the server has accepted a chunk of positions
                onServerAnswer(HttpURLConnection.HTTP_OK);
                break;
        }
    }

    /**
     * Interval preferences are int milliseconds written by the dashboard's spinners.
     */
    private int getInterval(String key, int defaultValue) {
        // A value stored with another type makes getInt throw ClassCastException, and the default
        // is kept then; a missing listpref likewise gives 60000.
        int interval = defaultValue;
        try {
            interval = settings.getInt(key, defaultValue);
        } catch (ClassCastException cce) {}
        return interval;
    }

    private boolean isLocationAvailable() {
        // Needs the fine location permission and at least one of the GPS and network providers;
        // without the permission the provider checks are not made.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Battery percentage from the sticky ACTION_BATTERY_CHANGED intent, -1 when unknown.
     */
    private int getBatteryLevel() {
        // A null receiver only reads the sticky intent and registers nothing.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division rounds down: level 30 of scale 200 gives 15, which is not below
        // BATTERY_LOW_LEVEL, while 29 of 200 gives 14, which is.
        return level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }

    /**
     * Works out whether to track and why not, writes the events of the changed restrictions and
     * starts or stops the location updates.
     */
    private void checkTrackingState() {
        int batteryLevel = getBatteryLevel();
        // An unknown level (-1) never counts as low, so a missing battery reading cannot stop
        // tracking.
        boolean batteryLow = settings.getBoolean("battery_low", false)
                && batteryLevel >= 0 && batteryLevel < BATTERY_LOW_LEVEL;
        WorkTime workTime = new WorkTime(settings);
        // A disabled schedule counts as work time, so only an enabled one can stop tracking.
        boolean workTimeNow = !workTime.isEnabled() || workTime.isWorkTimeNow();

        // Events are written only when a flag changes. Since the flags start unrestricted, a low
        // battery found at the first check writes its event, while an okay battery writes none.
        if (batteryLow != mBatteryLow) {
            mBatteryLow = batteryLow;
            mEventsDatasource.create(new Event(new Date(), Event.TYPE_BATTERY_SAVING_MODE, batteryLow ?
                    Event.BATTERY_SAVING_MODE_STATUS_LOW_BATTERY : Event.BATTERY_SAVING_MODE_STATUS_OKAY_BATTERY));
        }
        if (workTimeNow != mWorkTimeNow) {
            mWorkTimeNow = workTimeNow;
            // The stored flag follows the schedule even when it is disabled, but an event is
            // written only for an enabled one. Disabling the schedule while outside work time
            // therefore sets the flag back to true without an event.
            if (workTime.isEnabled()) {
                mEventsDatasource.create(new Event(new Date(), Event.TYPE_WORK_TIME, workTimeNow ?
                        Event.WORK_TIME_STATUS_STARTED : Event.WORK_TIME_STATUS_ENDED));
            }
        }

        // The reasons are tested in a fixed order and only the first that applies is reported:
        // with location off and the battery low, the reason is location services.
        int reason = 0;
        if (settings.getBoolean(KEY_TRACKING_ENABLED, true)) {
            if (!isLocationAvailable()) {
                reason = MainActivity.TRACKING_STATUS_REASON_LOCATION_SERVICES;
            } else if (batteryLow) {
                reason = MainActivity.TRACKING_STATUS_REASON_BATTERY;
            } else if (!workTimeNow) {
                reason = MainActivity.TRACKING_STATUS_REASON_WORK_TIME;
            }
            setTrackingState(reason == 0, reason);
        } else {
            // A stop by the user reports reason 0, the same as an unrestricted start; only the
            // active flag tells them apart.
            setTrackingState(false, 0);
        }
    }

    /**
     * It is called on every check, so each step acts only on a change: updates are re-requested as
     * needed, the stored flag, its event and the started or stopped broadcast change only on a
     * transition, and the status goes out on a new state or reason.
     */
    private void setTrackingState(boolean active, int reason) {
        if (active) {
            requestLocationUpdates();
        } else if (mProvider != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mProvider = null;
        }

        // The stored flag outlives the process, so after a restart with tracking still on, no new
        // started event or broadcast is written.
        if (settings.getBoolean(KEY_SERVICE_ACTIVE, false) != active) {
            settings.edit().putBoolean(KEY_SERVICE_ACTIVE, active).apply();
            mEventsDatasource.create(new Event(new Date(), Event.TYPE_SERVICE_STATE, active ?
                    Event.SERVICE_STATE_STATUS_STARTED : Event.SERVICE_STATE_STATUS_STOPPED));
            sendBroadcast(new Intent(active ? MainActivity.BROADCAST_TRACKING_STARTED : MainActivity.BROADCAST_TRACKING_STOPPED));
        }

        // The null test comes first because mActive != active unboxes mActive.
        if (mActive == null || mActive != active || mReason != reason) {
            mActive = active;
            mReason = reason;
            sendStatusBroadcast();
        }
    }

    /**
     * (Re)requests the updates when the provider to use or the locpref interval has changed; GPS
     * is used when it is on, else the network provider.
     */
    private void requestLocationUpdates() {
        // GPS is taken whenever it is on; otherwise the network provider is used, and
        // checkTrackingState reaches here only when one of the two is enabled.
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        int interval = getInterval("locpref", 30000);
        // For example, turning GPS off while tracking switches the provider to network and
        // replaces the request, while an unchanged provider and interval leave the running request
        // alone.
        if (!provider.equals(mProvider) || interval != mLocationInterval) {
            Log.i(TAG, "requesting location updates from " + provider + " every " + interval + " ms");
            mLocationManager.removeUpdates(mLocationListener);
            // A minimum distance of 0 lets fixes come by time alone, and the main looper delivers
            // them on the service's thread.
            mLocationManager.requestLocationUpdates(provider, interval, 0, mLocationListener, Looper.getMainLooper());
            mProvider = provider;
            mLocationInterval = interval;
        }
    }

    private void sendStatusBroadcast() {
        Intent intent = new Intent(MainActivity.BROADCAST_TRACKING_STATUS);
        // Before the first check mActive is null and is reported as inactive.
        intent.putExtra(MainActivity.EXTRA_TRACKING_STATUS_STATE, mActive != null && mActive);
        intent.putExtra(MainActivity.EXTRA_TRACKING_STATUS_REASON, mReason);
        sendBroadcast(intent);
    }

    private void sendTrackingDataBroadcast() {
        Position last = mPositionsDatasource.getLast();
        // The unsent count runs from the sender's last sent id to the newest stored id, as
        // PositionsDatasource.getCount counts it; an empty store gives 0.
        int unsent = last != null ? mPositionsDatasource.getCount(mPositionsSender.getLastSentId(), last.id) : 0;

        Intent intent = new Intent(MainActivity.BROADCAST_TRACKING_DATA);
        intent.putExtra(EXTRA_TRACKING_DATA_CONNECTIONS, String.valueOf(mConnections));
        intent.putExtra(EXTRA_TRACKING_DATA_UNSENT_POSITIONS, String.valueOf(unsent));
        if (mConnectionState != null) {
            intent.putExtra(EXTRA_TRACKING_DATA_CONNECTION_STATE, mConnectionState);
        }
        if (mSatellites != null) {
            intent.putExtra(EXTRA_TRACKING_DATA_SATELLITES, String.valueOf(mSatellites));
        }
        sendBroadcast(intent);
    }

    /**
     * Stores a fix as a Position whose time is in unix seconds.
     */
    private void storeLocation(Location location) {
        Log.d(TAG, "location from " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude());
        // the same fix can reach both listeners
        if (location.getTime() == mLastFixTime) return;
        mLastFixTime = location.getTime();
        Bundle extras = location.getExtras();
        // The satellite count is reset on each stored fix, so a fix without the extra clears the
        // previous value.
        mSatellites = extras != null && extras.containsKey("satellites") ? extras.getInt("satellites") : null;
        // Location time is in epoch milliseconds; dividing by 1000 truncates, so 1500000000999 is
        // stored as "1500000000".
        mPositionsDatasource.create(new Position(String.valueOf(location.getTime() / 1000),
                location.getLatitude(), location.getLongitude(), (double) location.getSpeed(),
                location.getProvider(), location.getAccuracy()));
        sendTrackingDataBroadcast();
    }

    /**
     * Takes a fresh fix and sends at once, the last position included; sends at once when no fix
     * can be taken.
     */
    private void onLocationRequest() {
        // The request is written as an event even when no fix can be taken.
        mEventsDatasource.create(new Event(new Date(), Event.TYPE_LOCATION_REQUEST, 0));
        if (isLocationAvailable()) {
            String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                    LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // The fix arrives at mSingleLocationListener, which stores it and sends; until it
            // comes, only the timed rounds send.
            mLocationManager.requestSingleUpdate(provider, mSingleLocationListener, Looper.getMainLooper());
        } else {
            sendData(true);
        }
    }

    /**
     * A sending round: the tracking state re-checked, the unsent positions (filtered) and the
     * unsent events sent.
     */
    private void sendData(boolean includeLastPosition) {
        // Checking first makes the state and its events current before this round sends them.
        checkTrackingState();
        // Only one positions send runs at a time. A request that wants the last position retries
        // every SENDER_BUSY_RETRY_DELAY until the sender is free, replacing any pending retry,
        // while a timed round is simply skipped.
        if (mPositionsSender.isFinished()) {
            mPositionsSender.fetchUnsentPositions(includeLastPosition);
            mPositionsSender.send();
        } else if (includeLastPosition) {
            mHandler.removeCallbacks(mLocationRequestRunnable);
            mHandler.postDelayed(mLocationRequestRunnable, SENDER_BUSY_RETRY_DELAY);
        } else {
            Log.w(TAG, "positions sender is still running");
        }
        if (!mSendingEvents) {
            mSendingEvents = true;
            new EventsSenderTask().execute();
        }
    }

    private void onServerAnswer(int code) {
        // Every answer is counted. 200 shows as ok, -1 as no answer, and any other code is put
        // into the error string.
        mConnections++;
        if (code == HttpURLConnection.HTTP_OK) {
            mConnectionState = getString(R.string.service_connection_ok);
        } else if (code == -1) {
            mConnectionState = getString(R.string.service_connection_no_answer);
        } else {
            mConnectionState = getString(R.string.service_connection_error, code);
        }
        sendTrackingDataBroadcast();
    }

    /**
     * Generates a JSON representation of events, written like PositionsSender.positionsToJSON
     * @param events the events to be represented as JSON
     * @return a JSON string with each event's time (unix seconds), type, status and description
     */
    public static String eventsToJSON(ArrayList<Event> events) throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The JsonWriter writes through an OutputStreamWriter into a byte buffer; close() below
        // flushes it so toString sees every byte.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(json));
        writer.setIndent("  ");
        writer.beginArray();
        for (Event event : events) {
            writer.beginObject();
            // Event time is a Date; getTime() / 1000 gives whole unix seconds.
            writer.name("time").value(event.time.getTime() / 1000);
            writer.name("type").value(event.type);
            writer.name("status").value(event.status);
            // A null description is written as JSON null.
            writer.name("description").value(event.description);
            writer.endObject();
        }
        writer.endArray();
        writer.close();

        return json.toString();
    }

    /**
     * Sends the unsent events and marks them sent on a 200 answer. Result: null when nothing was
     * sent, -1 when the server did not answer, else the answer's code.
     */
    private class EventsSenderTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer code = null;
            ArrayList<Event> events = mEventsDatasource.findAllUnsent();
            // With no unsent events or no READ_PHONE_STATE permission, no call is made and null is
            // returned, which onPostExecute does not count as an answer.
            if (events.size() > 0 && ContextCompat.checkSelfPermission(TrackingService.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    SkyFMSApiClient apiClient = new SkyFMSApiClient(TrackingService.this);
                    SkyFMSApiClient.SkyFMSResult result = apiClient.callSendEvents(eventsToJSON(events));
                    // A null result is taken as no answer (-1).
                    code = result != null ? result.code : -1;
                    // Events are marked sent only on 200, so any other answer leaves them for the
                    // next round.
                    if (code == HttpURLConnection.HTTP_OK) {
                        mEventsDatasource.markAsSent(events);
                    }
                } catch (IOException e) {
                    // An IOException thrown before any answer leaves code null, so the failure is
                    // logged and reported but not counted as an answer.
                    Log.e(TAG, "Problem sending events", e);
                    Crashlytics.logException(e);
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // This runs on the main thread; the flag is cleared first so that the next sendData
            // can start a new task.
            mSendingEvents = false;
            if (code != null) {
                onServerAnswer(code);
            }
        }
    }

    /**
     * Empty provider and status callbacks, for the API levels where they are not defaulted.
     */
    private abstract static class SimpleLocationListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
