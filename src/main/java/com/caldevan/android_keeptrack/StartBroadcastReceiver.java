/*
 * Starts TrackingService on every broadcast it receives; the intent's action is not checked, so
 * the set of triggering broadcasts comes from how the receiver is registered.
 */
package com.caldevan.android_keeptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldevan.android_keeptrack.services.TrackingService;

public class StartBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = StartBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "starting location service...");
        context.startService(new Intent(context, TrackingService.class));
    }
}
