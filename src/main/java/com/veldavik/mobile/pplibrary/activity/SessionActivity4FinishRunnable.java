/*
 * Wraps SessionActivity$4.onFinishContinuation as a Runnable, so each run makes that call on the
 * owner given to create.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity4FinishRunnable implements Runnable {
	private final SessionActivity$4 owner;

	private SessionActivity4FinishRunnable(SessionActivity$4 owner) {
		this.owner = owner;
	}

	public static Runnable create(SessionActivity$4 owner) {
		return new SessionActivity4FinishRunnable(owner);
	}

	@Override
	public void run() {
		owner.onFinishContinuation();
	}
}
