/*
 * Holds three callbacks (success, failure and complete) behind one JSONCallback; call hands all
 * three, then the received JSON, to PRestService._lambda$storeCard$31.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class StoreCardCallback implements JSONCallback {

    private final JSONCallback success;
    private final JSONCallback failure;
    private final JSONCallback complete;

    /**
     * Private, so create is the only way to obtain an instance.
     */
    private StoreCardCallback(JSONCallback success, JSONCallback failure, JSONCallback complete) {
        this.success = success;
        this.failure = failure;
        this.complete = complete;
    }

    public static JSONCallback create(JSONCallback success, JSONCallback failure, JSONCallback complete) {
        return new StoreCardCallback(success, failure, complete);
    }

    @Override
    public void call(JSONObject json) {
        // The argument order (success, failure, complete, then JSON) must match the target
        // method's parameters; none of the three callbacks is invoked directly here.
        PRestService._lambda$storeCard$31(success, failure, complete, json);
    }
}
