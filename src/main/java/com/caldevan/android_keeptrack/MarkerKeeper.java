/*
 * Keeps a two-way link between cars and their map markers, so a tapped marker finds its car and a
 * car finds its marker.
 */
package com.caldevan.android_keeptrack;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MarkerKeeper {
    private static final String TAG = MarkerKeeper.class.getName();

    private Map<Marker, Car> markersToCars;
    /**
     * Keyed by car id, so a different Car object with the same id finds the same marker.
     */
    private Map<Integer, Marker> carsToMarkers;

    public MarkerKeeper() {
        markersToCars = new HashMap<>();
        carsToMarkers = new HashMap<>();
    }

    public void put(final Car pCar, final Marker pMarker) {
        markersToCars.put(pMarker, pCar);
        carsToMarkers.put(pCar.id, pMarker);
    }

    public Marker getMarker(final Car pCar) {
        return carsToMarkers.get(pCar.id);
    }

    public Car getCar(final Marker pMarker) {
        return markersToCars.get(pMarker);
    }

    public ArrayList<Marker> toMarkerList(){
        return new ArrayList<>(carsToMarkers.values());
    }

    public void clearAll() {
        // Iterates a copy of the markers, removing each from the map before both maps are emptied.
        for (Marker m : toMarkerList()) m.remove();
        markersToCars.clear();
        carsToMarkers.clear();
    }

    public int size () {
        return markersToCars.size();
    }

}
