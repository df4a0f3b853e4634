/*
 * Holds one stop, filled through string setters that parse numbers and "yyyy.MM.dd HH:mm" dates,
 * and derives durations from it. Times exist in two forms: stu and etu as epoch seconds, and
 * startDate, endDate and previousDate as Calendars. Order matters: setSt, setEt and
 * setPreviousDate must run before setTimeIntervalBetweenStopsAndPtInSeconds, and setStu must run
 * before setTimeIntervalFormatted.
 */
package com.caldevan.android_keeptrack;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;

public class Stop {

    /**
     * Epoch seconds; 0 means unset, and the formatting methods check for it.
     */
    private long etu, stu = 0;

    private long timeInterval_U;

    private String timeIntervalBetweenStopsFormatted;

    private Calendar startDate, endDate, previousDate;

    private double lat, lon;
    private double travdist;

    private String st, et, ai, pt, oi;

    private long timeIntervalBetweenStops, ptInSeconds;

    public double getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = Double.parseDouble(lat);
    }

    public long getEtu() {
        return etu;
    }

    public void setEtu(String etu) {
        this.etu = Long.parseLong(etu);
    }

    public long getStu() {
        return stu;
    }

    /**
     * Strings of length 0 or 1 give 0, the unset value; longer strings are parsed and throw
     * NumberFormatException if they are not numeric.
     */
    public void setStu(String stu) {
        if (stu.length() > 1)
            this.stu = Long.parseLong(stu);
        else
            this.stu = 0;
    }

    /**
     * previousStu 0 marks the first stop and gives 0; otherwise the value is a difference, for
     * example 1000 − 400 = 600 s.
     */
    public void setTimeInterval_U(long previousStu) {

        if (previousStu == 0)
            this.timeInterval_U = 0;
        else
            this.timeInterval_U = stu - previousStu;
    }

    public long getTimeInterval_U() {
        return timeInterval_U;
    }

    /**
     * Empty when either end is unset. Minutes are taken mod 60 and hours mod 24, so whole days are
     * dropped: 5400 s gives "1 h, 30 min", and 90000 s gives "1 h, 0 min".
     */
    public String getFormattedStopTime() {

        String formattedStopTime = "";

        if (etu != 0 && stu != 0) {

            // calculate formatted time interval
            long time = etu - stu;

            // calculate minutes
            int minutes = (int) ((time / 60) % 60);

            // calculate hours
            int hours = (int) ((time / 3600) % 24);

            // set time interval formatted
            if (hours > 0) {
                formattedStopTime = hours + " h" + ", " + minutes + " min";
            } else {
                formattedStopTime = minutes + " min";
            }
        }

        return formattedStopTime;
    }

    /**
     * Always sets the string, even when the interval is 0, which gives "0 min"; 600 s gives "10
     * min".
     */
    public void setTimeIntervalFormatted(long previousStu) {

        setTimeInterval_U(previousStu);

        // calculate minutes
        int minutes = (int) ((timeInterval_U / 60) % 60);

        // calculate hours
        int hours = (int) ((timeInterval_U / 3600) % 24);

        // set time interval formatted
        if (hours > 0) {
            timeIntervalBetweenStopsFormatted = hours + " h" + ", " + minutes + " min";
        } else {
            timeIntervalBetweenStopsFormatted = minutes + " min";
        }
    }

    public String getTimeIntervalBetweenStopsFormatted() {
        return timeIntervalBetweenStopsFormatted;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = Double.parseDouble(lon);
    }

    public LatLng getLocation() {
        return new LatLng(this.lat, this.lon);
    }

    public double getTravDist() {
        return travdist;
    }

    public void setTravDist(String travdist) {
        this.travdist = Double.parseDouble(travdist);
    }


    public void setPt(String pt) {
        this.pt = pt;
    }

    public String getPt() {
        return pt;
    }

    public String getAi() {
        return ai;
    }

    public void setAi(String ai) {
        this.ai = ai;
    }

    public String getOi() {
        return oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    public String getSt() {
        return st;
    }

    /**
     * Strings of length 1 or less set startDate to null. If parsing fails, startDate keeps the
     * time of the call.
     */
    public void setSt(String st) {

        // set start date & time
        if (st.length() > 1) {
            startDate = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            try {
                startDate.setTime(sdf.parse(st));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else
            startDate = null;

        this.st = st;
    }

    public String getEt() {
        return et;
    }

    /**
     * With no length check, an empty string fails to parse and leaves endDate null.
     */
    public void setEt(String et) {

        // set end date & time
        endDate = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        try {
            endDate.setTime(sdf.parse(et));
        } catch (ParseException e) {
            e.printStackTrace();
            // no end time rather than the time of parsing
            endDate = null;
        }

        this.et = et;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * An empty string gives null. If parsing fails, previousDate keeps the time of the call.
     */
    public void setPreviousDate(String previousStopEndDate) {
        previousDate = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        try {
            if (!previousStopEndDate.equals("")) {
                previousDate.setTime(sdf.parse(previousStopEndDate));
            } else
                previousDate = null;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Calendar getPreviousDate() {
        return previousDate;
    }

    /**
     * For a non-trivial st this needs startDate, previousDate and endDate to be non-null.
     * Millisecond differences are divided by 1000: a previous end of 10:00 and a start of 10:45
     * give 2700.
     */
    public void setTimeIntervalBetweenStopsAndPtInSeconds() {

        if (st.length() > 1) {

            // define time interval between stops in seconds
            timeIntervalBetweenStops = (startDate.getTimeInMillis() - previousDate.getTimeInMillis()) / 1000;

            // define stop time in seconds
            ptInSeconds = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000;

        } else {
            timeIntervalBetweenStops = 0;
            ptInSeconds = 0;
        }
    }

    public long getTimeIntervalBetweenStop() {
        return timeIntervalBetweenStops;
    }

    public long getPtInSeconds() {
        return ptInSeconds;
    }


    /**
     * Converts epoch seconds to milliseconds; the Joda DateTime uses the default time zone.
     */
    public DateTime getStuDateTime() {
        return new DateTime(getStu() * 1000);
    }

    public DateTime getEtuDateTime() {
        return new DateTime(getEtu() * 1000);
    }

    public String toString() {

        return "* " + this.lat + ": " + this.lon + "\n" +
                pt + "-" + ai + "-" + oi + "-" + st + "-" + et + "-" + travdist + "\n";
    }
}
