package com.caldevan.android_keeptrack.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.adapters.LocationsAdapter;
import com.caldevan.android_keeptrack.components.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows the stored locations.
 *
 */
public class LocationsFragment extends Fragment {
    private LocationsAdapter mAdapter;
    private StoredLocationsListener mListener;
    /**
     * Shared by the date label, the picker and the adapter's date filter. Starts at the current
     * moment, time of day included.
     */
    private Calendar date = Calendar.getInstance();
    private View rootView;
    private DatePickerDialog datePicker;

    public LocationsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LocationsFragment.
     */
    public static LocationsFragment newInstance() {
        return new LocationsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.debug_locations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run, so mListener is the host activity when it is handed to the
        // adapter below.
        super.onCreate(savedInstanceState);
        // Initialize an adapter that will be used to retrieve data
        // in the list to display.
        mAdapter = new LocationsAdapter(mListener, date.getTime());
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_locations, container, false);

        // Must follow inflation: showSelectedDate finds its text view through rootView.
        this.showSelectedDate();

        // Initialize the locations list view, and set the layout manager.
        final RecyclerView rvLocations = rootView.findViewById(R.id.locationsList);
        rvLocations.setAdapter(mAdapter);
        // Loads the dividers between items in the list view
        rvLocations.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Initializes the layout manager to use a linear layout
        // orientation (default).
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvLocations.setLayoutManager(layoutManager);

        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // month arrives zero-based, matching Calendar, and the hour and minute fields are
                // left as they were.
                date.set(year, month, day);
                onDateChanged();
            }
        };

        // Seeded with the date current at view creation. Later picks are remembered by the dialog
        // itself.
        datePicker = new DatePickerDialog(getActivity(), datePickerListener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Back press and outside touches do not close the dialog.
        datePicker.setCancelable(false);

        rootView.findViewById(R.id.action_datepicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });

        final SeekBar hourSeekBar = rootView.findViewById(R.id.hour_seekbar);
        hourSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Used as the hour filter if tracking stops before any progress change was reported.
            int progressChanged = 23;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The query runs only when the thumb is released, not on every intermediate
                // progress value.
                mAdapter.setHourFilter(progressChanged);
                mAdapter.reloadData();
                mAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Method that will be executed when the user picks a new date from the DatePicker dialog
     */
    public void onDateChanged() {
        this.showSelectedDate();
        // Order matters: set the filter, then reload, then notify, so the list is redrawn from the
        // new data.
        mAdapter.setDateFilter(this.date.getTime());
        // Reload the data according to the new filters
        mAdapter.reloadData();
        // Refresh the adapter, which in turn will tell the list to refresh.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Displays the currently selected date
     */
    public void showSelectedDate() {
        // Formats as two-digit day, two-digit month and four-digit year separated by dots, using
        // default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        ((TextView)rootView.findViewById(R.id.selected_date)).setText(formatter.format(date.getTime()));
    }

    /**
     * Interface that will be implemented by the activity containing this fragment.
     * This is the way we dispatch data from the dataStore to the fragment
     */
    public interface StoredLocationsListener {
        /**
         * Method that returns the list of locations in the datastore
         * @param date
         * @param maxHour
         * @return A list of locations
         */
        ArrayList<Position> getLocations(final Date date, final int maxHour);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails immediately when the host does not implement the interface; rethrown
            // with the activity named.
            mListener = (StoredLocationsListener) activity;
        } catch (final ClassCastException ex) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement StoredLocationsListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog holds the activity's window: it is closed with the view that opens it.
        datePicker.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // No activity reference is kept after detaching.
        mListener = null;
    }
}
