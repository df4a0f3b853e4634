/*
 * Gson model of one street candidate; its "lon" key maps to lng, and it is Serializable so it can
 * be put in a Bundle.
 */
package com.caldevan.android_keeptrack.locationFinder;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StreetListItem implements Serializable {
    Long awid;
    String text;
    Double lat;
    @SerializedName("lon")
    Double lng;
}
