/*
 * Wraps a success and a failure callback in one JSONCallback; call forwards the received JSON and
 * both callbacks to PRestService._lambda$getZoneFromParentAndSpace$22 for handling.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class GetZoneFromParentAndSpaceCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so create is the only way to build an instance.
     */
    private GetZoneFromParentAndSpaceCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new GetZoneFromParentAndSpaceCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Forwarding only; this class never invokes the stored callbacks itself.
        PRestService._lambda$getZoneFromParentAndSpace$22(success, failure, json);
    }
}
