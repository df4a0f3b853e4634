/*
 * Base screen for the app's signed-in activities. On create it starts the tracking service, loads
 * the shared settings and, if a locked flag was saved, covers the content with a lock-screen
 * fragment. While resumed it listens for a login-required broadcast and answers by sending the
 * user to the login screen and finishing itself. Login state is read from a stored session cookie,
 * and unlocking clears the saved flag and reopens the main screen.
 */
package com.caldevan.android_keeptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caldevan.android_keeptrack.fragments.LockScreenFragment;
import com.caldevan.android_keeptrack.services.TrackingService;

public class BaseActivity extends PermsCheckActivity
        implements TrackingService.TrackingServiceController, LockScreenFragment.LockScreenListener{
    public static final String BROADCAST_LOGIN_REQUIRED = "com.caldevan.keeptrack.BROADCAST_LOGIN_REQUIRED";

    public static final String KEY_SETTINGS = "MYPREFS";
    protected SharedPreferences settings;

    private static final String TAG = BaseActivity.class.getName();

    /**
     * Shared by every instance and matches only the login-required action above.
     */
    public static IntentFilter loginRequiredIntentFilter = new IntentFilter(BROADCAST_LOGIN_REQUIRED);

    public static final String STATE_LOCKED = "locked";
    public boolean locked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started before settings are read, so it is started even when the lock
        // screen is about to be shown.
        startService(new Intent(this, TrackingService.class));
        settings = getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);

        // Defaults to false, so with no saved value the activity starts unlocked.
        locked = settings.getBoolean(STATE_LOCKED, false);
        if (locked) showLockScreenFragment();
    }

    private BroadcastReceiver loginRequiredBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoginRequiredBroadcast(context, intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the broadcast is acted on only while
        // this activity is in the foreground; the pair must stay balanced, since unregistering a
        // receiver that is not registered throws.
        registerReceiver(loginRequiredBroadcastReceiver, loginRequiredIntentFilter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(loginRequiredBroadcastReceiver);

        super.onPause();
    }

    public boolean isLoggedIn() {
        // An empty cookie, which deleteUserCredentials writes, counts as logged out.
        final String userCookieValue = settings.getString("us_cookie", "");
        return !userCookieValue.equals("");
    }

    public void onLoginRequiredBroadcast(Context context, Intent intent) {
        navigateToLogin();
    }

    public void navigateToLogin() {
        final Intent i = new Intent(this, LoginActivity.class);

        // CLEAR_TOP drops any activities above an existing login screen, and finish removes this
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish();
    }

    public void deleteUserCredentials() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("us_cookie", "");
        editor.putString(LoginActivity.KEY_USERNAME, "");
        editor.putString(LoginActivity.KEY_PASSWORD, "");
        editor.apply();
    }

    @Override
    public void sendStartTrackBroadcast() {
        sendBroadcast(new Intent("com.caldevan.keeptrack.BROADCAST_TRACK_START"));
    }

    @Override
    public void sendStopTrackBroadcast() {
        sendBroadcast(new Intent("com.caldevan.keeptrack.BROADCAST_TRACK_STOP"));
    }

    public void showLockScreenFragment () {
        // The action bar is hidden so the lock fragment, which replaces the whole content view,
        // fills the screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, LockScreenFragment.newInstance())
                .commit();
    }

    @Override
    public void onUnlocked() {
        locked = false;
        // Saving false keeps onCreate from showing the lock screen again on the next launch.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(STATE_LOCKED, false);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public static String getVersionName(Context context){
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        // Stays empty if the package lookup fails, so callers get an empty string instead of an
        // exception.
        String versionName = "";

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
