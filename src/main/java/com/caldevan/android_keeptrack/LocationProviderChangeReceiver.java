/*
 * Reacts to a broadcast by checking whether GPS or network location is enabled, storing a matching
 * location-services event, and then asking tracking to start.
 */
package com.caldevan.android_keeptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.caldevan.android_keeptrack.database.EventsDatasource;

import java.util.Date;

public class LocationProviderChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Event locationServicesEvent;
        // Either provider being enabled counts as ON; only both off gives OFF.
        if (isGPSOn || isNetworkOn) {
            locationServicesEvent = new Event(new Date(),
                    Event.TYPE_LOCATION_SERVICES, Event.LOCATION_SERVICES_ON);
        } else {
            locationServicesEvent = new Event(new Date(),
                    Event.TYPE_LOCATION_SERVICES, Event.LOCATION_SERVICES_OFF);
        }
        // The event is stored before the start broadcast is sent, and the broadcast goes out
        // whichever state was found.
        new EventsDatasource().create(locationServicesEvent);
        final Intent i = new Intent("com.caldevan.keeptrack.BROADCAST_TRACK_START");
        context.sendBroadcast(i);
    }


}
