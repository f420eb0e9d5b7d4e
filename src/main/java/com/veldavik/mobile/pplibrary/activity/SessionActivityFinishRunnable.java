/*
 * Runnable that calls finish on the given SessionActivity, so the activity can be closed from code
 * that takes a Runnable.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityFinishRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityFinishRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityFinishRunnable(activity);
	}

	@Override
	public void run() {
		activity.finish();
	}
}
