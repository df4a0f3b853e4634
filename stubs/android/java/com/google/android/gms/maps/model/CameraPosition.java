/*
 * Stand-in for the Google Maps model class of the same name. The served play-services-maps needs
 * Google Play services on the device, which the host (Robolectric) lacks, so its map never
 * becomes ready; this plain class holds only what the app's code uses (zoom) and the camera
 * target that the stand-in GoogleMap moves.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks: its centre and zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
