/*
 * Tests NewDeviceActivity, the form that registers this phone as a car of the signed-in account,
 * against StubServer. setUp signs in as alice through TestSupport and opens the form. A successful
 * submit must open MainActivity and toast. It must also broadcast the location request action,
 * keep the child mode flag, and leave the car in the store under the phone's IMEI. The other test
 * checks the field error for an empty name and, through submitAndWaitForToast, the toast for each
 * server failure. During each call the form is hidden, and it shows again after the answer.
 */
package com.caldevan.android_keeptrack;

import static com.caldevan.android_keeptrack.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Register this phone: success, an empty name and the server's error codes. */
@RunWith(AppTestRunner.class)
public class NewDeviceActivityTest {

    private Application app;
    private NewDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.phone();
        TestSupport.signIn(app, "alice", "secret");
        activity = Robolectric.buildActivity(NewDeviceActivity.class).setup().get();
    }

    @Test
    public void registersThePhoneAndOpensMain() throws Exception {
        ((EditText) activity.findViewById(R.id.name)).setText("Alice's phone");
        ((CheckBox) activity.findViewById(R.id.child_mode)).setChecked(true);
        // The answer comes after the click has returned, so the started screen is polled for
        // below.
        activity.findViewById(R.id.action_submit).performClick();

        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the lambda keeps it in the one-slot
        // array.
        TestSupport.waitFor("MainActivity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(app.getString(R.string.device_added), ShadowToast.getTextOfLatestToast());
        // The broadcast's action must be the location request action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(broadcast ->
                "com.caldevan.keeptrack.locationService.action_location_request".equals(broadcast.getAction())));
        // The checked box is stored as pref_child_mode in MYPREFS.
        assertTrue(app.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).getBoolean("pref_child_mode", false));
        // The store holds the car under this phone's IMEI, named as typed.
        assertEquals("Alice's phone", StubServer.store().getPhoneCar("alice", IMEI).regName);
    }

    @Test
    public void emptyNameAndServerErrorsAreShownAndTheFormComesBack() throws Exception {
        // An empty name is caught on the screen: the field shows the error and the form stays
        // visible.
        activity.findViewById(R.id.action_submit).performClick();
        assertEquals(app.getString(R.string.please_specify_device_name),
                ((EditText) activity.findViewById(R.id.name)).getError().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());

        // blanks pass the screen's check, the server finds the name empty (code 4)
        assertEquals(app.getString(R.string.something_went_wrong), submitAndWaitForToast("   "));
        // a phone that cannot be identified (code 6)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        // The server refuses the all-zero IMEI, and the form toasts invalid_device_imei.
        assertEquals(app.getString(R.string.invalid_device_imei), submitAndWaitForToast("Alice's phone"));
        // no session: an answer other than 200
        StubServer.store().expireSessions();
        // With the store's sessions expired, the call fails and the form shows the connectivity
        // toast.
        assertEquals(app.getString(R.string.connectivity_error), submitAndWaitForToast("Alice's phone"));

        // None of the failed submits left a car in the store.
        assertTrue(StubServer.store().getCars("alice").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private String submitAndWaitForToast(String name) throws Exception {
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        activity.findViewById(R.id.action_submit).performClick();
        // The form hides as soon as it submits, before any answer comes back.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.form).getVisibility());
        TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // After the toast the form is visible again and can be submitted anew.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }
}
