/*
 * Stateless JSONCallback that passes each received JSON object to ViewUtils.showApiErrorMessage.
 * No activity is involved.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONObject;

final class ShowApiErrorCallback implements JSONCallback {

    /**
     * One shared instance, built at class initialization and returned by every create call. This
     * is possible because the class holds no per-use state.
     */
    private static final ShowApiErrorCallback instance = new ShowApiErrorCallback();

    private ShowApiErrorCallback() {
    }

    public static JSONCallback create() {
        return instance;
    }

    @Override
    public void call(JSONObject r) {
        ViewUtils.showApiErrorMessage(r);
    }
}
