/*
 * Drives LoginActivity's sign-in form against StubServer, whose store gets the account
 * alice/secret before each test. typeAndClick fills both fields and taps the button. signIn then
 * waits for the next started activity. failToSignIn instead waits for a toast with the button
 * visible again and checks that no screen was opened. The tests cover which screen follows a
 * login, what is kept in MYPREFS, the toast of each failure, and the browser intent of the lost
 * password link.
 */
package com.caldevan.android_keeptrack;

import static com.caldevan.android_keeptrack.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.caldevan.android_keeptrack.components.SkyFMSApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign in with each answer of the server, and the lost password link. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.phone();
        StubServer.store().addAccount("alice", "secret");
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void signInOpensNewDeviceOrMainAndStoresCredentialsAndSession() throws Exception {
        // The account has no car with this phone's IMEI yet, so a login leads to
        // NewDeviceActivity.
        assertEquals(NewDeviceActivity.class.getName(), signIn("alice", "secret").getComponent().getClassName());
        StubServer.store().addCar("alice", "Van 1", IMEI);
        // Once a car carries the phone's IMEI, the same login leads to MainActivity instead.
        assertEquals(MainActivity.class.getName(), signIn("alice", "secret").getComponent().getClassName());

        SharedPreferences prefs = app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        assertEquals("alice", prefs.getString(LoginActivity.KEY_USERNAME, null));
        assertEquals("secret", prefs.getString(LoginActivity.KEY_PASSWORD, null));
        // the stored cookie is a live session of the server
        assertEquals(prefs.getString(SkyFMSApiClient.KEY_COOKIE, null),
                StubServer.COOKIE_NAME + "=" + new SkyFMSApiClient(app).callGetOnlineSessionId().content);
    }

    @Test
    public void eachFailureShowsItsToast() throws Exception {
        // An empty password is refused with a literal message rather than a string resource.
        assertEquals("User name or password is empty", failToSignIn("alice", ""));
        assertEquals(app.getString(R.string.password_incorrect_or_user), failToSignIn("alice", "wrong"));
        StubServer.store().setDisabled("alice", true);
        assertEquals(app.getString(R.string.account_problem), failToSignIn("alice", "secret"));

        // no answer at all: the server cannot be reached
        StubServer server = StubServer.ensureStarted();
        // Stopping the shared server makes the login get no answer at all.
        server.stop();
        try {
            assertEquals(app.getString(R.string.check_your_network), failToSignIn("alice", "secret"));
        } finally {
            // Restarted in finally, so later tests in the same JVM still find the server running
            // even if the assertion fails.
            server.start();
        }
    }

    @Test
    public void lostPasswordOpensTheServerPageInABrowser() {
        activity.findViewById(R.id.action_lost_password).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page is base_url followed by LOST_PASSWORD_URL.
        assertEquals(app.getString(R.string.base_url) + LoginActivity.LOST_PASSWORD_URL, intent.getDataString());
    }

    private void typeAndClick(String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button1).performClick();
    }

    private Intent signIn(String user, String password) throws Exception {
        typeAndClick(user, password);
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in this
        // one-slot array.
        Intent[] started = new Intent[1];
        // Polled, because the answer to the login arrives after the click has returned.
        TestSupport.waitFor("the next screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in, waits for the toast and the button back, checks no screen opened; the toast. */
    private String failToSignIn(String user, String password) throws Exception {
        // Clears any toast of an earlier attempt, so the wait below sees only this one.
        ShadowToast.reset();
        typeAndClick(user, password);
        // Also waits for the button to be visible again, which shows the attempt has finished and
        // not just toasted.
        TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null
                && activity.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }
}
