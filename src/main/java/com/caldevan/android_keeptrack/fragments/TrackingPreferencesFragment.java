/*
 * Shows the tracking preferences defined in R.xml.pref_tracking and stores them in the private
 * MYPREFS file, keeping each preference's summary text in line with its stored value. onCreate
 * points the manager at that file, writes the defaults, registers the fragment as a change
 * listener and fills the summaries once. Later changes arrive through onSharedPreferenceChanged
 * and go to setSummary. Tapping the work-time entry asks the host activity, through
 * PreferencesListener, to show the scheduler preferences.
 */
package com.caldevan.android_keeptrack.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.caldevan.android_keeptrack.PreferencesListener;
import com.caldevan.android_keeptrack.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TrackingPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = TrackingPreferencesFragment.class.getName();

    /**
     * Set in onAttach and used by the work-time click; cleared in onDetach.
     */
    private PreferencesListener mListener;
    /**
     * Read by setSummary for current values; the change listener registered on it in onCreate is
     * removed in onDetach.
     */
    private SharedPreferences mPreferences;

    /**
     * Public so other classes can use the key; setSummary has no case for it, so calling it with
     * this key leaves the summary unchanged.
     */
    public static final String KEY_APPS_LOGGER_PERMISSION = "apps_logger_permission";

    public TrackingPreferencesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Name and mode must be set before addPreferencesFromResource, so the inflated preferences
        // read and write MYPREFS.
        getPreferenceManager().setSharedPreferencesName("MYPREFS");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        this.addPreferencesFromResource(R.xml.pref_tracking);
        // With readAgain false, defaults are written only the first time, and values the user
        // already set are kept.
        PreferenceManager.setDefaultValues(this.getActivity(), "MYPREFS", Context.MODE_PRIVATE, R.xml.pref_tracking, false);

        mPreferences = getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        setSummary("tracking_enabled");
        setSummary("battery_low");
        setSummary("locpref");
        setSummary("listpref");
        setSummary("wt_enabled");
        setSummary(KEY_APPS_LOGGER_PERMISSION);

        Preference workTimePref = findPreference("wt_enabled");
        // Returning true marks the click as handled.
        workTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.showSchedulerPreferences();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_tracking_preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Skips the update when the fragment is not attached, since getString and findPreference
        // need a live fragment.
        if (isAdded() && !isDetached()) {
            setSummary(key);
        }
    }

    public void setSummary(String key) {
        Preference pref = findPreference(key);
        boolean enabled;

        // Zero fields are left out, and a Duration converts only to hours and smaller, so 90000 ms
        // prints "1m30s" and one day prints "24h".
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("d")
                .appendHours()
                .appendSuffix("h")
                .appendMinutes()
                .appendSuffix("m")
                .appendSeconds()
                .appendSuffix("s")
                .toFormatter();

        // Keys not on this screen find no preference and are ignored.
        if (pref != null) {
            switch (key) {
                case "tracking_enabled":
                case "wt_enabled":
                    enabled = mPreferences.getBoolean(key, false);

                    if (enabled) {
                        pref.setSummary(R.string.enabled);
                    }
                    else {
                        pref.setSummary(R.string.disabled);
                    }
                    break;

                case "locpref":
                    // Stored in milliseconds; the 30000 default shows as the every text followed
                    // by "30s".
                    int locationInterval = mPreferences.getInt(key, 30000);

                    pref.setSummary(
                            getString(R.string.every) + " "
                            +
                            periodFormatter.print( (new Duration(locationInterval)).toPeriod() )
                    );


                    break;

                case "listpref":
                    // The 60000 default prints as "1m".
                    int serverInterval = mPreferences.getInt(key, 60000);

                    String serverIntervalSummary = getString(R.string.every) + " " + periodFormatter.print( (new Duration(serverInterval)).toPeriod());

                    // A stored 0, also the default, means there has been no run yet, so no date is
                    // added.
                    Long lastSent = mPreferences.getLong("state_sender_last_run_date", 0);
                    if (lastSent != 0) {
                        // Formatted in the device's default time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        serverIntervalSummary += " (" + getString(R.string.last_run) + " " + dateFormat.format(new Date(lastSent)) + ")";
                    }

                    pref.setSummary(serverIntervalSummary);

                    break;
                case "battery_low":
                    enabled = mPreferences.getBoolean(key, false);

                    if (enabled) {
                        pref.setSummary(R.string.will_stop_if_battery_less_than_x);
                    }
                    else {
                        pref.setSummary(R.string.disabled);
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with a message that names the activity.
            mListener = (PreferencesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PreferencesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removed here because onCreate registered it on the same SharedPreferences instance.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
