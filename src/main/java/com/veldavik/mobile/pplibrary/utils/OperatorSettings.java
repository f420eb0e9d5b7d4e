/*
 * Holds operator configuration as string key-value pairs copied from a JSON object. It reads them
 * back as strings, ints, floats or on/off flags, and returns a default whenever a key is missing
 * or its value does not parse.
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorSettings {
    private final HashMap<String, String> operatorSettings;

    /**
     * These are known setting names, but lookups accept any key, so a name not listed here still
     * works if the JSON contains it.
     */
    public final class Keys {
        public static final String COUNTRY_ISO_CODE = "country_iso_code";

        public static final String DEFAULT_MAP_COORDINATES = "default_map_coordinates";
        public static final String DEFAULT_LOCALE = "default_locale";

        public static final String INFORMATIONAL_FLOW_ENABLED = "informational_flow_enabled";
        public static final String LOCATION_LIST_MODE_ENABLED = "location_list_mode_enabled";
        public static final String MOBILE_GPS_ENABLED = "mobilegpsenabled";
        public static final String USE_DEFAULT_CARD = "use_default_card";
        public static final String MAP_AVAILABILITY_ENABLED = "map_availability_enabled";
        public static final String MAP_FILTERS_ENABLED = "map_filters_enabled";
        public static final String RECENT_ZONES_EXPIRED_TIMER_ENABLED = "recent_zones_expired_timer_enabled";
        public static final String RECENT_ZONES_EXPIRED_TIMEOUT_IN_SECONDS = "recent_zones_expired_timeout_in_seconds";
        public static final String ZONE_ENTRY_TUTORIAL_DIALOG_ENABLED = "zone_entry_tutorial_dialog_enabled";
        public static final String SIDE_MENU_ITEM_HELP_ENABLED = "side_menu_item_help_enabled";
        public static final String RMC_CITATION_APP_QUERY_FIELDS = "rmc_citation_app_query_fields";
        public static final String FIND_PARKING_SEARCH_HELP_BAR_ENABLED = "find_parking_search_help_bar_enabled";
        public static final String FIND_PARKING_DEFAULT_ZOOM_LEVEL = "find_parking_default_zoom_level";
        public static final String ENABLE_SMS_REMINDER_SETTING = "enable_sms_reminder_setting";
    }

    /**
     * An instance with no entries returns the default for every lookup.
     */
    public OperatorSettings(){
        operatorSettings = new HashMap<>();
    }

    /**
     * Every top-level key is copied as a string. A JSONException stops the copy and keeps only the
     * keys read before the failing one.
     */
    public OperatorSettings(JSONObject settings){
        operatorSettings = new HashMap<>();
        try {
            Iterator<String> iterator = settings.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                operatorSettings.put(key, settings.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(final String key){
        return getString(key, "");
    }

    /**
     * Returns the stored string, even if it is empty, and falls back to defaultValue only when the
     * key is absent.
     */
    public String getString(final String key, final String defaultValue){
        return operatorSettings.containsKey(key) && operatorSettings.get(key) != null ? operatorSettings.get(key) : defaultValue;
    }

    public int getInt(final String key){
        return getInt(key, 0);
    }

    /**
     * Parses the stored text, so "42" gives 42. A missing key (read as an empty string) or text
     * such as "12.5" throws NumberFormatException, and defaultValue is returned instead.
     */
    public int getInt(final String key, final int defaultValue){
        int value = defaultValue;
        try{
            value = Integer.parseInt(getString(key));
        }catch(NumberFormatException nfe){
            // We return the default value...
        }
        return value;
    }

    public float getFloat(final String key){
        return getFloat(key, 0f);
    }

    /**
     * Uses the same fallback as getInt: "1.5" gives 1.5f, while an absent key or text such as
     * "abc" gives defaultValue.
     */
    public float getFloat(final String key, final float defaultValue){
        float value = defaultValue;
        try{
            value = Float.parseFloat(getString(key));
        }catch(NumberFormatException nfe){
            // We return the default value...
        }
        return value;
    }

    /**
     * Only the exact string "1" counts as enabled, so "true", "0" or a missing key all give false.
     */
    public boolean isEnabled(final String key){
        return getString(key).equals("1");
    }
}
