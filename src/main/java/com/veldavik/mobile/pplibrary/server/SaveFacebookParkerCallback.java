/*
 * Combines a success and a failure callback into one JSONCallback; call passes the incoming JSON
 * and both callbacks to PRestService._lambda$saveFacebookParker$13.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class SaveFacebookParkerCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Private, so instances come only from create.
     */
    private SaveFacebookParkerCallback(JSONCallback success, JSONCallback failure) {
        this.success = success;
        this.failure = failure;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure) {
        return new SaveFacebookParkerCallback(success, failure);
    }

    @Override
    public void call(JSONObject json) {
        // Forwarding only; neither stored callback is invoked by this class.
        PRestService._lambda$saveFacebookParker$13(success, failure, json);
    }
}
