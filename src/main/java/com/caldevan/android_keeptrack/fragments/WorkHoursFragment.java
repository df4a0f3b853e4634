/*
 * Shows the weekly work-hours schedule from the "MYPREFS" preferences and lets the user edit it: a
 * switch for the whole schedule, plus a checkbox and start and end times for each of the seven
 * weekdays. onCreateView reads the lock flag and builds a WorkTime from the preferences, then
 * fills each day row through setDay. Every edit changes the shared schedule object and then calls
 * store(), so changes are saved right away. When "lock_settings" is true, the switch and
 * checkboxes are disabled and tapping a time shows the locked toast instead of a picker.
 */
package com.caldevan.android_keeptrack.fragments;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.WorkTime;

import org.joda.time.LocalTime;

public class WorkHoursFragment extends Fragment {
    private static final String TAG = WorkHoursFragment.class.getName();
    /**
     * Read once in onCreateView; the click handlers check it later, so changing it after the view
     * is built only affects the time pickers.
     */
    public boolean locked;
    View rootView;
    WorkTime schedule;
    SharedPreferences settings; // the preferences file with general settings
    View weekdaysContainer;
    Switch switchEnabled; // enable/disable workhours tracking
    /**
     * One instance is reused, so repeated taps on locked controls show the same toast instead of a
     * new one each time.
     */
    Toast toastLocked; // a toast for displaying "settings locked" info

