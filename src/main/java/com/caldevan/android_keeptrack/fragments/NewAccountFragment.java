/*
 * Collects an email for sign-up, works out the user's country and a timezone, and sends a
 * registration request through SkyFMSApiClient. A submit validates the email and takes the country
 * from SignupActivity.getUserCountry or, failing that, from a country picker, then starts
 * TimezonesGetterTask with it. That task fills mAvailableTimezones: a single entry goes straight
 * to onTimezoneSelected, and several open a dialog whose choice also ends there.
 * onTimezoneSelected then starts RequestSenderTask. Both tasks wrap their work in
 * setLoadingState(true/false), which share the mLoadingState counter. On success the form is
 * swapped for an instructions block and the host activity is told.
 */
package com.caldevan.android_keeptrack.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.SignupActivity;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;
import com.sithagi.countrycodepicker.CountryPicker;
import com.sithagi.countrycodepicker.CountryPickerListener;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnSubmitListener, or onAttach throws; its callback fires after
 * a successful registration request.
 */
public class NewAccountFragment extends Fragment {

    private static final String TAG = NewAccountFragment.class.getName();

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onSubmitButtonPressed ignores the
     * press.
     */
    OnSubmitListener mListener;

    /**
     * mForm and mLoadingIndicator are swapped by setLoadingState, and mSuccessInfoBlock and
     * mSuccessMessage are shown only after a successful request; all are found in onCreateView.
     */
    View mForm;
    View mLoadingIndicator;
    View mSuccessInfoBlock;
    TextView mSuccessMessage;
    EditText mEmailField;
    Button mBtnSubmit;

    // controls the number of asynchronous processes currently communicating with server
    // when higher than 0, then we need to show the loading indicator
    // on this fragment, and block any additional requests.
    int mLoadingState = 0;

    /**
     * Built from one element of the timezones response; getString throws JSONException when name
     * or country_code is missing, which TimezonesGetterTask reports like any other data failure.
     */
    private class SkyfmsTimeZone {
        public String name;
        public String country;
        public SkyfmsTimeZone(JSONObject jObject) throws JSONException {
            name = jObject.getString("name");
            country = jObject.getString("country_code");
        }
    }

    /**
     * Called with the submitted email once the server reports success, before the success block is
     * shown.
     */
    public interface OnSubmitListener {
        void onRegistrationRequestSent(String email);
    }

    /**
     * Shows each timezone's name in the textViewItem of the given row layout; data is the same
     * array handed to ArrayAdapter, so positions line up.
     */
    public class TimezonesAdapter extends ArrayAdapter<SkyfmsTimeZone> {

        Context mContext;
        int layoutResourceId;
        SkyfmsTimeZone data[] = null;

        public TimezonesAdapter(Context mContext, int layoutResourceId, SkyfmsTimeZone[] data) {

            super(mContext, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row when the list offers one and inflates a new one otherwise;
            // the cast needs mContext to be an Activity, which showTimezoneSelectionDialog
            // supplies.
            View row = convertView;
            if(row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            // Indexed straight from the array passed to the constructor, so position must stay
            // below data.length.
            SkyfmsTimeZone item = data[position];

            TextView textViewItem = row.findViewById(R.id.textViewItem);
            textViewItem.setText(item.name);
            // The tag, not the position, identifies the row in onItemClick. Names should be
            // unique, because findTimezoneByName returns the first match.
            textViewItem.setTag(item.name);

            return row;
        }
    }

    // the list of timezones available for the selected country
    ArrayList<SkyfmsTimeZone> mAvailableTimezones = new ArrayList<>();

    public NewAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume so the title is correct again after returning from another screen.
        getActivity().setTitle(R.string.sign_up);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new_account, container, false);

