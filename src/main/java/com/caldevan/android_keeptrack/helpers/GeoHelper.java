package com.caldevan.android_keeptrack.helpers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoHelper {

    /**
     * Distance in metres between two points, on the WGS84 ellipsoid.
     */
    public static float getDistance(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }
}
