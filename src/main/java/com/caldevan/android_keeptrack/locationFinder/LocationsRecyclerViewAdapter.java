/*
 * Shows address candidates as a RecyclerView list, one inflated row per StreetListItem with its
 * text, and reports the awid of a tapped row to the Listener given at construction. The list is
 * kept by reference, so the adapter sees later changes to it only after the caller notifies it.
 */
package com.caldevan.android_keeptrack.locationFinder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevan.android_keeptrack.R;

import java.util.List;

/**
 * One row per address candidate, showing its text. A tap reports the candidate's awid.
 */
public class LocationsRecyclerViewAdapter extends RecyclerView.Adapter<LocationsRecyclerViewAdapter.ViewHolder> {

    public interface Listener {
        void onStreetSelected(Long awid);
    }

    private final Listener listener;
    private final List<StreetListItem> items;

    public LocationsRecyclerViewAdapter(Listener listener, List<StreetListItem> items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row's layout params be resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        // Each bind sets a new click listener on the holder, so a recycled row reports the item it
        // now shows, not the one it showed before.
        final StreetListItem item = items.get(position);
        vh.text.setText(item.text);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStreetSelected(item.awid);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, and onBindViewHolder is then never called.
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView text;

        public ViewHolder(View v) {
            super(v);
            // The TextView is looked up once per holder and reused on every bind.
            text = v.findViewById(R.id.textViewItem);
        }
    }
}