        mForm = rootView.findViewById(R.id.form);
        mEmailField = rootView.findViewById(R.id.email);
        mLoadingIndicator = rootView.findViewById(R.id.loading_indicator);
        mBtnSubmit = rootView.findViewById(R.id.action_submit);
        // The button only starts the flow; all checks happen in onSubmitButtonPressed.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSubmitButtonPressed();
            }
        });
        mSuccessInfoBlock = rootView.findViewById(R.id.success);
        mSuccessMessage = rootView.findViewById(R.id.success_message);

        return rootView;
    }

    private boolean validateEmail(String email) {
        // Null or empty input fails before the pattern runs, and Patterns.EMAIL_ADDRESS must match
        // the whole string, so a value without '@' is rejected.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void onSubmitButtonPressed() {
        // Nothing happens unless a listener is attached, which keeps network work from starting on
        // a detached fragment.
        if (null != mListener) {
            // Verify the email has been properly entered
            String email = mEmailField.getText().toString();

            if (validateEmail(email)) {
                // A null or empty code means the country could not be worked out, and the user
                // picks it instead.
                String countryCode = SignupActivity.getUserCountry(getActivity());

                if (!TextUtils.isEmpty(countryCode)) {
                    // An AsyncTask instance runs only once, so each lookup creates a new task.
                    new TimezonesGetterTask().execute(countryCode);
                }
                else {
                    // could not figure automatically, ask the user
                    Toast.makeText(getActivity(), R.string.could_not_detect_country, Toast.LENGTH_SHORT)
                            .show();

                    final CountryPicker picker = CountryPicker.newInstance(getString(R.string.choose_your_country));
                    picker.show(getActivity().getSupportFragmentManager(), "COUNTRY_CODE_PICKER");
                    // The picked code starts the same lookup as the automatic path, and the picker
                    // is dismissed right after.
                    picker.setListener(new CountryPickerListener() {
                        @Override
                        public void onSelectCountry(String name, String code, String dialCode) {
                            new TimezonesGetterTask().execute(code);
                            picker.dismiss();
                        }
                    });
                }
            }
            else {
                Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void onTimezoneSelected(SkyfmsTimeZone timeZone) {

        // The field is read again rather than reused from the submit, so any edit made while
        // timezones loaded is what gets checked and sent.
        String email = mEmailField.getText().toString();

        if (!validateEmail(email)) {
            Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            // The argument order email, country, timezone must match the params indexes read in
            // RequestSenderTask.doInBackground.
            new RequestSenderTask().execute(email, timeZone.country, timeZone.name);
        }
    }

    /**
     * Kept as a field so the row click listener can close the dialog once a timezone is chosen.
     */
    AlertDialog mTimezonesDialog;
    public void showTimezoneSelectionDialog() {
        // An empty list shows nothing; TimezonesGetterTask calls this only when there are two or
        // more entries.
        if (mAvailableTimezones.size() > 0) {
            final TimezonesAdapter adapter = new TimezonesAdapter(
                    getActivity(),
                    R.layout.list_view_row_item,
                    mAvailableTimezones.toArray(new SkyfmsTimeZone[0])
            );

            ListView listViewItems = new ListView(getActivity());
            listViewItems.setAdapter(adapter);
            listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The name comes from the tag set in getView and is resolved back to an object
                    // through mAvailableTimezones.
                    String timezoneName = view.findViewById(R.id.textViewItem).getTag().toString();
                    SkyfmsTimeZone timezone = findTimezoneByName(timezoneName);
                    if (timezone != null) {
                        onTimezoneSelected(timezone);
                        mTimezonesDialog.cancel();
                    }
                    else {
                        // Reached when mAvailableTimezones no longer holds that name; the dialog
                        // stays open.
                        Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Not cancelable, so the dialog closes only through a row click that finds its
            // timezone.
            mTimezonesDialog = new AlertDialog.Builder(getActivity())
                    .setView(listViewItems)
                    .setCancelable(false)
                    .setTitle(getString(R.string.choose_default_timezone))
                    .show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time rather than on the first submit.
        if (activity instanceof OnSubmitListener) {
            mListener = (OnSubmitListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnSubmitListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no later submit can start work or call back into a detached activity.
        mListener = null;
    }

    /**
     * simply updates the internal status of the loading state, and blocks
     * editable fields and show the loading indicator if the current status
     * is working. It also contemplates the possibility of several working
     * threads working at the same time.
     * @param state pass TRUE to set the current state to working, FALSE to set it acting
     *              in a non-working state (loading finished). Every setLoadingState(true)
     *              call should be paired with a setLoadingState(false) call.
     */
    public void setLoadingState(boolean state) {
        // Counts overlapping requests; for example, two tasks starting give 2, one finishing gives
        // 1 and the spinner stays, and the second finishing gives 0 and shows the form again.
        mLoadingState+=state?1:-1;

        if (mLoadingState > 0) {
            // INVISIBLE keeps the form's space in the layout while the indicator is shown.
            mForm.setVisibility(View.INVISIBLE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        else {
            mLoadingIndicator.setVisibility(View.GONE);
            mForm.setVisibility(View.VISIBLE);

            // A negative count means more false calls than true ones; the form is still shown.
            if (mLoadingState < 0) {
                Log.wtf(TAG, "loading state should never be lower than 0");
            }
        }
    }

    /**
     * called by the requests task when the registration request is successful.
     * Notifies the listener and shows the further instructions for the given email.
     */
    public void onRegistrationRequestSuccessful(String email) {
        // Only reached from onPostExecute after its isAdded check, so mListener is expected to be
        // set here.
        mListener.onRegistrationRequestSent(email);

        // R.string.further_reg_instructions_your_email must hold one format placeholder, which
        // receives the email.
        mSuccessMessage.setText(String.format(getString(R.string.further_reg_instructions_your_email), email));
        mForm.setVisibility(View.GONE);
        mSuccessInfoBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Takes email, country and timezone in that order and keeps them in fields so onPostExecute
     * can use them in messages and crash logs.
     */
    private class RequestSenderTask extends AsyncTask<String, Void, SkyFMSApiClient.SkyFMSResult> {
        private final String TAG = RequestSenderTask.class.getName();

        String email;
        String country;
        String timezone;

        @Override
        protected SkyFMSApiClient.SkyFMSResult doInBackground(String... params) {

            // Any count other than three fails the assertion on the background thread before any
            // network call.
            Assert.assertTrue("RequestSenderTask must receive exactly 3 arguments", params.length == 3);

            email   = params[0];
            country = params[1];
            timezone= params[2];

            Log.wtf(TAG, "REQUEST **** email:"+email+", country:"+country+", timezone:"+timezone);

            // Stays null if the client throws, and onPostExecute turns a null into the
            // connectivity error toast.
            SkyFMSApiClient.SkyFMSResult result = null;
            try {
                SkyFMSApiClient apiClient = new SkyFMSApiClient(getActivity());
                result = apiClient.callRequestRegistration(email, country, timezone);
            } catch (Exception e) {
                Log.e(TAG, "error trying to call a registration request", e);
                Crashlytics.logException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(SkyFMSApiClient.SkyFMSResult result) {
            // Decremented before the isAdded return, so the counter stays balanced even when the
            // screen is gone.
            setLoadingState(false);
            // Left or rotated away while the request ran: there is no screen to report to.
            if (!isAdded()) {
                return;
            }
            if (result != null) {

                // Any status other than 200 is shown as a connectivity error; a 200 body must be a
                // JSON object with a success flag and, on failure, an error_code.
                if (result.code == HttpsURLConnection.HTTP_OK) {

                    try {
                        JSONObject jObject = new JSONObject(result.content);
                        // A missing success key throws JSONException, which the catch below
                        // reports as a connectivity error.
                        if (jObject.getBoolean("success") == true) {
                            onRegistrationRequestSuccessful(email);
                        }
                        else {
                            String errorMessage = null;

                            // Error 1 and 2: Typically a user error, which means that  something
                            //                went wrong with app validations. (theoretically, they should
                            //                never happen, but just in case we should log it to fabric)
                            // Error 5:       there is a problem with the server, however the email may
                            //                have been created.
                            // Error 7:       timezone or country not recognized, logged on fabric.
                            //
                            // Rest of the errors: Typical user errors or resource collisions
                            //                     (cannot logs these on fabric without spamming user
                            //                     console)
                            switch (jObject.getInt("error_code")) {
                                case 1: {
                                    errorMessage = getString(R.string.no_email_specified);
                                    Crashlytics.logException(new Exception("NO_EMAIL_SPECIFIED. email sent: "+email));
                                } break;
                                case 2: {
                                    errorMessage = getString(R.string.invalid_email_address);
                                    Crashlytics.logException(new Exception("EMAIL_INVALID. email sent: "+email));
                                } break;
                                case 3: {
                                    errorMessage = getString(R.string.email_already_used);
                                } break;
                                case 5: {
                                    errorMessage = getString(R.string.could_not_send_confirm_email);
                                } break;
                                case 7: {
                                    errorMessage = getString(R.string.tz_or_country_unrecognized);
                                    Crashlytics.logException(new Exception("TZ_INVALID. country sent:"+country+", tz sent:"+timezone));
                                } break;
                                // Codes with no case, such as 4 or 6, show the generic message and
                                // are not sent to Crashlytics.
                                default: {
                                    errorMessage = getString(R.string.something_went_wrong);
                                }
                            }

                            if (errorMessage != null) {
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // Also covers a 200 body that is not JSON or lacks error_code.
                        Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "invalid json", e);
                        Crashlytics.logException(e);
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, and pairs with the decrement in
            // onPostExecute.
            setLoadingState(true);
        }
    }

    /**
     * Takes one country code and expects a JSON array of objects with name and country_code.
     */
    private class TimezonesGetterTask extends AsyncTask<String, Void, SkyFMSApiClient.SkyFMSResult> {
        private String country;
        private final String TAG = TimezonesGetterTask.class.getName();

        @Override
        protected SkyFMSApiClient.SkyFMSResult doInBackground(String... params) {

            Assert.assertTrue("TimezonesGetterTask expects exactly 1 param", params.length == 1);

            // Kept so that an empty result can name the country in the thrown exception.
            country = params[0];

            SkyFMSApiClient.SkyFMSResult result = null;
            try {
                SkyFMSApiClient apiClient = new SkyFMSApiClient(getActivity());
                result = apiClient.callGetTimezones(country);
            } catch (Exception e) {
                Log.e(TAG, "error trying to request timezones", e);
                Crashlytics.logException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(SkyFMSApiClient.SkyFMSResult result) {
            setLoadingState(false);
            // Same early return as in RequestSenderTask; the decrement above has already run.
            if (!isAdded()) {
                return;
            }
            if (result != null) {

                if (result.code == HttpsURLConnection.HTTP_OK) {

                    try {
                        JSONArray jArray = new JSONArray(result.content);

                        // Cleared first so that results from an earlier lookup are replaced, not
                        // added to.
                        mAvailableTimezones.clear();

                        // An element that does not parse throws out of the loop into the catch
                        // below.
                        for (int i = 0; i < jArray.length(); ++i) {
                            mAvailableTimezones.add(new SkyfmsTimeZone(jArray.getJSONObject(i)));
                        }

                        // if it only has one timezone available for the country, then we can proceed without asking.
                        if (mAvailableTimezones.size() == 1) {
                            onTimezoneSelected(mAvailableTimezones.get(0));
                        }
                        else if (mAvailableTimezones.size() > 0) {
                            showTimezoneSelectionDialog();
                        }
                        else {
                            // An empty array is thrown so that it reaches the same catch, toast
                            // and log as malformed data.
                            throw new Exception("Got no timezones for country:"+country);
                        }

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "invalid timezones data", e);
                        Crashlytics.logException(e);
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(getActivity(), R.string.connectivity_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            setLoadingState(true);
        }
    }

    public SkyfmsTimeZone findTimezoneByName(String name) {
        // Linear search that returns the first timezone whose name matches exactly; a null name or
        // an emptied list gives null.
        for (SkyfmsTimeZone tz : mAvailableTimezones) {
            if (tz.name.equals(name)) {
                return tz;
            }
        }

        return null;
    }

}
