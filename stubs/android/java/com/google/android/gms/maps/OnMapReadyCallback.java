/*
 * Stand-in for the Google Maps interface of the same name. The served play-services-maps needs
 * Google Play services on the device, which the host (Robolectric) lacks, so its map never
 * becomes ready; SupportMapFragment.getMapAsync of this stand-in calls it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
