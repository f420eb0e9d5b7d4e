/*
 * Wraps SessionActivity.continueAfterOffers as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityOffersRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityOffersRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityOffersRunnable(activity);
	}

	@Override
	public void run() {
		activity.continueAfterOffers();
	}
}
