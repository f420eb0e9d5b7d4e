package com.veldavik.mobile.pplibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavik.mobile.pplibrary.MobileApp;

/**
 * Persistent key/value store of the app, kept in the "AppData" shared preferences so values
 * survive restarts. Usable without an activity, once MobileApp's custom app context is set.
 */
public final class AppData {
    private static final String STORE_NAME = "AppData";

    private static SharedPreferences prefs() {
        return MobileApp.getCustomAppContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "", never null.
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    /**
     * A null value removes the key, so readers get their default back.
     */
    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * A value is known when the key is stored and is not the empty string, so a stored "" (e.g.
     * an EMAIL_ADDRESS the parker never gave) counts as absent.
     */
    public static boolean has(String key) {
        Object value = prefs().getAll().get(key);
        return value != null && !"".equals(value);
    }

    public static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void clear() {
        prefs().edit().clear().apply();
    }
}
