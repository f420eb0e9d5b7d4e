/*
 * Wraps SessionActivity.continueAfterSetup as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivitySetupRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivitySetupRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivitySetupRunnable(activity);
	}

	@Override
	public void run() {
		activity.continueAfterSetup();
	}
}
