package com.caldevan.android_keeptrack.filters;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.helpers.GeoHelper;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * Implements the spikes position filter
 *
 */
public class SpikesFilter extends PositionsFilter {
    /**
     * The app's tag
     */
    private final static String TAG = SpikesFilter.class.getName();

    /**
     * Default constructor
     * @param context the context where the filter is called from
     */
    public SpikesFilter(Context context) {
        super(context);
    }

    /**
     * Checks if a position is a spike
     * @param current the current position
     * @param next the next (not yet validated) position
     * @return a boolean indicating if the current position has to be discarded
     */
    private boolean isSpike(Position current, Position next) {
        // Defaults to false, so a failed precondition keeps the position.
        boolean result = false;
        try {
            Assert.assertNotNull(mLastValidPosition);
            Assert.assertNotNull(next);
            float distanceAB = GeoHelper.getDistance(mLastValidPosition.getLocation(), current.getLocation());
            float distanceAC = GeoHelper.getDistance(mLastValidPosition.getLocation(), next.getLocation());
            // The current point is a spike when it lies farther from the reference than the
            // following point does. For example, reference to current 500 m and reference to next
            // 100 m marks current as a spike.
            if (distanceAB > distanceAC) {
                result = true;
            }
        } catch (AssertionError e) {
            Log.e(TAG, "Invalid check for spike", e);
            Crashlytics.logException(e);
        }
        return result;
    }

    /**
     * Run the filter
     */
    @Override
    public void runFilter() {
        ArrayList<Position> unfiltered = getUnfiltered();
        int count = unfiltered.size();
        Log.d(TAG, "unfiltered count:" + count);
        Position current;
        Long idFiltered = null;
        // Stops one short of the end because each position is compared with its successor. The
        // newest position waits for a later run.
        for (int i=0; i<(count - 1);++i) {
            current = unfiltered.get(i);
            // A discarded spike does not replace the reference, so the next position is still
            // measured from the last kept one. Gaps of 12 hours or more are never treated as
            // spikes.
            if (mLastValidPosition != null &&
                    !hasEnoughTimePassed(current) &&
                    isSpike(current, unfiltered.get(i + 1))) {
                this.addDiscardedPosition(current);
            } else {
                this.setLastValidPosition(current);
            }
            idFiltered = current.id;
        }
        if (idFiltered != null)
            this.setIdFilteredUntil(idFiltered);
    }

    /**
     * Get the name of the preference key holding the state of the filter (the id of the last filtered position)
     * @return the preference key
     */
    @Override
    protected String getStateName() {
        return "state_spikes_filter_id";
    }
}
