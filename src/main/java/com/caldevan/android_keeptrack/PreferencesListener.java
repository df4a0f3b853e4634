package com.caldevan.android_keeptrack;

/**
 * A listener for preferences activity
 */
public interface PreferencesListener {
    /**
     * Requires retrieving an access to the preferences
     */
    void showAccessControlPreferencesFragment(boolean passwordRequired);

    /**
     * Requires retrieving an access to the preferences
     */
    void showTrackingPreferencesFragment(boolean passwordRequired);

    /**
     * Locks the preferences
     */
    void lock();

    /**
     * Requires unlocking the preferences to authorize any change
     */
    void showSettingsLockedFragment();

    /**
     * Declared next to lock() without a contract of its own, so its meaning comes from the
     * implementing class.
     */
    void lockSettings();

    /**
     * Log out of device
     */
    void logout();

    /**
     * Shows the Headers Fragment (With the list of other categories of preferences)
     */
    void showHeadersFragment();

    /**
     * Shows Scheduler custom preference screen dialog settings
     */
    void showSchedulerPreferences();


}