    public WorkHoursFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored when the user comes back to this screen.
        getActivity().setTitle(R.string.work_hours_settings);
    }

    /**
     * Lint warns when makeText is called without show(); here the toast is only built for later
     * use.
     */
    @SuppressLint("ShowToast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workhours, container, false);
        weekdaysContainer = rootView.findViewById(R.id.weekdays_container);
        switchEnabled = rootView.findViewById(R.id.switch_enabled);

        settings = getActivity().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        locked = settings.getBoolean("lock_settings", false);
        toastLocked = Toast.makeText(getActivity(), R.string.settings_locked_unlock_first, Toast.LENGTH_LONG);
        schedule = new WorkTime(settings);

        // Called before the listener is attached, so setting the switch's starting state does not
        // store the schedule again.
        toggleWeekdaysContainer();
        switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                schedule.setEnabled(isChecked);
                schedule.store();
                // setChecked with an unchanged value does not notify the listener, so this call
                // does not cause a loop.
                toggleWeekdaysContainer();
            }
        });

        if (locked) {
            switchEnabled.setEnabled(false);
            switchEnabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toastLocked.show();
                }
            });
        }

        setDay(WorkTime.MON, rootView.findViewById(R.id.mon_row));
        setDay(WorkTime.TUE, rootView.findViewById(R.id.tue_row));
        setDay(WorkTime.WED, rootView.findViewById(R.id.wed_row));
        setDay(WorkTime.THU, rootView.findViewById(R.id.thu_row));
        setDay(WorkTime.FRI, rootView.findViewById(R.id.fri_row));
        setDay(WorkTime.SAT, rootView.findViewById(R.id.sat_row));
        setDay(WorkTime.SUN, rootView.findViewById(R.id.sun_row));

        return rootView;
    }

    /**
     * Initialize UI components for a weekday and draw the state on the UI.
     * The weekday start and end time picker and the checkbox is updated in a
     * way that it reflects the current state.
     * This includes that - depending on the state -, the start and end times
     * are shown or hidden, the current time value is showed
     * and the UI component state is locked if the settings are locked.
     * Some events are also registered (ie onClick, onCheckedChange). When an
     * event is triggered the corresponding values of the num-th weekday are
     * changed and stored in the schedule.
     *
     * @param num     the index of a weekday (starting at MONDAY=1
     *                and ending with SUNDAY=7)
     * @param dayView the root view of the layout to update
     */
    public void setDay(int num, View dayView) {

        // A null day leaves the row untouched: no listeners are set and the layout's default text
        // remains.
        final WorkTime.Day day = schedule.getDay(num);

        if (day != null) {
            final CheckBox chbEnabled = dayView.findViewById(R.id.enabled);
            final TextView tvStart = dayView.findViewById(R.id.start);
            final TextView tvEnd = dayView.findViewById(R.id.end);

            if (day.mEnabled) {
                tvStart.setVisibility(View.VISIBLE);
                tvEnd.setVisibility(View.VISIBLE);
            } else {
                tvStart.setVisibility(View.INVISIBLE);
                tvEnd.setVisibility(View.INVISIBLE);
            }
            chbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    day.mEnabled = isChecked;
                    // Writes the same Day object back under its index before store() saves it.
                    schedule.setDay(num, day);
                    schedule.store();
                    if (day.mEnabled) {
                        tvStart.setVisibility(View.VISIBLE);
                        tvEnd.setVisibility(View.VISIBLE);
                    } else {
                        tvStart.setVisibility(View.INVISIBLE);
                        tvEnd.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Initialize the checkbox value
            chbEnabled.setChecked(day.mEnabled);
            if (locked) {
                chbEnabled.setEnabled(false);
                chbEnabled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toastLocked.show();
                    }
                });
            }
            // "HH:mm" gives 24-hour text, e.g. 09:05, which matches the 24-hour pickers below.
            tvStart.setText(day.mStart.toString("HH:mm"));
            TimePickerDialog.OnTimeSetListener startTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    // Seconds default to 0, so a start picked as 09:00 begins at 09:00:00.
                    LocalTime newStart = new LocalTime(selectedHour, selectedMinute);
                    if (isTimeRangeValid(newStart, day.mEnd)) {
                        day.mStart = newStart;
                        schedule.setDay(num, day);
                        schedule.store();
                        tvStart.setText(day.mStart.toString("HH:mm"));
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_time_range, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Built once for each row with the time at setup; the final true argument makes it a
            // 24-hour picker.
            final TimePickerDialog startTimePicker = new TimePickerDialog(getActivity(),
                    startTimePickerListener, day.mStart.getHourOfDay(), day.mStart.getMinuteOfHour(), true);
            startTimePicker.setTitle(R.string.work_hours_heading_from);
            tvStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The time views stay clickable while locked, so the lock is checked here and
                    // the toast is shown instead of the dialog.
                    if (!locked) {
                        startTimePicker.show();
                    } else {
                        toastLocked.show();
                    }
                }
            });
            tvEnd.setText(day.mEnd.toString("HH:mm"));
            TimePickerDialog.OnTimeSetListener endTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    // The end time gets 59 seconds, so an end of 17:30 covers the whole 17:30
                    // minute (17:30:59).
                    LocalTime newEnd = new LocalTime(selectedHour, selectedMinute, 59);
                    if (isTimeRangeValid(day.mStart, newEnd)) {
                        day.mEnd = newEnd;
                        schedule.setDay(num, day);
                        schedule.store();
                        tvEnd.setText(day.mEnd.toString("HH:mm"));
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_time_range, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            final TimePickerDialog endTimePicker = new TimePickerDialog(getActivity(),
                    endTimePickerListener, day.mEnd.getHourOfDay(), day.mEnd.getMinuteOfHour(), true);
            endTimePicker.setTitle(R.string.work_hours_heading_to);
            tvEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!locked) {
                        endTimePicker.show();
                    } else {
                        toastLocked.show();
                    }
                }
            });
        }
    }

    /**
     * Compares hours and then minutes, ignoring seconds, and requires the start to be strictly
     * earlier than the end. Examples: 09:00–09:01 is valid, 09:00–09:00 is invalid, and
     * 22:00–06:00 is invalid, so a range cannot cross midnight.
     */
    public boolean isTimeRangeValid(LocalTime start, LocalTime end) {
        boolean valid = false;
        if (start.getHourOfDay() <= end.getHourOfDay()) {
            if (start.getHourOfDay() == end.getHourOfDay()) {
                if (start.getMinuteOfHour() < end.getMinuteOfHour()) {
                    valid = true;
                }
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Update the switchEnabled component so that it reflects the state
     * of the work hours schedule (ie enabled or disabled).
     */
    public void toggleWeekdaysContainer() {
        // Mirrors schedule.isEnabled() onto the switch; when the value changes, this fires the
        // switch listener if it is already attached.
        if (schedule.isEnabled()) {
            switchEnabled.setChecked(true);
        } else {
            switchEnabled.setChecked(false);
        }
    }
}
