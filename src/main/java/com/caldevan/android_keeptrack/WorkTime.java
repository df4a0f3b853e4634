/*
 * Weekly working-hours schedule kept in SharedPreferences under "wt_" keys. The constructor loads
 * eight Day entries keyed 0–7 (ALL, then MON to SUN); a missing day defaults to enabled from 00:00
 * to 23:59:59. store writes every map entry back in one apply. isWorkTimeNow maps today's Calendar
 * weekday to these keys and tests the current time against that day's window; it reads only the
 * day entry, not mEnabled.
 */
package com.caldevan.android_keeptrack;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalTime;

public class WorkTime {

    private static final String TAG = WorkTime.class.getName();
    public static final String STATE_KEY_PREFIX = "wt_";
    public static final String STATE_WORK_TIME_ENABLED = STATE_KEY_PREFIX + "enabled";
    public static final String STATE_WORK_TIME_DAY_ENABLED_PREFIX = STATE_KEY_PREFIX + "day_enabled_";
    public static final String STATE_WORK_TIME_DAY_START_PREFIX = STATE_KEY_PREFIX + "day_start_";
    public static final String STATE_WORK_TIME_DAY_END_PREFIX = STATE_KEY_PREFIX + "day_end_";

    /**
     * Key 0 is loaded like the other days and is used by isWorkTimeNow's default branch.
     */
    public static final int ALL = 0;
    public static final int MON = 1;
    public static final int TUE = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;
    public static final int SUN = 7;

    /**
     * Master switch stored under "wt_enabled", default false.
     */
    public boolean mEnabled = false;
    public HashMap<Integer, Day> weekdays = new HashMap<>();

    private SharedPreferences mPreferences;

    public WorkTime(SharedPreferences preferences) {
        boolean enabled;
        LocalTime startTime;
        LocalTime endTime;

        mPreferences = preferences;

        mEnabled = preferences.getBoolean(STATE_WORK_TIME_ENABLED, false);

        // The bound is inclusive of 7, so ALL and all seven weekdays are present; keys look like
        // "wt_day_start_3".
        for (int i = 0; i < 8; i++) {
            enabled = preferences.getBoolean(STATE_WORK_TIME_DAY_ENABLED_PREFIX + i, true);

            String start = preferences.getString(STATE_WORK_TIME_DAY_START_PREFIX + i, null);
            if (start != null) {
                // Parses the ISO form that store writes, such as "08:30:00.000"; a malformed
                // string throws IllegalArgumentException.
                startTime = new LocalTime(start);
            } else {
                // start at midnight if nothing is set
                startTime = new LocalTime(0, 0);
            }

            String end = preferences.getString(STATE_WORK_TIME_DAY_END_PREFIX + i, null);
            if (end != null) {
                endTime = new LocalTime(end);
            } else {
                // finish at 23:59:59 if nothing is set
                endTime = new LocalTime(23, 59, 59);
            }

            Day day = new Day(enabled, startTime, endTime);
            weekdays.put(i, day);
        }
    }

    public void store() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(STATE_WORK_TIME_ENABLED, mEnabled);

        for (Map.Entry<Integer, Day> entry: weekdays.entrySet()) {
            int i = entry.getKey();
            Day day = entry.getValue();
            editor.putBoolean(STATE_WORK_TIME_DAY_ENABLED_PREFIX + i, day.mEnabled);
            // LocalTime.toString gives "HH:mm:ss.SSS", which the constructor parses back
            // unchanged.
            editor.putString(STATE_WORK_TIME_DAY_START_PREFIX + i, day.mStart.toString());
            editor.putString(STATE_WORK_TIME_DAY_END_PREFIX + i, day.mEnd.toString());
        }

        editor.apply();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Returns null for any key not in the map.
     */
    public Day getDay(int i) {
        Day day = null;
        if (weekdays.containsKey(i)) {
            day = weekdays.get(i);
        }
        return day;
    }

    public void setDay(int num, Day day) {
        weekdays.put(num, day);
    }

    public boolean isWorkTimeNow() {
        Calendar now = Calendar.getInstance();
        int currentDayOfWeek;
        switch(now.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                currentDayOfWeek = SUN;
                break;
            case Calendar.MONDAY:
                currentDayOfWeek = MON;
                break;
            case Calendar.TUESDAY:
                currentDayOfWeek = TUE;
                break;
            case Calendar.WEDNESDAY:
                currentDayOfWeek = WED;
                break;
            case Calendar.THURSDAY:
                currentDayOfWeek = THU;
                break;
            case Calendar.FRIDAY:
                currentDayOfWeek = FRI;
                break;
            case Calendar.SATURDAY:
                currentDayOfWeek = SAT;
                break;
            default:
                currentDayOfWeek = ALL;
        }

        Day day = getDay(currentDayOfWeek);
        // a day without settings counts as work time
        boolean isWorkTime = true;

        if (day != null) {
            if (day.mEnabled) {
                LocalTime currentTime = LocalTime.fromCalendarFields(now);
                // The window includes the start and excludes the end. For 08:00–17:00, 08:00
                // counts and 17:00 does not. When start is later than end, no time matches.
                if (currentTime.compareTo(day.mStart) < 0 ||
                        currentTime.compareTo(day.mEnd) >= 0) {
                    isWorkTime = false;
                }
            } else {
                isWorkTime = false;
            }
        }
        return isWorkTime;
    }

    /**
     * Not a static class, so creating one needs a WorkTime instance, as in workTime.new Day(...).
     */
    public class Day
    {
        public boolean mEnabled;
        public LocalTime mStart;
        public LocalTime mEnd;

        public Day(boolean enabled, LocalTime start, LocalTime end) {
            mStart = start;
            mEnd = end;
            mEnabled = enabled;
        }
    }
}
