/*
 * Passes every JSON response it receives to ViewUtils.showApiErrorMessage. It holds no state, so
 * create hands out one shared instance built when the class loads.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONObject;

final class SessionActivityApiErrorCallback implements JSONCallback {
	private static final SessionActivityApiErrorCallback instance =
			new SessionActivityApiErrorCallback();

	private SessionActivityApiErrorCallback() {
	}

	public static JSONCallback create() {
		return instance;
	}

	@Override
	public void call(JSONObject response) {
		ViewUtils.showApiErrorMessage(response);
	}
}
