/*
 * Sign-in screen: it checks that both fields are filled, runs the login call off the main thread,
 * and on success writes the credentials, the session cookie and a registration flag to the shared
 * settings before routing on. A successful result whose content is NO_DEVICE leads to the
 * new-device screen, and any other success to the main screen, each as a fresh task. Failures
 * become a toast chosen from the response code and content. The screen also links to password
 * recovery in a browser and to sign-up.
 */
package com.caldevan.android_keeptrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;

import java.io.IOException;
import java.net.HttpURLConnection;

import junit.framework.Assert;

public class LoginActivity extends PermsCheckActivity {


    public static final String TAG = LoginActivity.class.getName();

    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    /**
     * Query string appended to the base_url resource to form the recovery link.
     */
    public static final String LOST_PASSWORD_URL = "?tool=Public&subtool=forgotten_psw";

    /**
     * Set by LoginTask.onPostExecute before checkLogin and showError read it; null means the
     * request threw.
     */
    private SkyFMSApiClient.SkyFMSLoginResult loginResult;

    EditText userName;
    EditText userPassword;

    SharedPreferences settings;

    /**
     * Copied from the successful result so saveUserNameAndPass can write it as us_cookie.
     */
    String cookieResponse;

    private Button loginButton;
    private ProgressBar loadingIndicator;
    private Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.sign_in);

        userName = findViewById(R.id.username);
        userPassword = findViewById(R.id.password);

        loginButton = findViewById(R.id.button1);
        loadingIndicator = findViewById(R.id.loading_indicator_details);
        signUpButton = findViewById(R.id.action_sign_up);

        // The same preference file BaseActivity uses, where it reads us_cookie to decide
        // isLoggedIn.
        settings = getSharedPreferences(BaseActivity.KEY_SETTINGS, Context.MODE_PRIVATE);

        final TextView versionTextView = findViewById(R.id.version);
        versionTextView.setText(BaseActivity.getVersionName(this));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is not trimmed, so a field holding only spaces passes this check and
                // is sent to the server.
                if(userName.getText().toString().equals("") || userPassword.getText().toString().equals("")) {
                    Toast.makeText(
                            getApplicationContext(),
                            "User name or password is empty",
                            Toast.LENGTH_SHORT).show();
                } else {
                    new LoginTask().execute(
                            userName.getText().toString(),
                            userPassword.getText().toString()
                    );
                }
            }
        });

        findViewById(R.id.action_lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.base_url) + LOST_PASSWORD_URL));
                startActivity(intent);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(), SignupActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Maps the outcome to a message: a null result gives the network message; HTTP 200 with empty
     * content gives wrong credentials, with ERR an account problem and with anything else the
     * unknown error; 403 gives wrong credentials; any other code gives the unknown error.
     */
    private void showError () {
        String message = getString(R.string.unknown_error);
        if (loginResult != null) {
            if (loginResult.code == HttpURLConnection.HTTP_OK) {
                switch (loginResult.content) {
                    case "":
                        message = getString(R.string.password_incorrect_or_user);
                        break;
                    case "ERR":
                        message = getString(R.string.account_problem);
                        break;
                }
            } else if (loginResult.code == HttpURLConnection.HTTP_FORBIDDEN) {
                message = getString(R.string.password_incorrect_or_user);
            }
        } else {
            message = getString(R.string.check_your_network);
        }
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean checkLogin() {
        // Shows the error toast as a side effect whenever it returns false.
        if (loginResult != null && loginResult.isSuccessful()) {
            return true;
        } else {
            showError();
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume, although onCreate has already set it once.
        settings = getSharedPreferences(BaseActivity.KEY_SETTINGS, Context.MODE_PRIVATE);
    }

    protected void saveUserNameAndPass() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_USERNAME, userName.getText().toString());
        editor.putString(KEY_PASSWORD, userPassword.getText().toString());
        // Must run after cookieResponse is copied from the result, or a stale or null cookie is
        // written.
        editor.putString("us_cookie", cookieResponse);
        editor.apply();
    }

    /**
     * Takes the user name and then the password; the result is null when the call throws.
     */
    private class LoginTask extends AsyncTask<String, Void, SkyFMSApiClient.SkyFMSLoginResult> {

        @Override
        protected SkyFMSApiClient.SkyFMSLoginResult doInBackground(String... params) {
            SkyFMSApiClient.SkyFMSLoginResult res;
            try {

                Assert.assertTrue("Login task must receive exactly two params", params.length == 2);
                SkyFMSApiClient restClient = new SkyFMSApiClient(getBaseContext());
                Log.d(TAG, "exec:" + params[0]);

               res = restClient.callLogin(params[0], params[1]);

            } catch (IOException|AssertionError e) {
                // The catch covers IOException and AssertionError; either one is logged, reported
                // to Crashlytics and becomes a null result, which showError reports as a network
                // problem.
                Log.e(TAG, "error performing login task", e);
                Crashlytics.logException(e);
                res = null;
            }
            return res;
        }

        @Override
        protected void onPostExecute (SkyFMSApiClient.SkyFMSLoginResult result) {
            loginResult = result;
            if (checkLogin()){
                // Reached only on success, so loginResult is non-null here.
                cookieResponse = loginResult.sessionCookie;

                // Save username, password and session cookie to settings
                saveUserNameAndPass();
                // Mark the GCM registration id as sent to server
                settings.edit().putBoolean("gcm_regid_sent_to_server", true).apply();

                Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // NO_DEVICE sends the user to the new-device screen instead of the main one; both
                // intents use NEW_TASK with CLEAR_TASK, so Back does not return to the login
                // screen.
                if(loginResult.content.equals("NO_DEVICE")) {
                    Intent i2 = new Intent(LoginActivity.this, NewDeviceActivity.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i2);
                } else {
                    startActivity(intentMain);
                }
            }
            // Buttons are restored whether or not login succeeded, undoing onPreExecute.
            loadingIndicator.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Hiding both buttons while the request runs keeps a second tap from starting another
            // task.
            loginButton.setVisibility(View.INVISIBLE);
            signUpButton.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

}
