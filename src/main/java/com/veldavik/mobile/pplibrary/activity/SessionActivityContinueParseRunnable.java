/*
 * Wraps SessionActivity.continueParseResponse as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityContinueParseRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityContinueParseRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityContinueParseRunnable(activity);
	}

	@Override
	public void run() {
		activity.continueParseResponse();
	}
}
