/*
 * Each read and write goes to one private preferences file named by PREFS_NAME, so all callers
 * share the same values.
 */
package com.obmemex.circle.Utily;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept as strings in its own preferences file.
 */
public class PrefUtils {

    private static final String PREFS_NAME = "config";

    public static String getString(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        // apply() makes the value visible to reads at once and writes it to disk in the
        // background.
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
