/*
 * Stand-in for the Crashlytics crash-reporting class of the same name, which is not served here.
 * Holds only what the app's code calls: logException, which writes the throwable to the log
 * (android.util.Log) instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = Crashlytics.class.getName();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }
}
