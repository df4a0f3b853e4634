package com.caldevan.android_keeptrack.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.components.SkyFMSApiClient;

import java.io.IOException;

import junit.framework.Assert;

/**
 * A lock screen fragment that asks for the password before unlocking.
 * <p>Activities that contain this fragment must implement the
 * {@link LockScreenFragment.LockScreenListener} interface
 * to handle interaction events.
 */
public class LockScreenFragment extends Fragment {
    /**
     * Log entries are tagged with the nested listener interface's class name.
     */
    private static final String TAG = LockScreenListener.class.getName();
    private LockScreenListener mListener;
    private View rootView;
    private View mLoadingIndicator;
    private View sectionInput;
    private Button btnSubmit;
    private Button btnUnlock;
    private EditText inputPassword;

    public LockScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment LockScreenFragment.
     */
    public static LockScreenFragment newInstance() {
        LockScreenFragment fragment = new LockScreenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lock_screen, container, false);
        sectionInput = rootView.findViewById(R.id.input_section);
        btnSubmit = rootView.findViewById(R.id.action_submit);
        btnUnlock = rootView.findViewById(R.id.action_unlock);
        inputPassword = rootView.findViewById(R.id.input_password);
        mLoadingIndicator = rootView.findViewById(R.id.loading_indicator);

        // The password input stays hidden until the unlock button is pressed.
        sectionInput.setVisibility(View.GONE);

        // When the button for unlocking is pressed, toggle the visibility
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unlock button is hidden for good once the input section is shown.
                btnUnlock.setVisibility(View.GONE);
                sectionInput.setVisibility(View.VISIBLE);
            }
        });

        // When the button for submit is pressed, read the password and check it
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever text is in the field at the time of the press, including an empty
                // string.
                onUnlockButtonPressed(inputPassword.getText().toString());
            }
        });

        return rootView;
    }

    public void onUnlockButtonPressed(String password) {
        // Falls back to an empty username when none was stored, and the check still runs.
        String username = getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE)
                .getString("username", "");

        // An AsyncTask can execute only once, so every press needs a fresh task.
        new PasswordCheckTask().execute(username, password);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LockScreenListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement LockScreenListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface LockScreenListener {
        /**
         * This listener will be called when the correct password is entered.
         */
        public void onUnlocked();
    }

    /**
     * The login call runs off the UI thread. A null result means the request failed and is treated
     * like a rejected password.
     */
    private class PasswordCheckTask extends AsyncTask<String, Void, SkyFMSApiClient.SkyFMSLoginResult> {

        @Override
        protected SkyFMSApiClient.SkyFMSLoginResult doInBackground(String... params) {
            SkyFMSApiClient.SkyFMSLoginResult result = null;
            try {
                // Expects exactly username then password. A wrong count is caught below and yields
                // a null result.
                Assert.assertTrue("Password check task must receive exactly 2 params", params.length == 2);
                SkyFMSApiClient apiClient = new SkyFMSApiClient(getContext());
                result = apiClient.callLogin(params[0], params[1]);
            } catch (IOException | AssertionError e) {
                Log.e(TAG, "error performing password check task", e);
                Crashlytics.logException(e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            //show the loading indicator, hide the login button
            btnSubmit.setVisibility(View.INVISIBLE);
            // The submit button is hidden while the request runs so it cannot be pressed again.
            // INVISIBLE keeps its layout space.
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(SkyFMSApiClient.SkyFMSLoginResult result) {

            //hide the loading indicator, show the button again
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);

            // Network or argument errors and a refused login all show the same message; a
            // detached fragment has no context left to show it with.
            if (result == null || !result.isSuccessful()) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
            } else {
                // The fragment may have been detached while the task ran. In that case no one is
                // notified.
                if(mListener != null) {
                    mListener.onUnlocked();
                }
            }
        }
    }
}
