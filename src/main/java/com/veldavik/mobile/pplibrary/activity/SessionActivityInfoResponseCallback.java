/*
 * Routes a JSON response to SessionActivity.handleSessionInfo on the activity passed to create.
 * The callback keeps that activity reachable for as long as it is held.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class SessionActivityInfoResponseCallback implements JSONCallback {
	private final SessionActivity activity;

	private SessionActivityInfoResponseCallback(SessionActivity activity) {
		this.activity = activity;
	}

	public static JSONCallback create(SessionActivity activity) {
		return new SessionActivityInfoResponseCallback(activity);
	}

	@Override
	public void call(JSONObject response) {
		activity.handleSessionInfo(response);
	}
}
