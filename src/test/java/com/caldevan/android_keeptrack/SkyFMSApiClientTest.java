/*
 * Robolectric tests run the API client against StubServer. The first test walks every call in
 * order of need: timezones, registration, login, adding the phone's car, uploads, then reading
 * cars, history and stops back, checking both the answer and the store. Login keeps the session
 * cookie in "MYPREFS" under KEY_COOKIE for later calls. The second test expires that session,
 * checking that MainActivity renews it quietly, and goes to LoginActivity when renewal fails.
 */
package com.caldevan.android_keeptrack;

import static com.caldevan.android_keeptrack.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.caldevan.android_keeptrack.components.PositionsSender;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;
import com.caldevan.android_keeptrack.services.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.StubStore;

/** The API client and an expired session. */
@RunWith(AppTestRunner.class)
public class SkyFMSApiClientTest {

    @Test
    public void everyCallReachesTheServerAndReturnsItsAnswer() throws Exception {
        Application app = TestSupport.phone();
        StubStore store = StubServer.store();
        SharedPreferences prefs = app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        SkyFMSApiClient client = new SkyFMSApiClient(app);

        assertEquals("Europe/Vilnius", new JSONArray(client.callGetTimezones("LT").content).getJSONObject(0).getString("name"));
        assertTrue(new JSONObject(client.callRequestRegistration("ann@example.com", "LT", "Europe/Vilnius").content)
                .getBoolean("success"));
        StubStore.Account account = store.getAccount("ann@example.com");
        assertEquals("Europe/Vilnius", account.timezone);

        // Login reads credentials from the preferences, so the new account's user and password are
        // stored first.
        prefs.edit().putString("username", account.user).putString("password", account.password).commit();
        SkyFMSApiClient.SkyFMSLoginResult login = client.callLogin();
        // NO_DEVICE, because no car is yet tied to this phone; callAddCar below adds one for IMEI.
        assertEquals("NO_DEVICE", login.content);
        assertEquals(login.sessionCookie, prefs.getString(SkyFMSApiClient.KEY_COOKIE, null));
        // The cookie is the server's cookie name, "=", then the session id.
        assertEquals(login.sessionCookie, StubServer.COOKIE_NAME + "=" + client.callGetOnlineSessionId().content);
        assertTrue(new JSONObject(client.callAddCar("Van 1").content).getBoolean("success"));
        assertEquals("Van 1", store.getPhoneCar(account.user, IMEI).regName);

        // a stop of ten minutes, an event, settings and the push registration id
        long start = 1714636800L;
        // start is in epoch seconds: positions take it as a string and the event below in
        // milliseconds; the server answers "OK" with the count of positions stored.
        assertEquals("OK 2", client.callSendPositions(PositionsSender.positionsToJSON(new ArrayList<>(Arrays.asList(
                new Position(String.valueOf(start), 54.687157, 25.279652, 0.0, "gps", 5f),
                new Position(String.valueOf(start + 600), 54.687160, 25.279650, 0.0, "gps", 5f))))).content);
        assertEquals(54.687157, store.getPositions(IMEI).get(0).lat, 1e-9);
        assertEquals(200, client.callSendEvents(TrackingService.eventsToJSON(new ArrayList<>(Arrays.asList(
                new Event(new Date(start * 1000), Event.TYPE_SERVICE_STATE, 1))))).code);
        assertEquals(Event.TYPE_SERVICE_STATE, store.getEvents(IMEI).get(0).fields.get("type"));
        assertEquals(200, client.callSendSettings("[{\"key\": \"Tracking.Enabled\", \"value\": \"1\"}]").code);
        assertEquals("1", store.getSettings(IMEI).get("Tracking.Enabled"));
        assertEquals(200, client.callSendGcmRegistrationId("push-id-1").code);
        assertEquals("push-id-1", store.phone(IMEI).pushRegistrationId);

        String cars = client.callGetAllPositions().content;
        // The car list is XML with six-decimal latitudes, so the newest fix reads 54.687160.
        assertTrue(cars, cars.contains("reg_name=\"Van 1\"") && cars.contains("lat=\"54.687160\""));
        // The window runs an hour either side of start, in milliseconds.
        Date from = new Date((start - 3600) * 1000);
        Date to = new Date((start + 3600) * 1000);
        // Splitting on "<num" yields one piece more than there are matches, so minus one counts
        // entries: two history points, one stop.
        assertEquals(2, client.callGetHistory("Van 1", from, to).content.split("<num").length - 1);
        assertEquals(1, client.callGetStops("Van 1", from, to).content.split("<num").length - 1);
        assertEquals(200, client.callRequestPosition("Van 1").code);
        // The request is counted on the car in the store.
        assertEquals(1, store.findCar(account.user, "Van 1").locationRequests);
    }

    @Test
    public void expiredSessionIsRenewedInTheBackgroundElseTheScreenGoesToLogin() throws Exception {
        Application app = TestSupport.phone();
        TestSupport.signIn(app, "alice", "secret");
        StubServer.store().addCar("alice", "Van 1", IMEI);
        String expired = cookie(app);
        // Every server session ends, so the stored cookie is now refused.
        StubServer.store().expireSessions();

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.cars_list);
            // The car list still loads, which takes a new session.
            TestSupport.waitFor("the downloaded car", () -> list.getAdapter().getItemCount() == 1);
            // A new cookie replaced the expired one, and no other screen was started.
            assertNotEquals(expired, cookie(app));
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // the session expires again and the background login fails too
        StubServer.store().expireSessions();
        // A disabled account makes the background login fail as well.
        StubServer.store().setDisabled("alice", true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Intent[] started = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so the predicate keeps it in a
            // one-element array, which the lambda may write to.
            TestSupport.waitFor("LoginActivity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
            // The map screen finishes after handing over to login.
            assertTrue(controller.get().isFinishing());
        }
    }

    private static String cookie(Application app) {
        // Empty when no cookie is stored.
        return app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).getString(SkyFMSApiClient.KEY_COOKIE, "");
    }
}
