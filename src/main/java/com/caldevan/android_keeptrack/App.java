package com.caldevan.android_keeptrack;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. Keeps the application context so classes without
 * a context of their own (DatabaseHelper) can reach it.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return App.context;
    }
}
