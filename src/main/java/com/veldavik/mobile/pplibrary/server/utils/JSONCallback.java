/*
 * Single-method callback through which a caller receives a JSONObject.
 */
package com.veldavik.mobile.pplibrary.server.utils;

import org.json.JSONObject;

public interface JSONCallback {
    public void call(JSONObject json);
}
