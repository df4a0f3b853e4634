/*
 * Robolectric tests fill the SignupActivity form and check the account that StubServer's store
 * created, including the country and timezone sent with it. The country comes from the SIM or
 * network country code set on the telephony shadow. Without one, a country picker opens, then a
 * timezone list when the country has several. Server calls run as AsyncTasks, so results are
 * awaited with TestSupport.waitFor, or held on a PausedExecutorService when a test must destroy
 * the screen first.
 */
package com.caldevan.android_keeptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.caldevan.android_keeptrack.fragments.NewAccountFragment;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubStore;

/** Sign up through the server stand-in, with the country from the phone or the picker. */
@RunWith(AppTestRunner.class)
public class SignupActivityTest {

    /**
     * Shadow of the telephony service of the app TestSupport.phone returns; tests set the country
     * codes the form reads on it.
     */
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        phone = shadowOf(TestSupport.phone().getSystemService(TelephonyManager.class));
    }

    private static SignupActivity submit(String email) {
        // setup runs create, start and resume, so the form is on screen before the email is typed.
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.action_submit).performClick();
        return activity;
    }

    /** Waits for the success block, then checks the account the server made. */
    private static void registered(SignupActivity activity, String email, String countryAndTimezone) throws Exception {
        // Also checks that the message is the one formatted with this email.
        TestSupport.waitFor("success", () -> activity.findViewById(R.id.success).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.further_reg_instructions_your_email, email),
                ((TextView) activity.findViewById(R.id.success_message)).getText().toString());
        StubStore.Account account = StubServer.store().getAccount(email);
        assertEquals(countryAndTimezone, account.country + " " + account.timezone);
    }

    private static void toast(SignupActivity activity, int message) throws Exception {
        TestSupport.waitFor("toast", () -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the row of the list that shows text. */
    private static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds a fresh row for each position, so rows off screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            // A row is either a bare TextView or holds one with id textViewItem.
            TextView label = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.textViewItem));
            if (text.equals(label.getText().toString())) {
                list.performItemClick(row, i, i);
                // Runs the click's posted work, such as opening the next dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void countryWithOneTimezoneIsSentAtOnceAndAUsedEmailIsRefused() throws Exception {
        // A SIM country with a single timezone registers without any picker.
        phone.setSimCountryIso("lt");
        registered(submit("new@example.com"), "new@example.com", "LT Europe/Vilnius");

        // The same email a second time is refused by the server with a toast.
        toast(submit("new@example.com"), R.string.email_already_used);
    }

    @Test
    public void registrationAnsweredAfterTheScreenIsLeftShowsNothing() throws Exception {
        phone.setSimCountryIso("lt");
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits for runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.email)).setText("new@example.com");
        controller.get().findViewById(R.id.action_submit).performClick();
        background.runAll(); // the timezones
        // Delivers the timezone list, whose handling sends the registration next.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll(); // the registration
        // The screen is destroyed before the answer is delivered; the idle below must not throw,
        // and the account still exists on the server.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LT Europe/Vilnius", StubServer.store().getAccount("new@example.com").country
                + " " + StubServer.store().getAccount("new@example.com").timezone);
        background.shutdownNow();
    }

    @Test
    public void unknownCountryIsPickedThenOneOfItsTimezones() throws Exception {
        // No country code is set, so the form toasts and opens the country picker.
        SignupActivity activity = submit("roo@example.com");
        toast(activity, R.string.could_not_detect_country);
        Dialog picker = ShadowDialog.getLatestDialog();
        tap((ListView) picker.findViewById(android.R.id.list), "Australia");
        // Waits until a different dialog, the timezone list, replaces the picker.
        TestSupport.waitFor("timezones", () -> ShadowDialog.getLatestDialog() != picker);
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // Australia has 12 timezones in this list.
        assertEquals(12, list.getCount());
        tap(list, "Australia/Perth");
        registered(activity, "roo@example.com", "AU Australia/Perth");
        // The country picker fragment is gone once registration finishes.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_CODE_PICKER"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void invalidEmailIsRefusedAndServerErrorCodesAreShown() throws Exception {
        SignupActivity activity = submit("not-an-email");
        toast(activity, R.string.invalid_email_address);
        // The network code is given in lower case and comes back upper-cased.
        phone.setNetworkCountryIso("lt");
        assertEquals("LT", SignupActivity.getUserCountry(activity));

        // the form's own checks keep these requests from being sent: its request task sends them
        Constructor<?> task = Class.forName(NewAccountFragment.class.getName() + "$RequestSenderTask")
                .getDeclaredConstructor(NewAccountFragment.class);
        task.setAccessible(true);
        // Each row holds the email, the timezone and the toast the server's refusal maps to.
        Object[][] requests = {{"", "Europe/Vilnius", R.string.no_email_specified},
                {"a@b", "Europe/Vilnius", R.string.invalid_email_address},
                {"x@example.com", "Mars/Olympus", R.string.tz_or_country_unrecognized}};
        for (Object[] request : requests) {
            ShadowToast.reset();
            ((AsyncTask<String, ?, ?>) task.newInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)))
                    .execute((String) request[0], "LT", (String) request[1]);
            toast(activity, (Integer) request[2]);
        }
        // None of the requests created an account.
        assertTrue(StubServer.store().getAccounts().isEmpty());
    }
}
