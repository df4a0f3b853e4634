/*
 * Feeds a RecyclerView with the positions that StoredLocationsListener.getLocations returns for a
 * date and an hour limit. The setters only store the filters; reloadData replaces the rows, and
 * the caller must then notify the adapter. Each row shows the time of the position, its
 * coordinates to six decimals, its speed, and its accuracy in whole units, each formatted through
 * string resources.
 */
package com.caldevan.android_keeptrack.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.fragments.LocationsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The stored locations of one day, up to the end of the hour filter, as the listener returns them.
 * The whole day (hour 23) of the given date is loaded at once.
 */
public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.ViewHolder> {
    private static final String TAG = LocationsAdapter.class.getName();

    private LocationsFragment.StoredLocationsListener mListener;
    private Date mDate;
    private int mHour = 23;
    private ArrayList<Position> mItems = new ArrayList<>();

    /**
     * Rows load at construction, so the list is filled before its first layout.
     */
    public LocationsAdapter(LocationsFragment.StoredLocationsListener listener, Date date) {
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
        ArrayList<Position> items = mListener != null ? mListener.getLocations(mDate, mHour) : null;
        mItems = items != null ? items : new ArrayList<Position>();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Position pos = mItems.get(position);
        Context context = vh.itemView.getContext();
        // The time uses the default locale and time zone, as HH:mm:ss.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        vh.time.setText(df.format(pos.getTime()));
        // coordinates always with a dot, as they are sent to the server
        vh.coordinates.setText(String.format(Locale.US, "%.6f, %.6f", pos.lat, pos.lng));
        // The speed goes in unchanged as the resource's format argument; the resource string
        // decides its units and precision.
        vh.speed.setText(context.getString(R.string.location_item_speed, pos.speed));
        // The precision is rounded to the nearest whole number before formatting. For example,
        // 12.6 shows as 13 and 12.4 as 12.
        vh.accuracy.setText(context.getString(R.string.location_item_accuracy, Math.round(pos.precision)));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView time;
        protected TextView coordinates;
        protected TextView speed;
        protected TextView accuracy;

        public ViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.location_time);
            coordinates = v.findViewById(R.id.location_coordinates);
            speed = v.findViewById(R.id.location_speed);
            accuracy = v.findViewById(R.id.location_accuracy);
        }
    }
}
