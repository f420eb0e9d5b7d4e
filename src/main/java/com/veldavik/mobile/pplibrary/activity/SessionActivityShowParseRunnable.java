/*
 * Wraps SessionActivity.showParseResult as a Runnable, calling it on the activity given to create
 * each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityShowParseRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityShowParseRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityShowParseRunnable(activity);
	}

	@Override
	public void run() {
		activity.showParseResult();
	}
}
