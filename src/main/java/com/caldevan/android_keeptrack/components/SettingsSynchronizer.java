/*
 * Sends a fixed set of local settings to the server under server-side names. The constructor maps
 * each server name to a PreferenceWrapper, which reads one local preference with its default and
 * turns the value into text. While listening, a change to a mapped preference stores its change
 * time and schedules a delayed upload on the main looper. A persisted flag makes changes made in
 * the meantime share that pending upload. The upload builds a JSON array of key, value and change
 * time on a worker thread, and schedules a retry when the server answers with any status other
 * than OK.
 */
package com.caldevan.android_keeptrack.components;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.WorkTime;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SettingsSynchronizer implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Persisted flag that is true while an upload is pending; scheduleServerUpdate reads it, and
     * performServerUpdate clears it.
     */
    public static final String KEY_STATE_SCHEDULED = "state_server_update_scheduled";
    /**
     * Prefix for the per-preference keys that hold the time in milliseconds of the last recorded
     * change.
     */
    public static final String KEY_PREFIX_STATE_PREF_CHANGED_SINCE = "state_pref_changed_";

    public static final int SERVER_UPDATE_DELAY = 30 * 1000; // 30 seconds
    public static final int SERVER_UPDATE_RETRY_DELAY = 10 * 60 * 1000; // 10 minutes

    private static final String TAG = SettingsSynchronizer.class.getName();

    private Context context;
    private SharedPreferences settings;

    /**
     * Keyed by server setting name; onSharedPreferenceChanged and getSettingsJSON both iterate
     * over it.
     */
    private Map<String, PreferenceWrapper> keys = new HashMap<>();

    /**
     * Reads one local preference for upload. Each subclass's getValue supplies the default used
     * when the preference is unset, and getLastModified returns the change time stored by
     * onSharedPreferenceChanged, or 0 if none was stored.
     */
    public abstract class PreferenceWrapper {

        protected String key;
        protected SharedPreferences preferences;

        public PreferenceWrapper(String key) {
            this.key = key;
            this.preferences = SettingsSynchronizer.this.context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        }

        public abstract String getValue();

        public String getKey() {
            return this.key;
        }

        public Long getLastModified() {
            return this.preferences.getLong(KEY_PREFIX_STATE_PREF_CHANGED_SINCE + this.key, 0);
        }

    }

    public SettingsSynchronizer(Context context) {
        this.context = context;
        this.settings = this.context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);

        // Tracking.Enabled
        keys.put("Tracking.Enabled", new PreferenceWrapper("tracking_enabled") {
            @Override
            public String getValue() {
                return String.valueOf(preferences.getBoolean(key, true));
            }
        });

        // Tracking.Location.Interval
        keys.put("Tracking.Location.Interval", new PreferenceWrapper("locpref") {
            @Override
            public String getValue() {
                return String.valueOf(preferences.getInt(key, 30000));
            }
        });

        // Sending.Interval
        keys.put("Sending.Interval", new PreferenceWrapper("listpref") {
            @Override
            public String getValue() {
                return String.valueOf(preferences.getInt(key, 60000));
            }
        });

        // BatterySaving.Enabled
        keys.put("BatterySaving.Enabled", new PreferenceWrapper("battery_low") {
            @Override
            public String getValue() {
                return String.valueOf(preferences.getBoolean(key, false));
            }
        });

        // Tracking.Scheduler.Enabled
        keys.put("Tracking.Scheduler.Enabled", new PreferenceWrapper("wt_enabled") {
            @Override
            public String getValue() {
                return String.valueOf(preferences.getBoolean(key, false));
            }
        });

        // Tracking.Scheduler.Day.{1..7}.{Enabled,Start,End}
        for (int i = WorkTime.MON; i <= WorkTime.SUN; i++) {
            final int index = i;

            keys.put("Tracking.Scheduler.Day." + index + ".Enabled", new PreferenceWrapper("wt_day_enabled_" + index) {
                @Override
                public String getValue() {
                    return String.valueOf(preferences.getBoolean(key, true));
                }
            });

            keys.put("Tracking.Scheduler.Day." + index + ".Start", new PreferenceWrapper("wt_day_start_" + index) {
                @Override
                public String getValue() {
                    // An unset start time is sent as the text "null", since String.valueOf turns a
                    // null reference into that word.
                    return String.valueOf(preferences.getString(key, null));
                }
            });

            keys.put("Tracking.Scheduler.Day." + index + ".End", new PreferenceWrapper("wt_day_end_" + index) {
                @Override
                public String getValue() {
                    return String.valueOf(preferences.getString(key, null));
                }
            });

        }
    }

    /**
     * Must be called before change times are recorded or uploads scheduled;
     * stopListeningForSettingsChanges undoes it.
     */
    public void startListeningForSettingsChanges() {
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    public void stopListeningForSettingsChanges() {
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String devicePreferenceKey) {

        // Linear search over the values, because the map is keyed by server name rather than local
        // key. The change-time and scheduled-flag writes below also reach this listener, but they
        // match no wrapper key, so they do not trigger it again.
        for (Map.Entry<String, PreferenceWrapper> entry : keys.entrySet()) {
            if (entry.getValue().getKey().equals(devicePreferenceKey)) {
                Log.d(TAG, "synced preference " + devicePreferenceKey + " has changed");
                this.settings.edit().putLong(KEY_PREFIX_STATE_PREF_CHANGED_SINCE + devicePreferenceKey, (new Date()).getTime()).apply();
                scheduleServerUpdate(SERVER_UPDATE_DELAY);
                break;
            }
        }
    }

    /**
     * Schedules a server update if one isn't scheduled already.
     * Only one update can be scheduled at a time. This is controlled by the KEY_STATE_SCHEDULED
     * preference: every time a synced setting changes the application tries scheduling
     * an update. If there is one scheduled already, no new one is scheduled.
     */
    public void scheduleServerUpdate(int delay) {
        if (!settings.getBoolean(KEY_STATE_SCHEDULED, false)) {
            setIsUpdateScheduled(true);
            // The Handler on the main looper runs the update on the main thread after delay
            // milliseconds, from whichever thread schedules it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    performServerUpdate();
                }
            }, delay);
        } else {
            Log.w(TAG, "tried scheduling a server update but there is one scheduled already");
        }
    }

    private void setIsUpdateScheduled(boolean state) {
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putBoolean(KEY_STATE_SCHEDULED, state);
        editor.apply();
    }

    public void performServerUpdate() {
        // Without the permission nothing is sent and no retry is scheduled; the flag is cleared, so
        // the next synced change schedules again.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            // The request runs on its own thread because the scheduled call arrives on the main
            // thread.
            Thread thread = new Thread(() -> {
                try {
                    String json = getSettingsJSON();
                    setIsUpdateScheduled(false); // allow scheduling again right away so a change made while the request runs is not left behind
                    SkyFMSApiClient apiClient = new SkyFMSApiClient(context);
                    final SkyFMSApiClient.SkyFMSResult result = apiClient.callSendSettings(json);

                    // A retry follows after SERVER_UPDATE_RETRY_DELAY; a null result or an
                    // IOException schedules none.
                    if (result != null && result.code != HttpURLConnection.HTTP_OK) {
                        scheduleServerUpdate(SERVER_UPDATE_RETRY_DELAY);
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Problem sending settings to the server", e);
                    Crashlytics.logException(e);
                }
            });

            thread.start();
        } else {
            setIsUpdateScheduled(false);
            Log.w(TAG, "settings not sent to server because we dont have read_phone_state permission");
        }
    }

    public String getSettingsJSON() throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(json));
        writer.setIndent("  ");
        writer.beginArray();
        // HashMap iteration has no fixed order, so the order of entries in the array can vary
        // between uploads.
        for (Map.Entry<String, PreferenceWrapper> entry : keys.entrySet()) {
            writer.beginObject();
            writer.name("key").value(entry.getKey());
            writer.name("value").value(entry.getValue().getValue());
            // since is in seconds, and a setting with no recorded change reports 0.
            writer.name("since").value(entry.getValue().getLastModified() / 1000);
            writer.endObject();
        }
        writer.endArray();
        writer.close();
        return json.toString();
    }

}
