/*
 * Adapts a SessionActivity to JSONCallback. Each JSON object passed to call goes unchanged to that
 * activity's lambdaOnInfoButtonClick.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class InfoButtonCallback implements JSONCallback {

    private final SessionActivity activity;

    private InfoButtonCallback(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call. The constructor is private, so this is the only way to
     * create one.
     */
    public static JSONCallback create(final SessionActivity activity) {
        return new InfoButtonCallback(activity);
    }

    @Override
    public void call(JSONObject r) {
        activity.lambdaOnInfoButtonClick(r);
    }
}
