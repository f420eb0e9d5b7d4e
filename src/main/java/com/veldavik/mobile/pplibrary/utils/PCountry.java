package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country as served by getcountries and listed in raw/country_prefixes:
 * {"name": "Canada", "iso_code": "CA", "phoneprefix": "+1"}.
 */
public class PCountry {
    private final String name;
    private final String isoCode;
    private final String phonePrefix;

    public PCountry(JSONObject countryJson) throws JSONException {
        name = countryJson.getString("name");
        isoCode = countryJson.getString("iso_code");
        phonePrefix = countryJson.optString("phoneprefix");
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    /**
     * The dialling prefix with its plus sign, e.g. "+1".
     */
    public String getPhonePrefix() {
        return phonePrefix;
    }
}
