/*
 * Combines a success and a failure callback into one JSONCallback whose call hands the incoming
 * JSON and both callbacks to PRestService._lambda$getNearZonesWithOccupancy$19.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class GetNearZonesWithOccupancyCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so instances come only from create.
     */
    private GetNearZonesWithOccupancyCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new GetNearZonesWithOccupancyCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Forwarding only; the stored callbacks are passed on unchanged and never called here.
        PRestService._lambda$getNearZonesWithOccupancy$19(success, failure, json);
    }
}
