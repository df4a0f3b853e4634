/*
 * Wrapper over the private "MYPREFS" SharedPreferences for the last username and password. Both
 * getters return null when nothing is stored; the setters commit asynchronously with apply, and a
 * null value removes the key.
 */
package com.caldevan.android_keeptrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Prefs {

    private SharedPreferences prefs;

    public Prefs(@NonNull Context context) {
        prefs = context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
    }

    @Nullable
    public String getLastUsername() {
        return prefs.getString("username", null);
    }

    public void setLastUsername(@Nullable String lastUsername) {
        prefs.edit().putString("username", lastUsername).apply();
    }

    @Nullable
    public String getLastPassword() {
        return prefs.getString("password", null);
    }

    public void setLastPassword(@Nullable String lastPassword) {
        prefs.edit().putString("password", lastPassword).apply();
    }
}
