/*
 * Every accessor opens the same private SharedPreferences file named by ACConfiguration.KEY_HEAD,
 * so all keys share one namespace. Reads take a default that is returned for a missing key. Writes
 * use commit, which stores to disk before returning, so they block the calling thread.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradalin.common.ACConfiguration;

/**
 * The SDK's own preferences file, holding the session and the service addresses.
 */
public class PreferencesUtils {

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app. The lookup repeats on every call instead of
        // being cached in a field.
        return context.getSharedPreferences(ACConfiguration.KEY_HEAD, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit's boolean result is dropped, so callers cannot tell whether the write reached
        // disk.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * A missing key reads as -1.
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, -1L);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
