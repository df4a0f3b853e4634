/*
 * Holds one parsed position record: latitude and longitude set from strings, a LatLng built from
 * them on request, and a timestamp parsed from text.
 */
package com.caldevan.android_keeptrack;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Line {
    // Location
    private double lon;
    private double lat;
    private LatLng loc;

    // Date and Time
    private DateTime dt;

    public double getLat() {return lat;}

    public void setLat(String sLat) {
        // Non-numeric text throws NumberFormatException.
        this.lat = Double.parseDouble(sLat);
    }

    public double getLon() {return lon;}

    public void setLon(String sLon) {
        this.lon = Double.parseDouble(sLon);
    }

    /**
     * Must run after both setters; until then getLocation returns null, and later coordinate
     * changes show up only when it runs again.
     */
    public void setLocation() {
        this.loc = new LatLng(this.lat, this.lon);
    }

    public LatLng getLocation() {
        return this.loc;
    }

    public DateTime getDateTime() {
        return this.dt;
    }

    public void setDateTime(String sDateTime) {
        // The text must match this pattern exactly, or Joda throws IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        this.dt = formatter.parseDateTime(sDateTime);
    }

    @Override
    public String toString() {
        return  "* Lat And Lon: (" + this.lat + "; " + this.lon + ")\n";
    }
}
