/*
 * Wraps a SessionActivity and a boolean as a JSONCallback. Its call passes the flag first and then
 * the received JSON object to the activity's lambdaLoadCurrentParkingSession.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class LoadCurrentParkingSessionWithFlagCallback implements JSONCallback {

    private final SessionActivity activity;

    /**
     * Set once at creation, so every response this instance handles reaches the activity with the
     * same flag value.
     */
    private final boolean flag;

    private LoadCurrentParkingSessionWithFlagCallback(final SessionActivity activity, final boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    public static JSONCallback create(final SessionActivity activity, final boolean flag) {
        return new LoadCurrentParkingSessionWithFlagCallback(activity, flag);
    }

    @Override
    public void call(JSONObject r) {
        activity.lambdaLoadCurrentParkingSession(flag, r);
    }
}
