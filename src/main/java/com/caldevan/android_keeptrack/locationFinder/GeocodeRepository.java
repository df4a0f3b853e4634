/*
 * Singleton that turns the geocode web service from HttpApi into RxJava streams. findAddress
 * returns the candidate streets for a search text and already subscribes on the IO scheduler.
 * getLocation turns a coordinate response into a LatLng and drops responses missing either value,
 * so its stream can complete without emitting anything.
 */
package com.caldevan.android_keeptrack.locationFinder;

import com.google.android.gms.maps.model.LatLng;
import com.caldevan.android_keeptrack.api.HttpApi;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GeocodeRepository {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final GeocodeRepository instance = new GeocodeRepository();
    private GeocodeRepository(){}

    public static GeocodeRepository getInstance(){
        return instance;
    }

    public Observable<List<StreetListItem>> findAddress(String search){
        return HttpApi.getInstance().getGeocodeWebservice()
                .getCandidates(search)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Does not pick a scheduler itself; callers such as AddressResultsDialogFragment add
     * subscribeOn.
     */
    public Observable<LatLng> getLocation(Long id){
        return HttpApi.getInstance().getGeocodeWebservice()
                .getCoordinates(id)
                .filter(locationResponse -> locationResponse.lat != null && locationResponse.lng != null)
                .map(locationResponse -> new LatLng(locationResponse.lat, locationResponse.lng));
    }
}
