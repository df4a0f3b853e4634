/*
 * Uploads stored positions to the server in chunks. fetchUnsentPositions loads up to CHUNK_SIZE
 * positions between the last sent id and the lowest id that every registered filter has processed.
 * send then posts them as JSON from a background thread. On success the id of the batch's final
 * position is saved to shared preferences, and if more positions remain, the worker thread fetches
 * and sends the next chunk itself. Both entry points require the idle state kept in mFinished, so
 * callers fetch first and send only after the previous send has finished.
 */
package com.caldevan.android_keeptrack.components;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonWriter;
import com.caldevan.android_keeptrack.Event;
import com.caldevan.android_keeptrack.Position;
import com.caldevan.android_keeptrack.database.EventsDatasource;
import com.caldevan.android_keeptrack.database.PositionsDatasource;
import com.caldevan.android_keeptrack.filters.PositionsFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

public class PositionsSender {

    /**
     * Most positions loaded for one request; when more than this many are pending, the rest go out
     * in follow-up chunks.
     */
    public final static int CHUNK_SIZE = 500;

    /**
     * Holds the time in milliseconds at which a send thread last started, written whether or not
     * anything is then sent.
     */
    public static final String STATE_LAST_RUN_DATE = "state_sender_last_run_date";
    public static final String STATE_LAST_SENT_ID = "state_sender_last_sent_id";

    /**
     * Lower bound for loading unsent positions; clear refreshes it from getLastSentId, and it is
     * null when nothing has been sent yet.
     */
    private Long mLastSentId;

    private static final String TAG = PositionsSender.class.getName();

    private ArrayList<Position> mPositionsToSend = new ArrayList<>();

    /**
     * Set by fetchUnsentPositions when the pending count exceeds CHUNK_SIZE; a successful send
     * then chains another fetch and send.
     */
    private boolean mIsAdditionalSendingNeeded = false;
    /**
     * True while idle; send sets it to false only when it actually posts a batch, and clear sets
     * it back to true.
     */
    private boolean mFinished = false;

    private Context mContext;
    private SharedPreferences mPreferences;
    private PositionsDatasource mPositionsDatasource;
    private EventsDatasource mEventsDatasource;

    private ArrayList<PositionsFilter> mFilters;
    /**
     * Remembered so that the chained fetch after a successful chunk uses the same choice as the
     * caller's first fetch.
     */
    private boolean mIncludeLastPosition = false;

    public PositionsSender(Context context) {
        mFilters = new ArrayList<>();
        mContext = context;
        mPreferences = mContext.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        mPositionsDatasource = new PositionsDatasource();
        mEventsDatasource = new EventsDatasource();
        // reset also loads mLastSentId and marks the sender idle, so a new instance can fetch at
        // once.
        reset();
    }

