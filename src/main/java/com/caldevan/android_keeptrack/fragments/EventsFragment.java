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

import com.caldevan.android_keeptrack.Event;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.adapters.EventsAdapter;
import com.caldevan.android_keeptrack.components.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows the raw data inserted into the event datastore.
 *
 */
public class EventsFragment extends Fragment {
    /**
     * The picker, the date label and the adapter's date filter all read this calendar. It starts
     * at the current moment, including its time of day.
     */
    private EventsAdapter mAdapter;
    private EventsListListener mListener;
    private Calendar date = Calendar.getInstance();
    private View rootView;
    private DatePickerDialog datePicker;

    public EventsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EventsFragment.
     */
    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.debug_events);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate, so mListener already holds the activity when the adapter
        // is built here.
        super.onCreate(savedInstanceState);
        // Initialize an adapter that will be used to retrieve data
        // in the list to display.
        mAdapter = new EventsAdapter(mListener, date.getTime());


    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_events, container, false);

        // rootView must be assigned first, because showSelectedDate looks up its text view inside
        // it.
        showSelectedDate();

        // Initialize the events list view, and set the layout manager.
        final RecyclerView rvEvents = rootView.findViewById(R.id.list);
        rvEvents.setAdapter(mAdapter);
        // Loads the dividers between items in the list view
        rvEvents.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Initializes the layout manager to use a linear layout
        // orientation (default).
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvEvents.setLayoutManager(layoutManager);

        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, like Calendar's, so they pass straight
                // through. Hour and minute keep their earlier values.
                date.set(year, month, day);
                onDateChanged();
            }
        };

        // Built once per view from the date at this moment. Afterwards the dialog keeps its own
        // selection.
        datePicker = new DatePickerDialog(getActivity(), datePickerListener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Back press or an outside touch will not dismiss the dialog.
        datePicker.setCancelable(false);

        rootView.findViewById(R.id.action_datepicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });

        final SeekBar hourSeekBar = rootView.findViewById(R.id.hour_seekbar);
        hourSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // If a touch ends before any progress is reported, 23 is applied as the hour filter.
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
                // Applied only when the drag ends, so one gesture triggers one reload rather than
                // one per step.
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
        // The filter must be set before reloadData, and reloadData must finish before notifying,
        // or the list shows stale rows.
        this.showSelectedDate();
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
        // Dot-separated output: two-digit day, two-digit month, four-digit year, in the default
        // locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        ((TextView)rootView.findViewById(R.id.selected_date)).setText(formatter.format(date.getTime()));
    }

    /**
     * Interface that will be implemented by the activity containing this fragment.
     * This is the way we dispatch data from the dataStore to the fragment
     */
    public interface EventsListListener {
        /**
         * Method that returns the list of events in the datastore
         * @param date
         * @param maxHour
         * @return A list of events
         */
        ArrayList<Event> getEvents(final Date date, final int maxHour);
        String getEventTitle(String type, int status);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that lacks the interface fails at attach time, with a message naming
            // the activity.
            mListener = (EventsListListener) activity;
        } catch (final ClassCastException ex) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement EventsListListener");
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
        // Drop the activity reference once detached.
        mListener = null;
    }
}
