package com.caldevan.android_keeptrack;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldevan.android_keeptrack.fragments.NewAccountFragment;

import java.util.Locale;

/**
 * Sign-up screen: NewAccountFragment under a toolbar. The user has no session yet, so this is a
 * plain AppCompatActivity like NewDeviceActivity, not a BaseActivity (which starts tracking and
 * shows the lock screen of a signed-in user).
 */
public class SignupActivity extends AppCompatActivity implements NewAccountFragment.OnSubmitListener {

    private static final String TAG = SignupActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.sign_up);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NewAccountFragment())
                    .commit();
        }
    }

    /**
     * The fragment itself shows the further instructions; the password comes by e-mail and back
     * returns to the sign in screen.
     */
    @Override
    public void onRegistrationRequestSent(String email) {
        Log.i(TAG, "registration request sent for " + email);
    }

    /**
     * The phone's country as an upper-case ISO 3166 alpha-2 code, the form the server's timezone
     * list takes: the SIM's country, else the network's. Null when the phone knows neither.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;

        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = tm.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.US);
    }
}
