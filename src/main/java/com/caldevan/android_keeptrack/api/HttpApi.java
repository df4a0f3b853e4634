package com.caldevan.android_keeptrack.api;

import com.caldevan.android_keeptrack.App;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.locationFinder.GeocodeWebservice;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Process-wide Retrofit client on R.string.base_url. The XML converter comes first: it takes the
 * plain classes (the coordinates answer) and declines List types, which go on to Gson (the
 * candidate list).
 */
public class HttpApi {
    private static HttpApi instance;

    private final Retrofit retrofit;
    private GeocodeWebservice geocodeWebservice;

    private HttpApi() {
        retrofit = new Retrofit.Builder()
                .baseUrl(App.getAppContext().getString(R.string.base_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized HttpApi getInstance() {
        if (instance == null) {
            instance = new HttpApi();
        }
        return instance;
    }

    public synchronized GeocodeWebservice getGeocodeWebservice() {
        if (geocodeWebservice == null) {
            geocodeWebservice = retrofit.create(GeocodeWebservice.class);
        }
        return geocodeWebservice;
    }
}
