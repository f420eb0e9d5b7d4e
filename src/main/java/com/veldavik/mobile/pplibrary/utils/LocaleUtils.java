package com.veldavik.mobile.pplibrary.utils;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.services.GPSService;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app's language and country, and the user's location with a fallback.
 */
public final class LocaleUtils {

    /**
     * The in-app language chosen in the options ("fr_CA"), otherwise the device locale.
     */
    public static Locale getLocale() {
        String setting = AppData.getString("IN_APP_LANGUAGE_SETTING");
        return "".equals(setting) ? Locale.getDefault() : toLocale(setting);
    }

    /**
     * The country chosen on the country selection screen, otherwise the device country, otherwise
     * "US".
     */
    public static String getCountryCode() {
        String countryCode = AppData.getString("COUNTRY_ISO_CODE");
        if (!countryCodeIsValid(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCodeIsValid(countryCode) ? countryCode.toUpperCase(Locale.US) : "US";
    }

    public static boolean countryCodeIsValid(String countryCode) {
        return countryCode != null && Arrays.asList(Locale.getISOCountries()).contains(countryCode.toUpperCase(Locale.US));
    }

    /**
     * The display name of a locale code in its own language, e.g. "fr_CA" gives
     * "français (Canada)"; "" for a code whose language is unknown.
     */
    public static String formatLocale(String code) {
        if (code == null || "".equals(code.trim())) {
            return "";
        }
        Locale locale = toLocale(code.trim());
        if (!Arrays.asList(Locale.getISOLanguages()).contains(locale.getLanguage())) {
            return "";
        }
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * The last GPS fix, otherwise the operator's default map coordinates ("lat,lng"), otherwise
     * 0,0. Never null.
     */
    public static LatLng getUserLocation() {
        LatLng location = GPSService.getUserLocation();
        if (location == null) {
            try {
                String[] coordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                location = new LatLng(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim()));
            } catch (Exception e) {
                location = new LatLng(0, 0);
            }
        }
        return location;
    }

    private static Locale toLocale(String code) {
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
