/*
 * Wraps SessionActivity.finishParseResponse as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityFinishParseRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityFinishParseRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityFinishParseRunnable(activity);
	}

	@Override
	public void run() {
		activity.finishParseResponse();
	}
}
