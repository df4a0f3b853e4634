/*
 * Stand-in for the Google Maps class of the same name. The served play-services-maps needs
 * Google Play services on the device, which the host (Robolectric) lacks, so its map never
 * becomes ready; this plain class is a camera move, made by CameraUpdateFactory and applied by
 * the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One of: a new target and zoom (newLatLngZoom), a new zoom only (zoomTo), or the bounds to fit
 * with a padding (newLatLngBounds).
 */
public final class CameraUpdate {

    /** Side of the map's square world at zoom 0, in dp (web Mercator tiles). */
    private static final double WORLD_SIZE_DP = 256.0;
    /** Web Mercator stops at this latitude. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera position after this move, from the current one and the map view's size in
     * pixels. Bounds are centred; their zoom is the largest that fits them in the view less the
     * padding on each side (the zoom stays as it is while the view has no size).
     */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (bounds != null) {
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            float newZoom = current.zoom;
            double width = (widthPx - 2.0 * padding) / density;
            double height = (heightPx - 2.0 * padding) / density;
            if (width > 0 && height > 0) {
                double lngFraction = (ne.longitude - sw.longitude) / 360.0;
                double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
                double zoomForWidth = log2(width / WORLD_SIZE_DP / lngFraction);
                double zoomForHeight = log2(height / WORLD_SIZE_DP / latFraction);
                newZoom = (float) Math.min(zoomForWidth, zoomForHeight);
            }
            return new CameraPosition(centre, newZoom);
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
