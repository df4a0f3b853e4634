package com.caldevan.android_keeptrack.filters;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.helpers.GeoHelper;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * AccuracyFilter class. It extends the generic PositionsFilter class abstraction
 *
 */
public class AccuracyFilter extends PositionsFilter {
    /**
     * The app's tag
     */
    private final static String TAG = AccuracyFilter.class.getName();

    /**
     * Default constructor
     * @param context context
     */
    public AccuracyFilter(Context context) {
        super(context);
    }

    /**
     * Check if more than the error has been travelled since the last valid position
     * @param pos the position to be checked
     * @return true if the travelled distance exceeds the larger of the two precisions
     */
    private boolean hasTraveledMoreThanError(Position pos) {
        // Starts as true, so a position is kept rather than discarded if the reference position is
        // missing.
        boolean result = true;
        try {
            Assert.assertNotNull(mLastValidPosition);
            float distance = GeoHelper.getDistance(pos.getLocation(), mLastValidPosition.getLocation());
            // The larger precision is the tolerance. With precisions 20 and 50, a move of 40
            // counts as noise and a move of 60 counts as real movement.
            float error = Math.max(pos.precision, mLastValidPosition.precision);
            if (!(distance > error)) {
                result = false;
            }
        } catch (AssertionError e) {
            Log.e(TAG, "Invalid check for travelled distance vs error", e);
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
        Long idFiltered = null;
        // Stops before the newest position, so that position is never judged in this run and the
        // saved id ends at the one before it.
        for (int i = 0; i < (count - 1); i++) {
            Position pos = unfiltered.get(i);
            // A position is dropped only when it stayed within the error radius and came less than
            // 12 hours after the reference. Otherwise it becomes the new reference.
            if (mLastValidPosition != null &&
                    !hasTraveledMoreThanError(pos) &&
                    !hasEnoughTimePassed(pos)) {
                this.addDiscardedPosition(pos);
            } else {
                this.setLastValidPosition(pos);
            }
            idFiltered = pos.id;
        }
        if (idFiltered != null) {
            this.setIdFilteredUntil(idFiltered);
        }
    }

    /**
     * Get the name of the preference key holding the state of the filter (the id of the last filtered position)
     * @return the preference key
     */
    @Override
    protected String getStateName() {
        return "state_accuracy_filter_id";
    }
}
