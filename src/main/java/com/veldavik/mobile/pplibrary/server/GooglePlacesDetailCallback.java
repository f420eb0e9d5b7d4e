/*
 * Keeps a success and a failure callback behind one JSONCallback; call passes the received JSON
 * and both callbacks to PRestService._lambda$googlePlacesDetail$17.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class GooglePlacesDetailCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so create is the only way to obtain an instance.
     */
    private GooglePlacesDetailCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new GooglePlacesDetailCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Pure forwarding; neither callback is invoked directly by this class.
        PRestService._lambda$googlePlacesDetail$17(success, failure, json);
    }
}
