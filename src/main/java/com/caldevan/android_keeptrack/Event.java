/*
 * Records one tracked device or app occurrence: a type string with an integer status whose meaning
 * depends on that type, a time, an optional description and whether it has been sent. Events are
 * built in code, loaded from a database row, or passed between components as a Parcelable, and in
 * the parcel path the write order and the read order must match field for field.
 */
package com.caldevan.android_keeptrack;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Event implements Parcelable {

    // Different event types
    public static final String TYPE_WORK_TIME = "work_time";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_NO_MOVEMENT = "no_movement";
    public static final String TYPE_LOCATION_TIMEOUT = "location_timeout";
    public static final String TYPE_LOCATION_SERVICES = "location_services";
    public static final String TYPE_DATA_SERVICES = "data_services";
    public static final String TYPE_SERVICE_STATE = "service_state";
    public static final String TYPE_BATTERY_LEVEL = "battery_level";
    public static final String TYPE_BATTERY_SAVING_MODE = "battery_saving_mode";
    public static final String TYPE_SERVER_ERROR = "server_error";
    public static final String TYPE_LOCATION_REQUEST = "location_request";

    // Statuses
    public static final int WORK_TIME_STATUS_ENDED = 0;
    /**
     * Statuses are plain 0/1 pairs, so the same number means different things per type, e.g. 1 is
     * STARTED for work time but IN for login.
     */
    public static final int WORK_TIME_STATUS_STARTED = 1;

    public static final int LOGIN_STATUS_OUT = 0;
    public static final int LOGIN_STATUS_IN = 1;

    public static final int NO_MOVEMENT_STATUS_ENDED = 0;
    public static final int NO_MOVEMENT_STATUS_STARTED = 1;

    public static final int LOCATION_TIMEOUT_WO_LOCATION = 0;
    public static final int LOCATION_TIMEOUT_W_LOCATION = 1;

    public static final int LOCATION_SERVICES_OFF = 0;
    public static final int LOCATION_SERVICES_ON = 1;

    public static final int DATA_SERVICES_OFF = 0;
    public static final int DATA_SERVICES_ON = 1;

    public static final int SERVICE_STATE_STATUS_STOPPED = 0;
    public static final int SERVICE_STATE_STATUS_STARTED = 1;

    public static final int BATTERY_SAVING_MODE_STATUS_LOW_BATTERY = 0;
    public static final int BATTERY_SAVING_MODE_STATUS_OKAY_BATTERY = 1;

    /**
     * May be null; the shorter constructors leave it null.
     */
    public String description;

    public long id;
    public Date time;
    public String type;
    public int status;

    /**
     * False for events built through the short constructors; loaded from sent_status, where only 1
     * means true.
     */
    public boolean sentStatus;

    /**
     * Both shorter constructors delegate to the five-argument one with a null description where
     * none is given and sentStatus false.
     */
    public Event (Date timestamp, String dataType, int dataValue) {
        this(timestamp, dataType, dataValue, null, false);
    }

    public Event (Date timestamp, String dataType, int dataValue, String dataDescription){
        this(timestamp, dataType, dataValue, dataDescription, false);
    }

    public Event (Date timestamp, String dataType,
                  int dataValue, String dataDescription, boolean sent) {
        time = timestamp;
        type = dataType;
        status = dataValue;
        description = dataDescription;
        sentStatus = sent;
    }

    /**
     * The column names here must match the queried table's; a NULL time column reads as 0, the
     * epoch.
     */
    public Event (Cursor dbCursor) {
        id = dbCursor.getLong(dbCursor.getColumnIndex("id"));
        time = new Date(dbCursor.getLong(dbCursor.getColumnIndex("time")));
        type = dbCursor.getString(dbCursor.getColumnIndex("type"));
        status = dbCursor.getInt(dbCursor.getColumnIndex("status"));
        description = dbCursor.getString(dbCursor.getColumnIndex("description"));
        sentStatus = dbCursor.getInt(dbCursor.getColumnIndex("sent_status")) == 1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // A null time is written as -1 so the parcel constructor can restore it as null.
        dest.writeLong(time != null ? time.getTime() : -1);
        dest.writeString(this.type);
        dest.writeInt(this.status);
        dest.writeString(this.description);
        dest.writeByte(sentStatus ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * corrupts every field after the change.
     */
    protected Event(Parcel in) {
        this.id = in.readLong();
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.type = in.readString();
        this.status = in.readInt();
        this.description = in.readString();
        this.sentStatus = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
