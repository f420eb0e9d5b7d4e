/*
 * Defers a JSON request until a Runnable is executed: create stores the URL, body, refresh flag,
 * parameter map, secure flag and two callbacks, and run passes all seven, in that order, to
 * PRestService._lambda$getJSONWithPath$4.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.util.HashMap;

final class GetJsonWithPathRunnable implements Runnable {

    private final String url;
    private final String body;
    private final boolean forceRefresh;
    /**
     * The map is kept by reference, not copied, so changes the caller makes to it before run
     * executes are seen when run forwards it.
     */
    private final HashMap params;
    private final boolean secure;
    private final JSONCallback success;
    private final JSONCallback failure;

    /**
     * Only stores the values; nothing is sent until run is invoked.
     */
    private GetJsonWithPathRunnable(String url, String body, boolean forceRefresh, HashMap params, boolean secure,
                                    JSONCallback success, JSONCallback failure) {
        this.url = url;
        this.body = body;
        this.forceRefresh = forceRefresh;
        this.params = params;
        this.secure = secure;
        this.success = success;
        this.failure = failure;
    }

    public static Runnable create(String url, String body, boolean forceRefresh, HashMap params, boolean secure,
                                  JSONCallback success, JSONCallback failure) {
        return new GetJsonWithPathRunnable(url, body, forceRefresh, params, secure, success, failure);
    }

    @Override
    public void run() {
        // Executes on whatever thread runs this Runnable, and the arguments must stay in this
        // order to match the target method's parameters.
        PRestService._lambda$getJSONWithPath$4(url, body, forceRefresh, params, secure, success, failure);
    }
}
