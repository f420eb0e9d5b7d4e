/*
 * Wraps SessionActivity.collapseSessionOptionsAction as a Runnable, calling it on the activity
 * given to create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityCollapseRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityCollapseRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityCollapseRunnable(activity);
	}

	@Override
	public void run() {
		activity.collapseSessionOptionsAction();
	}
}
