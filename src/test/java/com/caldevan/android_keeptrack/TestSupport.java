package com.caldevan.android_keeptrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.caldevan.android_keeptrack.components.SkyFMSApiClient;
import com.caldevan.android_keeptrack.database.DatabaseWrapper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Shared set-up of the tests: the server stand-in, the phone and waiting for real network work. */
public final class TestSupport {

    public static final String IMEI = "356938035643809";

    private TestSupport() {
    }

    /**
     * Starts the server stand-in, clears its store and the app's database, gives the phone an
     * IMEI and grants the permissions the user would grant.
     */
    public static Application phone() throws Exception {
        StubServer.ensureStarted();
        StubServer.store().clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        SQLiteDatabase db = DatabaseWrapper.getDatabase();
        for (String table : new String[] {"stops", "events", "cars", "apps"}) {
            db.delete(table, null, null);
        }
        return app;
    }

    /** Gives the server an account and the app its credentials and a session, as sign-in does. */
    public static void signIn(Context app, String user, String password) throws Exception {
        StubServer.store().addAccount(user, password);
        app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).edit()
                .putString(LoginActivity.KEY_USERNAME, user).putString(LoginActivity.KEY_PASSWORD, password).commit();
        assertTrue(new SkyFMSApiClient(app).callLogin().isSuccessful());
    }

    /** Runs the main looper until the condition holds, while background threads do real work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
