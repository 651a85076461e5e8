/*
 * Each call looks up the default SharedPreferences again from the context StaticContext holds, so
 * nothing is cached between calls.
 */
package com.miui.gallery.preference;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miui.gallery.util.StaticContext;

/**
 * Reads and writes the app's default SharedPreferences.
 */
public class PreferenceHelper {

    private PreferenceHelper() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContext.sGetAndroidContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply returns before the value is written to disk; a read right after still sees it.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
