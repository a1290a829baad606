/*
 * Reads and writes string values in the app's default shared preferences, always through the
 * global application context, so callers need no Context of their own.
 */
package dev.brasano.videouploader.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dev.brasano.videouploader.Application;

public class PreferenceUtil {
    public static void clearPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getGlobalContext());
        // clear removes every key in this file, not one entry; apply updates memory at once and
        // writes to disk in the background.
        prefs.edit().clear().apply();
    }

    public static void savePref(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getGlobalContext());
        prefs.edit().putString(key, value).apply();
    }

    public static String getPref(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getGlobalContext());
        // A missing key returns an empty string, so an absent value and a stored empty string read
        // the same.
        return prefs.getString(key, "");
    }
}
