/*
 * Builds a settings screen from an XML resource whose values live in the private "MYPREFS" store,
 * and gives each of three known keys a fixed summary text. Clicks on the "locked" and
 * "lock_settings" entries are passed to the host activity through PreferencesListener, which
 * onAttach takes from the activity before onCreate runs. While the fragment is attached it listens
 * to the same store and resets a summary when its key changes. onDetach drops the listener and
 * unregisters.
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

/**
 * Fragment controlling the shared preferences for the access control of the app
 *
 */
public class AccessControlPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferencesListener mListener;

    private SharedPreferences mPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Name and mode must be set before addPreferencesFromResource, so the entries read and
        // write "MYPREFS" and not the default preferences file.
        getPreferenceManager().setSharedPreferencesName("MYPREFS");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Add the preferences from the given XML resource
        addPreferencesFromResource(R.xml.pref_access_control);
        // With readAgain false the XML defaults are applied once for this store, so values already
        // saved are not replaced.
        PreferenceManager.setDefaultValues(getActivity(), "MYPREFS", Context.MODE_PRIVATE, R.xml.pref_access_control, false);

        mPreferences = getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        // Registration here is matched by the unregister call in onDetach.
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        setSummary("pref_child_mode");
        setSummary("lock_settings");
        setSummary("locked");

        Preference lockAppPref = findPreference("locked");
        lockAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // mListener was set in onAttach, so the host activity does the actual locking.
                mListener.lock();
                return true;
            }
        });

        Preference lockSettingsPref = findPreference("lock_settings");
        lockSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.lockSettings();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_access_control_preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to the store can arrive when the fragment is not attached, and findPreference
        // would then have no screen to search.
        if (isAdded() && !isDetached()) {
            setSummary(key);
        }
    }

    /**
     * Keys without an entry on this screen, or keys outside the three cases, are ignored. The
     * summary text is fixed and does not depend on the stored value.
     */
    public void setSummary(String key) {
        Preference pref = findPreference(key);
        if (pref != null)
            switch (key) {
                case "pref_child_mode":
                    pref.setSummary(R.string.child_mode_desc);
                    break;
                case "lock_settings":
                    pref.setSummary(R.string.lock_settings_desc);
                    break;
                case "locked":
                    pref.setSummary(R.string.lock_app_desc);
                    break;
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PreferencesListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message so a host that lacks PreferencesListener fails at attach
            // time, not later on a click.
            throw new ClassCastException(activity.toString()
                    + " must implement PreferencesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
