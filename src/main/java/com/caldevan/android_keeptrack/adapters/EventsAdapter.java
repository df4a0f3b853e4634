/*
 * Feeds a RecyclerView with the events that EventsListListener.getEvents returns for a date and an
 * hour limit. The setters only store the filters; reloadData replaces the rows, and the caller
 * must then notify the adapter. Each row shows the title the listener builds from the event's type
 * and status, and the event's time as HH:mm:ss.
 */
package com.caldevan.android_keeptrack.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevan.android_keeptrack.Event;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.fragments.EventsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The stored events of one day, up to the end of the hour filter, as the listener returns them.
 * The whole day (hour 23) of the given date is loaded at once.
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    private static final String TAG = EventsAdapter.class.getName();

    private EventsFragment.EventsListListener mListener;
    private Date mDate;
    private int mHour = 23;
    private ArrayList<Event> mItems = new ArrayList<>();

    /**
     * Rows load at construction, so the list is filled before its first layout.
     */
    public EventsAdapter(EventsFragment.EventsListListener listener, Date date) {
        mListener = listener;
        mDate = date;
        reloadData();
    }

    /**
     * The new date takes effect only at the next reloadData.
     */
    public void setDateFilter(Date date) {
        mDate = date;
    }

    public void setHourFilter(int hour) {
        mHour = hour;
    }

    /**
     * Reads the rows again for the current filters; the caller notifies the list.
     */
    public void reloadData() {
        // A missing listener or a null answer leaves an empty list, so getItemCount and binding
        // never see null.
        ArrayList<Event> items = mListener != null ? mListener.getEvents(mDate, mHour) : null;
        mItems = items != null ? items : new ArrayList<Event>();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Event event = mItems.get(position);
        // Without a listener, the raw type string is shown as the title.
        String title = mListener != null ? mListener.getEventTitle(event.type, event.status) : event.type;
        vh.title.setText(title);
        // The time uses the default locale and time zone. An event without a time shows an empty
        // field.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        vh.time.setText(event.time != null ? df.format(event.time) : "");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView time;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.event_title);
            time = v.findViewById(R.id.event_time);
        }
    }
}
