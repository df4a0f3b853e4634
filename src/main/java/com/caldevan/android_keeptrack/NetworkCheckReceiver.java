/*
 * Turns connectivity-change broadcasts into a data-services event stored through EventsDatasource
 * and an app-wide internet-OK or no-internet broadcast, so other components can react to the
 * network state.
 */
package com.caldevan.android_keeptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.caldevan.android_keeptrack.database.EventsDatasource;

import java.util.Date;

public class NetworkCheckReceiver extends BroadcastReceiver {

    public static final String BROADCAST_INTERNET_OK = "com.caldevan.keeptrack.BROADCAST_INTERNET_OK";
    public static final String BROADCAST_NO_INTERNET = "com.caldevan.keeptrack.BROADCAST_NO_INTERNET";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so nothing is stored or sent.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing extra defaults to false, which is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Event event;
            if (!noConnectivity) {
                event = new Event(new Date(),
                        Event.TYPE_DATA_SERVICES, Event.DATA_SERVICES_ON);
                final Intent i = new Intent(BROADCAST_INTERNET_OK);
                context.sendBroadcast(i);
            } else {
                event = new Event(new Date(),
                        Event.TYPE_DATA_SERVICES, Event.DATA_SERVICES_OFF);
                final Intent i = new Intent(BROADCAST_NO_INTERNET);
                context.sendBroadcast(i);
            }
            // The event is stored only after the matching broadcast has been sent, in either
            // state.
            new EventsDatasource().create(event);
        }
    }
}
