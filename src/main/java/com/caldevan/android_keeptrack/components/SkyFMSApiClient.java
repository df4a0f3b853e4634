/*
 * Sends requests to one HTTPS endpoint, whose address comes from a string resource. Each call
 * method builds a parameter map, opens a connection through getConnection, writes the map with
 * writeParams and wraps the response in a SkyFMSResult. A session cookie, saved by callLogin in
 * private preferences, is attached to most calls. When a response looks like an expired session,
 * performBackgroundLogin logs in again with the stored credentials and the call retries itself
 * once. Exceptions inside the call methods are logged and turn into a null result, so callers must
 * check for null.
 */
package com.caldevan.android_keeptrack.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caldevan.android_keeptrack.R;
import com.caldevan.android_keeptrack.helpers.ConnectionHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class SkyFMSApiClient {
    private static final String TAG = SkyFMSApiClient.class.getName();
    /**
     * Timeouts are in milliseconds: 30 s to connect and 20 s to read. The registration and add-car
     * calls raise the read limit to ten minutes for their own connection.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    public static final int DEFAULT_READ_TIMEOUT = 20000;
    /**
     * With a limit of 1, an instance tries only one background login in its lifetime, and every
     * later performBackgroundLogin call returns false at once.
     */
    public static final int MAX_BACKGROUND_LOGIN_ATTEMPTS = 1;
    /**
     * Preferences key under which callLogin stores the session cookie that getConnection(true)
     * sends.
     */
    public static final String KEY_COOKIE = "us_cookie";

    private Context context;
    private SharedPreferences settings;
    private URL url;
    /**
     * Counts attempts for this instance only; the shown code never resets it.
     */
    private int backgroundLoginAttempts = 0;

    /**
     * Throws when the base_url resource is not a valid URL, since MalformedURLException is an
     * IOException.
     */
    public SkyFMSApiClient(Context context) throws IOException {
        this.context = context;
        // All stored state lives in this private preferences file: the cookie, username, password
        // and uuid.
        settings = this.context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
        url = new URL(context.getString(R.string.base_url));
    }

    /**
     * Default variant, used by the session-based calls, that attaches the stored cookie.
     */
    private HttpsURLConnection getConnection() throws IOException {
        return getConnection(true);
    }

    /**
     * Each call opens a fresh connection to the same base URL, so requests differ only in the
     * tool, subtool and action parameters, not in the path.
     */
    private HttpsURLConnection getConnection(boolean includeCookie) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);

        if (includeCookie) {
            // When no cookie is stored, the header is still added, with an empty value.
            connection.addRequestProperty("Cookie", settings.getString(KEY_COOKIE, ""));
        }

        return connection;
    }

    /**
     * Returns true only if a login was actually attempted and succeeded. The counter is
     * incremented after callLogin and never decremented, so a second call on the same instance
     * goes straight to the limit branch. That is what stops the recursive retries in the call
     * methods from repeating.
     */
    public boolean performBackgroundLogin() {
        boolean result = true;
        Log.i(TAG, "background login attempt");
        if (backgroundLoginAttempts < MAX_BACKGROUND_LOGIN_ATTEMPTS) {
            // callLogin returns null if the request threw, and that is treated the same as a
            // rejected login below.
            SkyFMSLoginResult loginResult = callLogin();
            backgroundLoginAttempts++;

            if (loginResult != null && loginResult.isSuccessful()) {
                Log.d(TAG, "background login successful");
            } else {
                Log.w(TAG, "background login unsuccessful");
                // Tells listeners elsewhere in the app that the user must log in by hand. It is
                // sent only when an attempt was made and failed, not when the limit was already
                // reached.
                context.sendBroadcast(new Intent("com.caldevan.keeptrack.BROADCAST_LOGIN_REQUIRED"));
                result = false;
            }
        } else {
            Log.e(TAG, "background login attempt limit reached");
            result = false;
        }

        return result;
    }

    /**
     * Posts a JSON batch of events, tagged with the device id from getImei.
     */
    public SkyFMSResult callSendEvents(String jsonEvents) {
        Log.i(TAG, "callSendEvents");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","new_events");
        params.put("events", jsonEvents);
        params.put("imei", getImei());

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);
            // An empty 200 body or a 403 counts as an expired session. After a successful
            // background login the same payload is sent again, and the nested call's result
            // replaces this one. The nested call cannot retry again because the attempt limit is
            // already used up.
            if (result.isSessionExpired()) {
                if(performBackgroundLogin()) {
                    //recursive call
                    result = callSendEvents(jsonEvents);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error calling callSendEvents", ex);
        }

        return result;
    }

    /**
     * Same flow as callSendEvents, but the JSON goes under the "pos" key with action "newps".
     */
    public SkyFMSResult callSendPositions(String jsonLocations) {
        Log.i(TAG, "callSendPositions");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","newps");
        params.put("pos", jsonLocations);
        params.put("imei", getImei());

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);
            if (result.isSessionExpired()) {
                if(performBackgroundLogin()) {
                    //recursive call
                    result = callSendPositions(jsonLocations);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error calling newps", ex);
        }

        return result;
    }

    /**
     * Public lookup, so no cookie is sent and there is no session-expired retry. A 200 result
     * holds the trimmed response body.
     */
    public SkyFMSResult callGetTimezones(String countryCode) {
        Log.i(TAG, "callGetTimezone");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","Public");
        params.put("subtool","timezones");
        params.put("action","list");
        params.put("output_type","json");
        params.put("country", countryCode);

        try {
            HttpsURLConnection connection = getConnection(false);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting timezones", ex);
        }

        return result;
    }

    /**
     * Registration request sent without a cookie. The ten-minute read timeout below replaces the
     * 20 s default for this connection only.
     */
    public SkyFMSResult callRequestRegistration(String email, String countryCode, String timezoneCode) {
        Log.i(TAG, "callRequestRegistration");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("output_type","json");
        params.put("tool","Public");
        params.put("subtool","register");
        params.put("action","request");
        params.put("email", email);
        params.put("country", countryCode);
        params.put("tz", timezoneCode);
        params.put("account_type", "phonetrack");

        try {
            HttpsURLConnection connection = getConnection(false);
            connection.setReadTimeout(600000); // 10 minutes
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting registration request", ex);
        }

        return result;
    }

    /**
     * Sends the stored cookie with the car name and device id, but unlike the session calls it
     * does not retry on an expired session.
     */
    public SkyFMSResult callAddCar(String carRegNo) {
        Log.i(TAG, "callRequestRegistration");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("output_type","json");
        params.put("tool","Public");
        params.put("subtool","register");
        params.put("action","add_car");
        params.put("car_name", carRegNo);
        params.put("imei", getImei());
        params.put("device_type", "phonetrack");

        try {
            HttpsURLConnection connection = getConnection();
            connection.setReadTimeout(600000); // 10 minutes
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting car add", ex);
        }

        return result;
    }

    /**
     * Logs in with the username and password stored in preferences. When they are absent, null
     * values go into the parameter map.
     */
    public SkyFMSLoginResult callLogin() {
        String username = settings.getString("username", null);
        String password = settings.getString("password", null);

        return callLogin(username, password);
    }

    public SkyFMSLoginResult callLogin(String username, String password) {
        Log.i(TAG, "callLogin");
        SkyFMSLoginResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","connect");
        params.put("authorising","1");
        params.put("user", username);
        params.put("pass", password);
        params.put("imei", getImei());

        try {
            HttpsURLConnection connection = getConnection(false);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            // SkyFMSLoginResult parses the response and also takes the cookie from the Set-Cookie
            // header.
            result = new SkyFMSLoginResult(connection);

            // Only a successful result overwrites the stored cookie, so a failed login leaves the
            // previous cookie in place for later calls.
            if(result.isSuccessful()) {
                Log.i(TAG, "login successful");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_COOKIE, result.sessionCookie);
                editor.apply();
                Log.i(TAG, "cookie set");
            } else {
                Log.i(TAG, "login unsuccessful");
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting login", ex);
        }

        return result;
    }

    /**
     * Fetches positions for all cars in extended format using the session cookie, retrying once
     * after a background login.
     */
    public SkyFMSResult callGetAllPositions() {
        Log.i(TAG, "callGetAllPositions");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","google");
        params.put("action","getposition");
        params.put("allcars","true");
        params.put("format","extended");

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

            if (result.isSessionExpired()) {
                if (performBackgroundLogin()) {
                    //recursive call
                    result = callGetAllPositions();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error requesting getposition", ex);
        }

        return result;
    }

    /**
     * Authenticates with the stored credentials instead of the cookie, yet still applies the
     * session-expired retry, which logs in and stores a new cookie before resending.
     */
    public SkyFMSResult callGetHistory(String carRegNo, Date startTime, Date endTime) {
        Log.i(TAG, "callGetHistory");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("action","gethistory");
        params.put("carname", carRegNo);

        // Fields are comma-separated year, month, day, hour and minute without zero padding, then
        // a literal 0 for seconds. For example, 9:05 on day 3 of month 2 ends in ",2,3,9,5,0". The
        // formatter uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,M,d,H,m,0", Locale.US);
        params.put("startdate", sdf.format(startTime));
        params.put("enddate", sdf.format(endTime));
        params.put("multicolour", "1");
        params.put("include_stoppoints", "1");

        // authorise with the stored credentials
        params.put("authorising", "1");
        params.put("user", settings.getString("username", null));
        params.put("pass", settings.getString("password", null));


        try {
            HttpsURLConnection connection = getConnection(false);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

            if (result.isSessionExpired()) {
                if (performBackgroundLogin()) {
                    //recursive call
                    result = callGetHistory(carRegNo, startTime, endTime);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error requesting gethistory", ex);
            // Besides the log, failures here are reported to Crashlytics, which among the shown
            // calls only this one and callGetStops do.
            Crashlytics.logException(ex);
        }

        return result;
    }

    /**
     * Same request shape as callGetHistory, but it asks for stop points and sends the range as
     * starttime and endtime.
     */
    public SkyFMSResult callGetStops(String carRegNo, Date startTime, Date endTime) {
        Log.i(TAG, "callGetStops");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("action","getStopPoints");
        params.put("carname", carRegNo);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,M,d,H,m,0", Locale.US);
        params.put("starttime", sdf.format(startTime));
        params.put("endtime", sdf.format(endTime));

        // authorise with the stored credentials
        params.put("authorising", "1");
        params.put("user", settings.getString("username", null));
        params.put("pass", settings.getString("password", null));


        try {
            HttpsURLConnection connection = getConnection(false);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

            if (result.isSessionExpired()) {
                if (performBackgroundLogin()) {
                    //recursive call
                    result = callGetStops(carRegNo, startTime, endTime);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error requesting getstp[s", ex);
            Crashlytics.logException(ex);
        }

        return result;
    }

    /**
     * Uses the session cookie but does not retry on an expired session.
     */
    public SkyFMSResult callGetOnlineSessionId() {
        Log.i(TAG, "callGetOnlineSessionId");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","get_online_session_id");

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting get_online_session_id", ex);
        }

        return result;
    }

    /**
     * Sends both the cookie and the stored credentials along with the settings JSON and device id.
     */
    public SkyFMSResult callSendSettings(String jsonSettings) {
        Log.i(TAG, "callSendSettings");
        SkyFMSResult result = null;

        try {
            HashMap<String,String> params = new HashMap<>();
            params.put("silent", "1");
            params.put("tool","easyLogistics");
            params.put("subtool","phonetrack_remote_config");
            params.put("action","update_current");
            params.put("settings", jsonSettings);
            params.put("imei", getImei());

            // update remote settings for the logged in user
            params.put("authorising", "1");
            params.put("user", settings.getString("username", null));
            params.put("pass", settings.getString("password", null));

            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a declared length.
            connection.setChunkedStreamingMode(0);

            writeParams(connection, params);

            // There is no explicit connect() here. writeParams already opened the connection
            // through getOutputStream, and reading the response code in SkyFMSResult sends the
            // request and waits for the reply.
            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting callSendSettings", ex);
        }

        return result;
    }

    /**
     * Sends a request_location action for the given registration number with the session cookie,
     * and does not retry on an expired session.
     */
    public SkyFMSResult callRequestPosition(String regNo) {
        Log.i(TAG, "callRequestPosition");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("silent", "1");
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","request_location");
        params.put("reg_no", regNo);

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error requesting request_location", ex);
        }

        return result;
    }


    /**
     * Registers the GCM registration id together with the per-install id from getUUID and the
     * device id.
     */
    public SkyFMSResult callSendGcmRegistrationId(String gcmRegistrationId) {
        Log.i(TAG, "callSendGcmRegistrationId");
        SkyFMSResult result = null;

        HashMap<String,String> params = new HashMap<>();
        params.put("tool","easyMap");
        params.put("subtool","droid");
        params.put("action","register_gcm");
        params.put("silent","1");
        params.put("reg_id", gcmRegistrationId);
        params.put("uuid", getUUID());
        params.put("imei", getImei());

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            result = new SkyFMSResult(connection);

        } catch (Exception ex) {
            Log.e(TAG, "Error sending gcm registration id to server", ex);
        }

        return result;
    }



    /**
     * Writes the map, turned into a query string by ConnectionHelper.getQuery, as the request
     * body. getOutputStream opens the connection, so the method, timeouts and headers must be set
     * before this call.
     */
    private void writeParams(HttpsURLConnection connection, HashMap<String, String> params) throws IOException {
        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        String query = ConnectionHelper.getQuery(params);
        // only the parameter names are logged, the query may hold credentials
        Log.i(TAG, "query keys:"+params.keySet());
        writer.write(query);
        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * Reads the device id from TelephonyManager on every call; it is sent as the imei parameter.
     */
    private String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }


    /**
     * Creates a random UUID the first time and stores it under "uuid". Every later call then
     * returns that same value until the preferences are cleared.
     */
    protected String getUUID() {
        String uuid;

        if (settings.contains("uuid")) {
            uuid = settings.getString("uuid", null);
        } else {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uuid", uuid);
            editor.apply();
        }

        return uuid;
    }


    /**
     * Holds the HTTP status and, only for a 200 response, the trimmed body. Only SkyFMSLoginResult
     * fills in sessionCookie.
     */
    public static class SkyFMSResult {
        public String sessionCookie;
        public int code;
        public String content;

        /**
         * getResponseCode sends the request if that has not happened yet and blocks until the
         * status arrives. For any non-200 code, content stays null.
         */
        public SkyFMSResult(HttpsURLConnection connection) throws IOException {
            code = connection.getResponseCode();
            if (code == HttpsURLConnection.HTTP_OK) {
                content = ConnectionHelper.streamToString(connection.getInputStream()).trim();
            }

            Log.i(TAG, String.format("SkyFMS result: code=%1$d, content=%2$s", code,
                    content != null ? content : "null"));
        }

        /**
         * Builds a result from values the caller supplies, without any connection.
         */
        public SkyFMSResult(int code, String content) {
            this.code = code;
            this.content = content;
            Log.i(TAG, "SkyFMS direct result: code="+code+", content="+content);
        }

        public boolean isSessionExpired() {
            boolean result;

            // For results built from a connection, content is read only when the code is 200,
            // which is exactly when the constructor set it. So a non-200 result never touches the
            // null body. For example, a 200 with a blank body is expired, a 403 is expired, and a
            // 500 is not.
            if ((this.code == HttpsURLConnection.HTTP_OK && content.trim().equals(""))
                    || this.code == HttpsURLConnection.HTTP_FORBIDDEN) {
                Log.i(TAG, "session is expired");
                result = true;
            } else {
                Log.i(TAG, "session is ok");
                result = false;
            }

            return result;
        }

    }


    /**
     * Login response that also captures the session cookie from the response headers.
     */
    public static class SkyFMSLoginResult extends SkyFMSResult {
        public SkyFMSLoginResult(HttpsURLConnection connection) throws IOException {
            super(connection);

            //read cookie if set
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers.containsKey("Set-Cookie")) {
                try {
                    // Keeps only the name=value part of the first Set-Cookie header, so "sid=abc;
                    // Path=/" is stored as "sid=abc".
                    sessionCookie = headers.get("Set-Cookie").get(0).split(";")[0];
                } catch (Exception ex) {
                    // Any problem reading the header leaves sessionCookie null, which makes
                    // isSuccessful return false.
                    Log.e(TAG, "problem extracting session cookie", ex);
                }
            } else {
                // A missing header is logged at the highest severity but nothing is thrown, and
                // the login then counts as unsuccessful.
                Log.wtf(TAG, "no Set-Cookie in headers");
            }

            Log.i(TAG, "SkyFMSLoginResult: session cookie " + (sessionCookie != null ? "received" : "missing"));
        }

        /**
         * Success needs status 200, a cookie, and a body that is neither empty nor "ERR" after
         * trimming. Any other body text counts as success.
         */
        public boolean isSuccessful() {
            boolean result = false;

            if (code == HttpsURLConnection.HTTP_OK
                    && sessionCookie != null) {
                switch (content.trim()) {
                    case "":
                    case "ERR":
                        break;
                    default:
                        result = true;
                }
            }
            return result;
        }
    }


}
