/*
 * Hosts the settings sections in one fragment container. HeadersFragment lists the sections, and
 * onSectionSelected maps a list position or the extra_section value to a fragment. showSection
 * swaps that fragment in and pushes a back stack entry. Password-guarded sections go through
 * passwordAsked, which parks the section in mPendingSection and pushes the lock screen; onUnlocked
 * then clears the settings lock and opens the parked section. While the activity is resumed, a
 * receiver forwards the tracking service's broadcasts to the dashboard, found by its tag. The
 * events and locations lists read their rows through this activity's listener methods.
 */
package com.caldevan.android_keeptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.caldevan.android_keeptrack.database.CarsDatasource;
import com.caldevan.android_keeptrack.database.EventsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.caldevan.android_keeptrack.fragments.AccessControlPreferencesFragment;
import com.caldevan.android_keeptrack.fragments.DashboardFragment;
import com.caldevan.android_keeptrack.fragments.EventsFragment;
import com.caldevan.android_keeptrack.fragments.LocationsFragment;
import com.caldevan.android_keeptrack.fragments.LockScreenFragment;
import com.caldevan.android_keeptrack.fragments.TrackingPreferencesFragment;
import com.caldevan.android_keeptrack.fragments.WorkHoursFragment;
import com.caldevan.android_keeptrack.services.TrackingService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Settings screen: the list of sections, each opened in the one container with back returning to
 * the list. "extra_section" opens a section at once (0 is the dashboard).
 */
