/*
 * Package-private holder for a rate's external and internal descriptions, read once from JSON;
 * optString turns a missing key into an empty string.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

class PRate {

    private final String externalDescription;
    private final String internalDescription;

    PRate(final JSONObject object) {
        externalDescription = object.optString("externaldescription");
        internalDescription = object.optString("internaldescription");
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public String getInternalDescription() {
        return internalDescription;
    }

}