    public void setLastSentId(long id) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_LAST_SENT_ID, id);
        editor.apply();
    }

    public Long getLastSentId() {
        // The -1 default marks a missing entry; the id of the latest sent stop in the database is
        // used instead, or null when there is none.
        Long id = mPreferences.getLong(STATE_LAST_SENT_ID, -1);
        if (id == -1) {
            // if isn't saved on shared pref, get it from the latest sent position
            Position position = mPositionsDatasource.findLatestSentStop();
            id = position != null ? position.id : null;
        }
        return id;
    }

    public void clear() {
        setFinished(true);
        // Re-read from preferences so that a chunk just confirmed by setLastSentId becomes the new
        // lower bound; apply updates the in-memory preferences at once, so the new value is
        // visible here.
        mLastSentId = getLastSentId();
        mPositionsToSend.clear();
    }

    public void reset() {
        clear();
        mIsAdditionalSendingNeeded = false;
        mIncludeLastPosition = false;
    }

    public boolean isFinished() {
        return mFinished;
    }

    private void setFinished(boolean finished) {
        mFinished = finished;
    }

    /**
     * The network call runs on a new thread and this method returns at once; callers check
     * isFinished to learn when the batch is done.
     */
    public void send() {

        if (!isFinished()) {
            throw new IllegalStateException("Trying to send while the previous send action is running");
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    mPreferences.edit().putLong(STATE_LAST_RUN_DATE, (new Date()).getTime()).apply();
                    // An empty batch or a missing phone-state permission sends nothing and only
                    // resets the sender.
                    if (mPositionsToSend.size() > 0 && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        setFinished(false);
                        Log.i(TAG, "actually sending " + mPositionsToSend.size() + " positions");

                        SkyFMSApiClient apiClient = new SkyFMSApiClient(mContext);
                        SkyFMSApiClient.SkyFMSResult result = apiClient.callSendPositions(positionsToJSON(mPositionsToSend));

                        if (result != null && result.code == HttpURLConnection.HTTP_OK) {
                            if (!result.isSessionExpired()) {

                                int errCode;
                                // gather the error code
                                switch(result.content) {
                                    case "JSON":
                                        errCode = 1;
                                        break;
                                    case "INVC":
                                        errCode = 2;
                                        break;
                                    case "MISS":
                                        errCode = 0;
                                        break;
                                    default:
                                        errCode = -1;
                                        break;
                                }

                                switch (errCode) {
                                    case 0:
                                        // Invalid data
                                        Log.e(TAG, "Invalid data");
                                        mEventsDatasource.create(new Event(new Date(), "server_error", 0, "invalid data"));
                                        reset();
                                        break;
                                    case 1:
                                        // Invalid JSON
                                        Log.e(TAG, "Invalid JSON");
                                        mEventsDatasource.create(new Event(new Date(), "server_error", 0, "invalid JSON"));
                                        reset();
                                        break;
                                    case 2:
                                        // another android device has started to send data
                                        Log.wtf(TAG, "Another android device is starting to send data to the server");
                                        mEventsDatasource.create(new Event(new Date(), "server_error", 0, "colliding sessions"));
                                        reset();
                                        break;
                                    default:
                                        // mPositionsToSend sent
                                        Log.i(TAG, "mPositionsToSend send. response: " + result.content);
                                        // The id of the list's final element becomes the new last
                                        // sent id, so the next fetch starts after it.
                                        Position lastSentPosition = mPositionsToSend.get(mPositionsToSend.size() - 1);

                                        setLastSentId(lastSentPosition.id);
                                        if(mIsAdditionalSendingNeeded) {
                                            // this will also set the "finished" to true
                                            clear();
                                            fetchUnsentPositions(mIncludeLastPosition);
                                            // Runs on the worker thread and starts a further
                                            // thread for the next chunk; clear has set the
                                            // finished flag again, so neither call throws.
                                            // Example: 1200 pending positions go out as 500, 500
                                            // and 200, and the third fetch leaves the flag false.
                                            send();
                                        } else {
                                            reset();
                                        }
                                        break;
                                }
                            } else {
                                Log.e(TAG, "could not send positions. invalid session");
                                mEventsDatasource.create(new Event(new Date(), "server_error", 0, "invalid session"));
                                reset();
                            }
                        } else {
                            int errorCode = result != null ? result.code : -1;
                            Log.e(TAG, "could not send positions. error code: " + errorCode);
                            mEventsDatasource.create(new Event(new Date(), "server_error", 0, "error code: " + errorCode));
                            reset();
                        }

                    } else {
                        reset();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Problem sending positions", e);
                    Crashlytics.logException(e);
                }

            }
        };

        thread.start();

    }

    /**
     * Runs every filter and returns the smallest id that any filter has reached, so only positions
     * that all filters have processed are loaded. Example: filters at 120 and 80 give 80, and with
     * no filters the result is null.
     */
    public Long applyFilters() {
        Long lowestId = null;

        for(PositionsFilter f : mFilters) {
            f.filter();
            if (lowestId == null || lowestId > f.getIdFilteredUntil()) {
                lowestId = f.getIdFilteredUntil();
            }
        }

        return lowestId;
    }

    public void setFilter(PositionsFilter filter) {
        mFilters.add(filter);
    }

    public void fetchUnsentPositions(final boolean includeLastPosition) {
        if (!isFinished()) {
            throw new IllegalStateException("Trying to load new positions while the previous send action is running");
        }

        mIncludeLastPosition = includeLastPosition;

        Long oldestFilterId = applyFilters();

        // nothing filtered yet (a single stored position): only the last position can go out
        if (oldestFilterId == null && includeLastPosition) {
            // With no filter bound, the bound falls back to the last sent id, or 0 when nothing
            // was sent, so the last-position step below still runs.
            oldestFilterId = mLastSentId != null ? mLastSentId : 0L;
        }

        Log.i(TAG, "getting unsent from " + mLastSentId + " to " + oldestFilterId);
        // Without filters and without includeLastPosition the bound stays null, and no positions
        // are loaded here.
        if (oldestFilterId != null) {
            mPositionsToSend = mPositionsDatasource.findAll(mLastSentId, oldestFilterId, CHUNK_SIZE);
            Log.i(TAG, "got " + mPositionsToSend.size() + " positions to send");
            // The count covers the whole range, not just the loaded chunk; more than CHUNK_SIZE
            // means another round is needed.
            mIsAdditionalSendingNeeded = mPositionsDatasource.getCount(mLastSentId, oldestFilterId) > CHUNK_SIZE;

            // if there are no more positions to be sent, send the last one as long as it hasn't been filtered
            if (includeLastPosition && !mIsAdditionalSendingNeeded) {
                Position lastPositionAfterFilter = mPositionsDatasource.getLast();
                // Only a position right past the filter bound is added. It lies outside the loaded
                // range, so it cannot appear twice, and as it becomes the last sent id, no
                // unfiltered position may lie between the bound and it: those would never be sent.
                if (lastPositionAfterFilter != null && lastPositionAfterFilter.id > oldestFilterId
                        && mPositionsDatasource.getCount(oldestFilterId, lastPositionAfterFilter.id) == 1) {
                    mPositionsToSend.add(lastPositionAfterFilter);
                }
            }
        }
    }

    public void fetchUnsentPositions() {
        fetchUnsentPositions(false);
    }

    /**
     * Generates a JSON representation of an ArrayList of Position objects
     * @param positions the ArrayList containing all the positions to be represented as JSON
     * @return a JSON string containing the positions data
     */
    public static String positionsToJSON(ArrayList<Position> positions) throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(json));
        writer.setIndent("  ");
        writer.beginArray();
        for (Position pos: positions) {
            writer.beginObject();
            // String.format uses the default locale, which may write a comma as the decimal
            // separator; the replace turns it into a dot. Example: 45.5 becomes 45.500000.
            writer.name("lat").value(String.format("%.6f", pos.lat).replace(",", "."));
            writer.name("lon").value(String.format("%.6f", pos.lng).replace(",", "."));
            writer.name("speed").value(String.format("%.1f", pos.speed).replace(",", "."));
            // device_time is the only field written without first being turned into text.
            writer.name("device_time").value(pos.time);
            // sat is always sent as an empty string.
            writer.name("sat").value("");
            // The precision is rounded to a whole number and sent as text, so 12.6 becomes "13".
            writer.name("radius").value(String.valueOf(Math.round(pos.precision)));
            writer.endObject();
        }
        writer.endArray();
        // Closing flushes the OutputStreamWriter's buffer into the byte stream; without it,
        // toString could return an incomplete document.
        writer.close();

        return json.toString();
    }

}
