/*
 * Retrofit interface for the geocode service: getCandidates posts a street search, and
 * getCoordinates fetches the coordinates for one street id.
 */
package com.caldevan.android_keeptrack.locationFinder;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GeocodeWebservice {

    /**
     * The search text goes in the URL query as "street", not in the POST body.
     */
    @POST("index.php?tool=easyDeliver&subtool=get_address&action=getstreetlist")
    Observable<List<StreetListItem>> getCandidates(@Query(value = "street") String streetQuery);

    @GET("index.php?tool=easyDeliver&subtool=get_address&action=get_coordinates_from_address")
    Observable<LocationResponse> getCoordinates(@Query(value = "o_address_awid") Long streetId);
    // <lat :double, lon:double>
}
