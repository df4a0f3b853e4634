package com.caldevan.android_keeptrack.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.database.PositionsDatasource;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * Generic abstraction for a position filter
 *
 */
public abstract class PositionsFilter {

    /**
     * The app's tag
     */
    private final static String TAG = PositionsFilter.class.getName();

    /**
     * Maximum time between two consecutive positions
     */
    protected final static Long MAX_TIME_BETWEEN = 12*60*60*1000L; // 12 hours

    /**
     * Applications' shared preference
     */
    protected SharedPreferences mSettings;

    /**
     * Positions data source
     */
    protected PositionsDatasource mPositionsDatasource;

    /**
     * Discarded positions array list
     */
    protected ArrayList<Position> discarded = new ArrayList<>();

    /**
     * last valid position
     */
    protected Position mLastValidPosition;

    /**
     * Default constructor
     * @param context context
     */
    public PositionsFilter(Context context) {
        // Must be set before getIdFilteredUntil is called below, because that method reads it. The
        // abstract getStateName also runs here, before any subclass constructor, so
        // implementations must not rely on subclass fields.
        mSettings = context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        mPositionsDatasource = new PositionsDatasource();
        // restore the reference position from the last filtered id
        this.setLastValidPosition(mPositionsDatasource.findLatestPositionBefore(getIdFilteredUntil()));
    }

    /**
     * Get filtered until
     * @return the id of the last filtered position, or null if none
     */
    public Long getIdFilteredUntil() {
        Long id =  mSettings.getLong(this.getStateName(), -1);
        // -1 is the stored marker for "nothing filtered yet", so a real position id of -1 would
        // read as none.
        if (id == -1) {
            id = null;
        }
        return id;
    }
    /**
     * id is unboxed by putLong, so callers pass only non-null values. apply writes asynchronously.
     */
    protected void setIdFilteredUntil(Long id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(this.getStateName(), id);
        editor.apply();
    }
    protected void setLastValidPosition(Position position) {
        mLastValidPosition = position;
    }
    public void filter() {
        // Cleared first so that only positions discarded in this run are deleted.
        discarded.clear();
        runFilter();
        Log.i(TAG, "discarded " + discarded.size() + " positions");
        // runFilter has already saved the filtered-until id at this point, so the discarded
        // positions are not revisited by later runs.
        mPositionsDatasource.delete(discarded);
    }

    public ArrayList<Position> getUnfiltered() {
        return mPositionsDatasource.findAll(this.getIdFilteredUntil(), null);
    }
    protected void addDiscardedPosition(Position position) {
        discarded.add(position);
    }
    protected boolean hasEnoughTimePassed(Position pos) {
        // Defaults to true, so a missing reference makes the time test pass.
        boolean result = true;
        try {
            Assert.assertNotNull(mLastValidPosition);
            // Times are in milliseconds. A gap of exactly 12 hours (43,200,000 ms) counts as
            // enough.
            if (pos.getTime().getTime() - mLastValidPosition.getTime().getTime() < MAX_TIME_BETWEEN) {
                result = false;
            }
        } catch (AssertionError e) {
            Log.e(TAG, "Invalid check for passed time", e);
            Crashlytics.logException(e);
        }
        return result;
    }

    protected abstract void runFilter();
    protected abstract String getStateName();

}
