/*
 * Keeps a success and a failure callback behind one JSONCallback; call hands the incoming JSON and
 * both callbacks to PRestService._lambda$zoneCheck$21.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class ZoneCheckCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so create is the single way to construct one.
     */
    private ZoneCheckCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new ZoneCheckCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Pure forwarding; neither stored callback is invoked by this class.
        PRestService._lambda$zoneCheck$21(success, failure, json);
    }
}
