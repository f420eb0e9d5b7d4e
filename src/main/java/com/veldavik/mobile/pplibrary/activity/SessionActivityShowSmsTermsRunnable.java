/*
 * Wraps SessionActivity.showSMSOffersTerms as a Runnable, calling it on the activity given to
 * create each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityShowSmsTermsRunnable implements Runnable {
	private final SessionActivity activity;

	private SessionActivityShowSmsTermsRunnable(SessionActivity activity) {
		this.activity = activity;
	}

	public static Runnable create(SessionActivity activity) {
		return new SessionActivityShowSmsTermsRunnable(activity);
	}

	@Override
	public void run() {
		activity.showSMSOffersTerms();
	}
}
