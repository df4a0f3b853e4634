/*
 * Lets the user name a new device and register it with the SkyFMS API without blocking the UI
 * thread. Submit rejects an empty name, hides the soft keyboard and starts a CarAdderTask. The
 * task's onPreExecute and onPostExecute call setLoadingState(true) and setLoadingState(false), so
 * the form stays hidden while the request is pending. A 200 response whose JSON has success true
 * leads to onCarAddSuccessful, which broadcasts a location request, may store child mode and
 * restarts MainActivity in a fresh task. Every other outcome shows a toast and leaves the form
 * usable again.
 */
package com.caldevan.android_keeptrack;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class NewDeviceActivity extends AppCompatActivity {

    private static final String TAG = NewDeviceActivity.class.getName();
    Button mBtnSubmit;
    EditText mCarName;
    CheckBox mChildMode;

    /**
     * The number of tasks running in order to show the indicator. If it is over zero, it will show
     * the loading indicator and hide the register device form.
     */
    int mLoadingState = 0;
    /**
     * Set to INVISIBLE, which keeps its layout space, while any task is pending; mLoadingIndicator
     * is VISIBLE then and GONE otherwise.
     */
    View mForm;
    View mLoadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.add_new_device);

        mForm = findViewById(R.id.form);
        mCarName = findViewById(R.id.name);
        mBtnSubmit = findViewById(R.id.action_submit);
        mLoadingIndicator = findViewById(R.id.loading_indicator);
        mChildMode = findViewById(R.id.child_mode);

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String carName = mCarName.getText().toString();
                // An empty name shows an inline error on the field, and no request is sent.
                if (TextUtils.isEmpty(carName)) {
                    mCarName.setError(getString(R.string.please_specify_device_name));
                } else {
                    // Hide the soft keyboard if a view has focus:
                    View v = getCurrentFocus();
                    // Hiding the keyboard needs the focused view's window token; when nothing has
                    // focus there is no token, so this step is skipped.
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    new CarAdderTask().execute(carName);
                }
            }
        });
    }

    /**
     * Runs on the UI thread from onPostExecute, only after the server has confirmed success; the
     * broadcast goes out before navigation so the request is sent even though this screen is about
     * to close.
     */
    public void onCarAddSuccessful() {
        Intent intent = new Intent("com.caldevan.keeptrack.locationService.action_location_request");

        // broadcast a location request
        sendBroadcast(intent);

        Toast.makeText(this,
                R.string.device_added,
                Toast.LENGTH_SHORT).show();

        // Written to the same "MYPREFS" file that Prefs uses; an unchecked box writes nothing, so
        // any earlier true value is kept.
        if (mChildMode.isChecked()) {
            getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).edit().putBoolean("pref_child_mode", true).apply();
        }

        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back from
        // MainActivity does not return to this form.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Counts pending tasks rather than storing a flag: true adds 1 and false subtracts 1. With two
     * tasks the count goes 0→1→2; when one finishes it is 1 and the form stays hidden, and when
     * the other finishes it is 0 and the form reappears. A negative count still shows the form and
     * is logged with wtf.
     */
    public void setLoadingState(boolean state) {

        mLoadingState = mLoadingState + (state ? 1 : -1);

        if (mLoadingState > 0) {
            mForm.setVisibility(View.INVISIBLE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            mForm.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);
            if (mLoadingState < 0) {
                Log.wtf(TAG, "loading state should never be lower than 0");
            }
        }
    }


    /**
     * Represents an asynchronous task used to add a device
     */
    private class CarAdderTask extends AsyncTask<String, Void, SkyFMSApiClient.SkyFMSResult> {

        private final String TAG = CarAdderTask.class.getName();
        String carName;


        /**
         * Any exception from building the client or from the call is logged, sent to Crashlytics
         * and turned into null, which onPostExecute reports as a connectivity error.
         */
        @Override
        protected SkyFMSApiClient.SkyFMSResult doInBackground(String... params) {

            // This async task is always executed with exactly 1 parameter
            Assert.assertTrue("CarAdderTask must receive exactly 1 argument", params.length == 1);
            carName = params[0];

            SkyFMSApiClient.SkyFMSResult result;
            try {

                SkyFMSApiClient apiClient = new SkyFMSApiClient(getBaseContext());
                result = apiClient.callAddCar(carName);

            } catch (Exception e) {
                Log.e(TAG, "error trying to call a car add request", e);
                Crashlytics.logException(e);
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final SkyFMSApiClient.SkyFMSResult result) {

            // Decremented before the result is examined, so the form becomes visible again on
            // every outcome, including success just before navigation.
            setLoadingState(false);

            // A null result, a non-200 code and unparseable JSON all lead to the same
            // connectivity_error toast; only a well-formed 200 body reaches the success or
            // error_code branch.
            if (result != null) {
                if (result.code == HttpURLConnection.HTTP_OK) {

                    try {

                        JSONObject jObject = new JSONObject(result.content);

                        if (jObject.getBoolean("success")) {

                            onCarAddSuccessful();

                        } else {

                            String failMessage;
                            // getInt throws JSONException when "error_code" is missing, which
                            // falls through to the connectivity_error toast below.
                            int errorCode = jObject.getInt("error_code");

                            // determine what message to show
                            switch (errorCode) {
                                // Error code 6 selects the invalid_device_imei message and also
                                // sends the phone's device ID to Crashlytics; every other code
                                // gets the generic message.
                                case 6:
                                    failMessage = getString(R.string.invalid_device_imei);

                                    TelephonyManager tm =
                                            (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                                    Crashlytics.logException(new Exception("IMEI_INVALID. imei sent: " + tm.getDeviceId()));
                                    break;
                                default:
                                    failMessage = getString(R.string.something_went_wrong);
                                    break;
                            }

                            if (failMessage != null) {
                                Toast.makeText(getBaseContext(),
                                        failMessage,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {


                        Toast.makeText(getBaseContext(),
                                R.string.connectivity_error,
                                Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "invalid json", e);
                        Crashlytics.logException(e);
                    }

                } else {


                    Toast.makeText(getBaseContext(),
                            R.string.connectivity_error,
                            Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(getBaseContext(),
                        R.string.connectivity_error,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the form is hidden before the
            // request begins.
            setLoadingState(true);
        }

    }


}
