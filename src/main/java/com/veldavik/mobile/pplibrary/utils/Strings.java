package com.veldavik.mobile.pplibrary.utils;

import android.content.res.Resources;

import com.veldavik.mobile.pplibrary.MobileApp;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for getting localized strings or applying localization fixes on strings.
 */

public class Strings {

    // This maps String KEY to String value
    private static final HashMap<String, String> strings = new HashMap<>();

    /**
     * Loads the server strings stored in AppData into the map, if the map is still empty or
     * if a reload is forced.
     */
    public static void mapFromAppData(boolean forceMapAgain) {
        // A forced reload merges into the existing map without clearing it, so keys missing from
        // the new JSON keep their old values.
        if (forceMapAgain || (strings.isEmpty() && AppData.has("SERVER_STRINGS"))) {
            mapFromJSON(AppData.getString("SERVER_STRINGS"));
        }
    }

    /**
     * Make a map of key-values.  Pass a string of JSON that cointains key vals
     * @param jsonString Json string containg localized strings.
     */
    public static void mapFromJSON(String jsonString) {
        try {
            // Malformed JSON throws here before any put, leaving the map unchanged.
            JSONObject localizationJson = new JSONObject(jsonString);
            Iterator<String> it = localizationJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                strings.put(key, localizationJson.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the key name from an android R file that contains strings.  This is so that we dont
     * have to supply each call to retrieve a string key
     * @param resId resource id from an android R file
     * @return the key name
     */
    private static String getStringKeyFromResourceId(int resId) {
        String keyFromId;
        try {
            keyFromId = MobileApp.getCustomAppContext().getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            // An unknown id yields the empty key, which get() returns as "" when no such entry
            // exists.
            keyFromId = "";
        }
        return keyFromId;
    }

    /**
     * Returns the localized string with the given key name.
     * @param key the key name
     * @return the string
     */
    public static String get(String key) {
        // The map loads lazily on the first lookup. While it is empty and AppData has no server
        // strings, every call checks again.
        Strings.mapFromAppData(false);
        String val = strings.get(key);
        if (val != null) {
            return clean(val);
        } else {
            // A missing key comes back as the key name itself; isPresent relies on this.
            return key;
        }
    }

    /**
     * Returns the localized string with the given key. Use this if calling from an android file so
     * you dont have to get the key manually.
     * @param key the key id
     * @return the string
     */
    public static String get(int key) {
        // A key the server has not given (e.g. before its strings load) falls back to the app's own text.
        String name = getStringKeyFromResourceId(key);
        Strings.mapFromAppData(false);
        return strings.containsKey(name) || name.isEmpty() ? get(name) : MobileApp.getCustomAppContext().getString(key);
    }

    /**
     * Returns the localized, formatted string with the given Android id.
     * <p/>
     * For example:
     * <p/>
     * <string name="what">The %1$s is %2$s.</string>
     * <p/>
     * Strings.get(R.string.what, hi, x) yields "The hi is x."
     * <p/>
     * If formatting fails, the unformatted string is returned.
     *
     * @param key the key id
     * @param params string param
     * @return the formatted string
     */
    public static String get(int key, Object... params) {
        String translatedStringFormat = get(key);
        try {
            // A missing or mismatched argument, e.g. "%2$s" with one param, throws an
            // IllegalFormatException subclass, and the unformatted text is returned.
            translatedStringFormat = String.format(translatedStringFormat, params);
        } catch (IllegalFormatException e) {
            PLog.i("strings", "could not format string " + getStringKeyFromResourceId(key) + ": " + translatedStringFormat);
        }
        return translatedStringFormat;
    }

    /**
     * Decodes "&amp;" and removes backslash escapes from a localized string.
     *
     * @param key the string to clean
     * @return the cleaned string
     */
    private static String clean(String key) {
        String s = key.replace("&amp;", "&");

        // Remove backslashes from escape sequences
        s = s.replaceAll("\\\\(.)", "$1");

        return s;
    }

    /**
     * @param key Android id
     * @return <code>true</code> if and only if a non-empty localized string that differs from
     * the key name exists for <code>key</code>.
     */
    public static boolean isPresent(int key) {
        return isPresent(getStringKeyFromResourceId(key));
    }

    public static boolean isPresent(String key) {
        mapFromAppData(false);
        // A value that is blank, or that is identical to its own key name, counts as absent.
        return !"".equals(get(key).trim()) && !get(key).equals(key);
    }

    public static String getRmcPayString(String key) {
        try {
            // Parsed on every call and returned without clean(). Bad JSON or a missing key returns
            // the key.
            JSONObject rmcPayLocalizationStrings = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
            if (rmcPayLocalizationStrings.has(key)) {
                return rmcPayLocalizationStrings.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key;
    }

    public static String getCardFriendlyName(String cardType, String lastFour) {
        // For example, ("VISA", "1234") gives "VISA-1234".
        return String.format("%1$s-%2$s", cardType, lastFour);
    }
}
