/*
 * Turns a success and a failure callback into a single JSONCallback; call passes the incoming JSON
 * with both stored callbacks to PRestService._lambda$deleteCard$28.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class DeleteCardCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so create is the only entry point.
     */
    private DeleteCardCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new DeleteCardCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Forwarding only; neither stored callback is invoked by this class itself.
        PRestService._lambda$deleteCard$28(success, failure, json);
    }
}
