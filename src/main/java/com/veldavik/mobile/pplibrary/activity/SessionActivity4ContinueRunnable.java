/*
 * Wraps SessionActivity$4.continueAfterFinish as a Runnable, so each run makes that call on the
 * owner given to create.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity4ContinueRunnable implements Runnable {
	private final SessionActivity$4 owner;

	private SessionActivity4ContinueRunnable(SessionActivity$4 owner) {
		this.owner = owner;
	}

	public static Runnable create(SessionActivity$4 owner) {
		return new SessionActivity4ContinueRunnable(owner);
	}

	@Override
	public void run() {
		owner.continueAfterFinish();
	}
}
