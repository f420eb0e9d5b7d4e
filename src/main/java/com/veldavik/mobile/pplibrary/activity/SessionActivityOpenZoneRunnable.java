/*
 * Wraps SessionActivity.openZoneActivity as a Runnable, calling it on the activity given to create
 * each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityOpenZoneRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityOpenZoneRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityOpenZoneRunnable(activity);
	}

	@Override
	public void run() {
		activity.openZoneActivity();
	}
}