public class SettingsActivity extends BaseActivity implements PreferencesListener,
        DashboardFragment.DashboardListener, EventsFragment.EventsListListener,
        LocationsFragment.StoredLocationsListener {

    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Read only in onCreate on a fresh start; a missing extra yields -1, which leaves just the
     * list showing.
     */
    public static final String EXTRA_SECTION = "extra_section";
    /**
     * true while the settings are locked: changing them asks for the password first.
     */
    public static final String KEY_LOCK_SETTINGS = "lock_settings";

    // Sections, in the order of the list
    public static final int SECTION_DASHBOARD = 0;
    public static final int SECTION_TRACKING = 1;
    public static final int SECTION_WORK_HOURS = 2;
    public static final int SECTION_ACCESS_CONTROL = 3;
    public static final int SECTION_LOCATIONS = 4;
    public static final int SECTION_EVENTS = 5;
    /**
     * These values are also the row positions of HeadersFragment, whose click passes the position
     * straight to onSectionSelected. The strings there must stay in this order.
     */
    public static final int SECTION_LOGOUT = 6;

    /**
     * Used as both the fragment tag and the back stack name of the dashboard. onTrackingBroadcast
     * finds the dashboard only through this tag.
     */
    private static final String TAG_DASHBOARD = "dashboard";

    /**
     * The section waiting behind the settings lock screen, or -1.
     */
    private int mPendingSection = -1;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
     * lost; the status request in onResume makes up for that.
     */
    private BroadcastReceiver trackingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTrackingBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity already shows the lock screen.
        if (locked) return;

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings_title);

        // Runs after every push or pop, so going back to the list or the dashboard restores their
        // titles.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The other sections set their own title when they resume.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof HeadersFragment) {
                    setTitle(R.string.settings_title);
                } else if (fragment instanceof DashboardFragment) {
                    setTitle(R.string.settings_section_dashboard);
                }
            }
        });

        // On recreation the fragment manager restores the fragments and the back stack itself.
        // Adding the list again would put a second list in the container, and applying the extra
        // again would open the section twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new HeadersFragment())
                    .commit();

            // For example, extra 4 opens the locations over the list, so back returns to the list
            // rather than leaving the activity.
            int section = getIntent().getIntExtra(EXTRA_SECTION, -1);
            if (section >= 0) {
                onSectionSelected(section);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(MainActivity.BROADCAST_TRACKING_STARTED);
        filter.addAction(MainActivity.BROADCAST_TRACKING_STOPPED);
        filter.addAction(MainActivity.BROADCAST_TRACKING_DATA);
        filter.addAction(MainActivity.BROADCAST_TRACKING_STATUS);
        // Pairs with the unregister in onPause; registering twice without it would deliver each
        // broadcast twice.
        registerReceiver(trackingBroadcastReceiver, filter);
        // The answer sets the dashboard's start/stop button after broadcasts missed while paused.
        sendBroadcast(new Intent(TrackingService.BROADCAST_REQUEST_STATUS));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(trackingBroadcastReceiver);

        super.onPause();
    }

    /**
     * Passes the service's started, stopped, status and data broadcasts to the dashboard while its
     * view exists.
     */
    public void onTrackingBroadcast(Intent intent) {
        // The dashboard can sit on the back stack with its view destroyed, or not exist at all. In
        // either case there is nothing to update.
        DashboardFragment dashboard =
                (DashboardFragment) getSupportFragmentManager().findFragmentByTag(TAG_DASHBOARD);
        if (dashboard == null || dashboard.getView() == null) return;

        String action = intent.getAction();
        // A status broadcast counts as started only when the state extra is true. A false or
        // missing state falls to the stopped branch, and any other action falls to the data
        // branch. For example, a status with state false calls onTrackingStopped.
        boolean statusActive = intent.getBooleanExtra(MainActivity.EXTRA_TRACKING_STATUS_STATE, false);
        if (MainActivity.BROADCAST_TRACKING_STARTED.equals(action)
                || (MainActivity.BROADCAST_TRACKING_STATUS.equals(action) && statusActive)) {
            dashboard.onTrackingStarted();
        } else if (MainActivity.BROADCAST_TRACKING_STOPPED.equals(action)
                || MainActivity.BROADCAST_TRACKING_STATUS.equals(action)) {
            dashboard.onTrackingStopped();
        } else {
            dashboard.printLinesOnScreen(
                    intent.getStringExtra(TrackingService.EXTRA_TRACKING_DATA_CONNECTIONS),
                    intent.getStringExtra(TrackingService.EXTRA_TRACKING_DATA_UNSENT_POSITIONS),
                    intent.getStringExtra(TrackingService.EXTRA_TRACKING_DATA_CONNECTION_STATE),
                    intent.getStringExtra(TrackingService.EXTRA_TRACKING_DATA_SATELLITES));
        }
    }

    /**
     * Values outside 0 to 6 match no case and do nothing.
     */
    public void onSectionSelected(int section) {
        switch (section) {
            case SECTION_DASHBOARD:
                // The dashboard is the only section added with a tag, which is what lets
                // onTrackingBroadcast reach it.
                showSection(DashboardFragment.newInstance(), TAG_DASHBOARD);
                break;
            case SECTION_TRACKING:
                // Sections picked from the list always pass true, so the settings lock applies to
                // them.
                showTrackingPreferencesFragment(true);
                break;
            case SECTION_WORK_HOURS:
                showSchedulerPreferences();
                break;
            case SECTION_ACCESS_CONTROL:
                showAccessControlPreferencesFragment(true);
                break;
            case SECTION_LOCATIONS:
                showLocationsFragment();
                break;
            case SECTION_EVENTS:
                showEventsFragment();
                break;
            case SECTION_LOGOUT:
                logout();
                break;
        }
    }

    /**
     * Replace leaves one section in the container at a time. The back stack entry is named after
     * the tag, which is null for every section except the dashboard.
     */
    private void showSection(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Shows the settings lock screen instead of the section when the password is required and the
     * settings are locked; the section opens once the password is right (onUnlocked).
     */
    private boolean passwordAsked(boolean passwordRequired, int section) {
        // getLockStatus defaults to false, so settings that were never locked never ask for the
        // password.
        if (passwordRequired && getLockStatus()) {
            mPendingSection = section;
            // The lock screen is pushed like a section. onUnlocked pops exactly this entry before
            // opening the pending section.
            showSettingsLockedFragment();
            return true;
        }
        return false;
    }

    @Override
    public void showAccessControlPreferencesFragment(boolean passwordRequired) {
        // Callers passing false, such as the listener after the password was accepted, open the
        // section directly.
        if (!passwordAsked(passwordRequired, SECTION_ACCESS_CONTROL)) {
            showSection(new AccessControlPreferencesFragment(), null);
        }
    }

    @Override
    public void showTrackingPreferencesFragment(boolean passwordRequired) {
        if (!passwordAsked(passwordRequired, SECTION_TRACKING)) {
            showSection(new TrackingPreferencesFragment(), null);
        }
    }

    @Override
    public void lock() {
        // The field stops this activity from acting unlocked, and the stored STATE_LOCKED value
        // carries the locked state to activities created later.
        locked = true;
        settings.edit().putBoolean(STATE_LOCKED, true).apply();

        // The container is hidden so the open section does not show behind the lock screen.
        findViewById(R.id.container).setVisibility(View.GONE);
        showLockScreenFragment();

        // Back to the map, created again behind its own lock screen (BaseActivity.onCreate).
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task, this one
        // included, instead of stacking a new map on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void showSettingsLockedFragment() {
        showSection(LockScreenFragment.newInstance(), null);
    }

    @Override
    public void lockSettings() {
        // The list is shown again right after, so the open access control section closes. Reaching
        // it again now goes through passwordAsked.
        settings.edit().putBoolean(KEY_LOCK_SETTINGS, true).apply();
        Toast.makeText(this, R.string.settings_now_locked, Toast.LENGTH_SHORT).show();

        // Access control itself is behind the password from now on.
        showHeadersFragment();
    }

    /**
     * The app's lock screen unlocks the app (BaseActivity); the settings lock screen unlocks the
     * settings and opens the section that asked for the password.
     */
    @Override
    public void onUnlocked() {
        // When locked is true, the app's own lock screen was answered. When mPendingSection is -1,
        // no settings lock screen is waiting. Both cases go to BaseActivity. For example, after
        // asking for tracking (1) with the app unlocked, the code continues below.
        if (locked || mPendingSection < 0) {
            super.onUnlocked();
            return;
        }

        // Once cleared, passwordAsked lets every section through until lockSettings sets the flag
        // again.
        settings.edit().putBoolean(KEY_LOCK_SETTINGS, false).apply();

        // The section is reset before it is reopened so that a later onUnlocked cannot reopen it.
        // The pop removes the lock screen entry first, so back from the section returns to the
        // list.
        int section = mPendingSection;
        mPendingSection = -1;
        getSupportFragmentManager().popBackStack();
        onSectionSelected(section);
    }

    @Override
    public void logout() {
        // Tracking stops before the credentials and cars are deleted, and the login screen starts
        // only after that.
        sendStopTrackBroadcast();
        deleteUserCredentials();
        new CarsDatasource().deleteAll();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity of the task, so back cannot return to
        // the settings of the signed-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void showHeadersFragment() {
        // A null name with INCLUSIVE pops every entry. The list added in onCreate without a back
        // stack entry is what remains.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showSchedulerPreferences() {
        showSection(new WorkHoursFragment(), null);
    }

    @Override
    public boolean getLockStatus() {
        // A missing key reads as unlocked.
        return settings.getBoolean(KEY_LOCK_SETTINGS, false);
    }

    @Override
    public void showLocationsFragment() {
        showSection(LocationsFragment.newInstance(), null);
    }

    @Override
    public void showEventsFragment() {
        showSection(EventsFragment.newInstance(), null);
    }

    @Override
    public ArrayList<Event> getEvents(Date date, int maxHour) {
        // A new datasource is created on each call. maxHour limits the day's rows, with 23 meaning
        // the whole day.
        return new EventsDatasource().findAllByDate(date, maxHour);
    }

    @Override
    public ArrayList<Position> getLocations(Date date, int maxHour) {
        return new PositionsDatasource().findAllByDate(date, maxHour);
    }

    @Override
    public String getEventTitle(String type, int status) {
        // Types not listed below fall to the default case and show raw. For example, an unknown
        // type T with status 3 reads "T (3)".
        switch (type) {
            case Event.TYPE_WORK_TIME:
                return getString(status == Event.WORK_TIME_STATUS_STARTED
                        ? R.string.event_work_time_started : R.string.event_work_time_ended);
            case Event.TYPE_LOGIN:
                return getString(status == Event.LOGIN_STATUS_IN
                        ? R.string.event_login_in : R.string.event_login_out);
            case Event.TYPE_NO_MOVEMENT:
                return getString(status == Event.NO_MOVEMENT_STATUS_STARTED
                        ? R.string.event_no_movement_started : R.string.event_no_movement_ended);
            case Event.TYPE_LOCATION_TIMEOUT:
                return getString(status == Event.LOCATION_TIMEOUT_W_LOCATION
                        ? R.string.event_location_timeout_w_location : R.string.event_location_timeout_wo_location);
            case Event.TYPE_LOCATION_SERVICES:
                return getString(status == Event.LOCATION_SERVICES_ON
                        ? R.string.event_location_services_on : R.string.event_location_services_off);
            case Event.TYPE_DATA_SERVICES:
                return getString(status == Event.DATA_SERVICES_ON
                        ? R.string.event_data_services_on : R.string.event_data_services_off);
            case Event.TYPE_SERVICE_STATE:
                return getString(status == Event.SERVICE_STATE_STATUS_STARTED
                        ? R.string.event_service_started : R.string.event_service_stopped);
            case Event.TYPE_BATTERY_LEVEL:
                // Here the status is the level itself, passed as the format argument instead of
                // being compared to a constant.
                return getString(R.string.event_battery_level, status);
            case Event.TYPE_BATTERY_SAVING_MODE:
                return getString(status == Event.BATTERY_SAVING_MODE_STATUS_LOW_BATTERY
                        ? R.string.event_battery_saving_low : R.string.event_battery_saving_okay);
            case Event.TYPE_SERVER_ERROR:
                return getString(R.string.event_server_error);
            case Event.TYPE_LOCATION_REQUEST:
                return getString(R.string.event_location_request);
            default:
                // Keeps unknown events visible instead of dropping them from the list.
                return type + " (" + status + ")";
        }
    }

    /**
     * The list of sections, in the order of the SECTION_ constants.
     */
    public static class HeadersFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The index of each string is its SECTION_ value; the click handler relies on this.
            String[] sections = new String[] {
                    getString(R.string.settings_section_dashboard),
                    getString(R.string.title_tracking_preferences),
                    getString(R.string.work_hours_settings),
                    getString(R.string.title_access_control_preferences),
                    getString(R.string.debug_locations),
                    getString(R.string.debug_events),
                    getString(R.string.settings_section_logout)
            };
            setListAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, sections));
        }

        /**
         * The row position is used directly as the section number.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ((SettingsActivity) getActivity()).onSectionSelected(position);
        }
    }
}
