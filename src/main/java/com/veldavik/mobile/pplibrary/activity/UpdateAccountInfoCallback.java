/*
 * Adapts a SessionActivity to JSONCallback. Each JSON object given to call is passed, unchanged,
 * to the activity's lambdaUpdateAccountInfo.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class UpdateAccountInfoCallback implements JSONCallback {

    private final SessionActivity activity;

    private UpdateAccountInfoCallback(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call. The private constructor leaves this as the only way to
     * create one.
     */
    public static JSONCallback create(final SessionActivity activity) {
        return new UpdateAccountInfoCallback(activity);
    }


    @Override
    public void call(JSONObject r) {
        activity.lambdaUpdateAccountInfo(r);
    }
}
