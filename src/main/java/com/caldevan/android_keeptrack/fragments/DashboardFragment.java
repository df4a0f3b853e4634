/*
 * Shows the tracking dashboard: a start/stop button, a collapsible technical-info section and a
 * collapsible settings section. Initial state comes from the private "MYPREFS" store: whether the
 * service is active, the low-battery switch, and the two intervals. Setting changes are written
 * back only when the host's DashboardListener reports no lock. Starting, stopping and opening the
 * locations list are passed to the host. The host calls onTrackingStarted/onTrackingStopped to
 * keep the button in step, and calls printLinesOnScreen to fill the info fields.
 */
package com.caldevan.android_keeptrack.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.android_keeptrack.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment {
    /**
     * The app's tag
     */
    private static final String TAG = DashboardFragment.class.getName();

    /**
     * Start / stop button
     */
    ImageButton btnStart;
    /**
     * True when the next press of btnStart should send a start broadcast, false when it should
     * send a stop broadcast.
     */
    Boolean startButtonVisible;
    SharedPreferences settings;

    /**
     * Stays null until onCreateView runs, so printLinesOnScreen uses it as its check that the
     * views exist.
     */
    RelativeLayout techInfoLayout;
    TextView tvConnsToServer, tvLocallySavedLocations, tvStateOfConnection, tvSatellites;
    ImageButton upTech, downTech;
    RelativeLayout techInfoRow;

    RelativeLayout settingsLayout;
    ImageButton upSettings, downSettings;
    RelativeLayout settingsRow;
    Switch mSwitch;
    /**
     * Kept so setSettingsList, lockSettings and unlockSettings can find views later. These must
     * run only after onCreateView.
     */
    private View rootView;

    /**
     * Set in onAttach and cleared in onDetach. It supplies the lock status that gates every write
     * and the start/stop action.
     */
    private DashboardListener mListener;

    /**
     * The argument bundle is empty.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        settings = this.getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        btnStart = rootView.findViewById(R.id.button1);
        techInfoLayout = rootView.findViewById(R.id.layout01);
        settingsLayout = rootView.findViewById(R.id.s_layout01);
        tvConnsToServer = rootView.findViewById(R.id.tvConnsToServer);
        tvLocallySavedLocations = rootView.findViewById(R.id.locallySavedLocations);
        tvStateOfConnection = rootView.findViewById(R.id.serverSent);
        tvSatellites = rootView.findViewById(R.id.satellites);
        upTech = rootView.findViewById(R.id.techButtonUp);
        downTech = rootView.findViewById(R.id.techButtonDown);
        techInfoRow = rootView.findViewById(R.id.layout00);
        upSettings = rootView.findViewById(R.id.s_techButtonUp);
        downSettings = rootView.findViewById(R.id.s_techButtonDown);
        settingsRow = rootView.findViewById(R.id.s_layout00);

        // Runs only after rootView is assigned, and it reads mListener.getLockStatus(). It depends
        // on onAttach having run before onCreateView, which the fragment lifecycle ensures.
        setSettingsList();

        //Click on the tech info row
        techInfoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTechInfo();
            }
        });

        //Click on the settings row
        settingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettings();
            }
        });

        // For example, "service_active" = true gives startButtonVisible = false, so the stop icon
        // shows and a press sends the stop broadcast.
        startButtonVisible = ! settings.getBoolean("service_active", false);

        if(startButtonVisible){
            btnStart.setImageResource(R.drawable.ic_start);
        } else {
            btnStart.setImageResource(R.drawable.ic_stop);
        }

        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the host reports a lock, neither broadcast is sent and only the toast
                // appears.
                if (!mListener.getLockStatus()) {
                    if(startButtonVisible){
                        mListener.sendStartTrackBroadcast();
                    } else {
                        mListener.sendStopTrackBroadcast();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            R.string.service_locked_unlock_first, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both wrappers open the same locations screen. The null check covers clicks that arrive
        // after onDetach.
        rootView.findViewById(R.id.locallySavedLocationsWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.showLocationsFragment();
                }
            }
        });

        rootView.findViewById(R.id.sentToServerWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.showLocationsFragment();
                }
            }
        });

        return rootView;
    }

    /**
     * Keeps the icon and startButtonVisible in agreement, so the next press sends a stop
     * broadcast.
     */
    public void onTrackingStarted() {
        btnStart.setImageResource(R.drawable.ic_stop);
        startButtonVisible = false;
    }

    public void onTrackingStopped() {
        btnStart.setImageResource(R.drawable.ic_start);
        startButtonVisible = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DashboardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DashboardListener");
        }
    }

    /**
     * isShown is false when the section is GONE, so a press opens it. GONE removes its space from
     * the layout, and the down arrow is shown only while the section is collapsed.
     */
    private void toggleTechInfo() {
        if (techInfoLayout.isShown()) {
            techInfoLayout.setVisibility(View.GONE);
            downTech.setVisibility(View.VISIBLE);
            upTech.setVisibility(View.INVISIBLE);
        } else {
            techInfoLayout.setVisibility(View.VISIBLE);
            downTech.setVisibility(View.INVISIBLE);
            upTech.setVisibility(View.VISIBLE);
        }
    }

    private void toggleSettings() {
        if (settingsLayout.isShown()) {
            settingsLayout.setVisibility(View.GONE);
            downSettings.setVisibility(View.VISIBLE);
            upSettings.setVisibility(View.INVISIBLE);
        } else {
            settingsLayout.setVisibility(View.VISIBLE);
            downSettings.setVisibility(View.INVISIBLE);
            upSettings.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Fills the low-battery switch and the two interval spinners from "MYPREFS", then enables or
     * disables them to match the host's lock status.
     */
    public void setSettingsList(){


        //S E T T I N G S
        //Switch for toggling low battery
        mSwitch = rootView.findViewById(R.id.batteryModeSwitch);

        final SharedPreferences myPreference =
                getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);

        // A missing key counts as low-battery mode off.
        boolean lowBatteryModeOn = myPreference.getBoolean("battery_low",false);

        if(lowBatteryModeOn){
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
        }

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mListener.getLockStatus()) {
                    // When locked, nothing is written and a toast appears. When unlocked, commit
                    // saves the value synchronously.
                    SharedPreferences.Editor editor = myPreference.edit();
                    if (isChecked) {
                        editor.putBoolean("battery_low", true);
                        editor.commit();
                    } else {
                        editor.putBoolean("battery_low", false);
                        editor.commit();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            R.string.settings_locked_unlock_first, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The default of 60000 ms is kept if no int is stored under "listpref" or if the stored
        // value has another type and getInt throws ClassCastException.
        int selectedServerInterval = 60000;
        try {
            selectedServerInterval = myPreference.getInt("listpref",60000);
        } catch (ClassCastException cce) {}

        Spinner spinnerBroadcasts = rootView.findViewById(R.id.broadcastIntervalSpinner);
        // Values are milliseconds, for example "5m" = 5×60×1000 = 300000. toString gives the label
        // the adapter shows.
        final IntervalPickerItem[] serverSpinnerItems = new IntervalPickerItem[] {
                new IntervalPickerItem("10s",10000),
                new IntervalPickerItem("30s",30000),
                new IntervalPickerItem("1m",60000),
                new IntervalPickerItem("5m",300000),
                new IntervalPickerItem("15m",900000),
                new IntervalPickerItem("30m",1800000),
                new IntervalPickerItem("1h",3600000),
                new IntervalPickerItem("4h",14400000),
                new IntervalPickerItem("12h",43200000),
                new IntervalPickerItem("24h",86400000)
        };

        ArrayAdapter<IntervalPickerItem> broadcastsAdapter = new ArrayAdapter<IntervalPickerItem>(getActivity(),
                R.layout.settings_spinner_item, serverSpinnerItems);
        broadcastsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBroadcasts.setAdapter(broadcastsAdapter);
        // getIndex turns the stored value into a list position: 60000 gives index 2 ("1m"). A
        // value not in the list, such as 45000, falls back to index 0 ("10s").
        spinnerBroadcasts.setSelection(getIndex(spinnerBroadcasts, selectedServerInterval), false);
        spinnerBroadcasts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (!mListener.getLockStatus()) {
                    SharedPreferences.Editor editor = myPreference.edit();
                    // position indexes the same array that backs the adapter, so it always maps to
                    // the value shown.
                    editor.putInt("listpref", serverSpinnerItems[position].getValue());
                    editor.apply();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.settings_locked_unlock_first, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        // The default of 30000 ms maps to index 3 ("30s") in the list below.
        int selectedLocationInterval = 30000;
        try {
            selectedLocationInterval = myPreference.getInt("locpref", 30000);
        } catch (ClassCastException cce) {}

        Spinner spinnerLocationUpdates = rootView.findViewById(R.id.locationIntervalSpinner);
        final IntervalPickerItem[] locationSpinnerItems = new IntervalPickerItem[] {
                new IntervalPickerItem("3s",3000),
                new IntervalPickerItem("5s",5000),
                new IntervalPickerItem("10s",10000),
                new IntervalPickerItem("30s",30000),
                new IntervalPickerItem("1m",60000),
                new IntervalPickerItem("5m",300000),
                new IntervalPickerItem("15m",900000),
                new IntervalPickerItem("30m",1800000),
                new IntervalPickerItem("1h",3600000),
                new IntervalPickerItem("12h",43200000),
                new IntervalPickerItem("24h",86400000)
        };

        ArrayAdapter<IntervalPickerItem> locationUpdatesAdapter = new ArrayAdapter<IntervalPickerItem>(getActivity(),
                R.layout.settings_spinner_item, locationSpinnerItems);
        locationUpdatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocationUpdates.setAdapter(locationUpdatesAdapter);
        spinnerLocationUpdates.setSelection(getIndex(spinnerLocationUpdates, selectedLocationInterval), false);
        spinnerLocationUpdates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (!mListener.getLockStatus()) {
                    SharedPreferences.Editor editor = myPreference.edit();
                    editor.putInt("locpref", locationSpinnerItems[position].getValue());
                    editor.apply();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.settings_locked_unlock_first, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });


        // Sets the starting enabled state of the controls from the host's lock status.
        if (mListener.getLockStatus()) {
            lockSettings();
        } else {
            unlockSettings();
        }

    }

    /**
     * Disables the switch and both spinners. It also puts a toast on the settings container, so
     * touches there explain why nothing changes.
     */
    public void lockSettings() {
        mSwitch.setEnabled(false);
        rootView.findViewById(R.id.broadcastIntervalSpinner).setEnabled(false);
        rootView.findViewById(R.id.locationIntervalSpinner).setEnabled(false);
        rootView.findViewById(R.id.s_layout01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(),
                        R.string.settings_locked_unlock_first, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void unlockSettings() {
        mSwitch.setEnabled(true);
        rootView.findViewById(R.id.broadcastIntervalSpinner).setEnabled(true);
        rootView.findViewById(R.id.locationIntervalSpinner).setEnabled(true);

        // Replaces the toast listener from lockSettings with a handler that does nothing.
        rootView.findViewById(R.id.s_layout01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
    }

    //Shows the given technical info values, or "?" when a value is missing
    public void printLinesOnScreen(String connectionsToServer, String savedLocations,
                                   String connectionState, String satellites){
        // Calls made before onCreateView are ignored, because the TextViews are still null then.
        if(techInfoLayout != null){
            tvConnsToServer.setText(connectionsToServer != null ? connectionsToServer : "?");
            tvLocallySavedLocations.setText(savedLocations != null ? savedLocations : "?");
            tvStateOfConnection.setText(connectionState != null ? connectionState : "?");
            tvSatellites.setText(satellites != null ? satellites : "?");

        }
    }

    /**
     * Linear search that returns the first position whose item value equals value, or 0 when there
     * is no match.
     */
    private int getIndex(Spinner spinner, int value) {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (((IntervalPickerItem)spinner.getItemAtPosition(i)).getValue() == value){
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The label is used only for display through toString. value is the millisecond interval that
     * gets stored.
     */
    class IntervalPickerItem {
        public IntervalPickerItem(String spinnerText, int v) {
            text = spinnerText;
            value = v;
        }

        public String getSpinnerText() {
            return text;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return text;
        }

        public String text;
        public int value;
    }

    /**
     * The host activity must implement this, or onAttach throws. getLockStatus is checked before
     * every setting write and every start/stop.
     */
    public interface DashboardListener {
        boolean getLockStatus();
        void sendStartTrackBroadcast();
        void sendStopTrackBroadcast();
        void showLocationsFragment();
        void showEventsFragment();
    }

}
