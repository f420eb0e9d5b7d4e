/*
 * Wraps SessionActivity.continueAfterZone as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityZoneRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityZoneRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityZoneRunnable(activity);
	}

	@Override
	public void run() {
		activity.continueAfterZone();
	}
}
