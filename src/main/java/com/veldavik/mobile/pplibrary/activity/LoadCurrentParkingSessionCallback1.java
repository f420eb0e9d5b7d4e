/*
 * Wraps a SessionActivity as a JSONCallback whose call hands the received JSON object, unchanged,
 * to lambdaLoadCurrentParkingSession1. The wrapper keeps no state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class LoadCurrentParkingSessionCallback1 implements JSONCallback {

    private final SessionActivity activity;

    private LoadCurrentParkingSessionCallback1(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call. The private constructor leaves this factory as the only
     * way to create one.
     */
    public static JSONCallback create(final SessionActivity activity) {
        return new LoadCurrentParkingSessionCallback1(activity);
    }

    @Override
    public void call(JSONObject r) {
        activity.lambdaLoadCurrentParkingSession1(r);
    }
}
