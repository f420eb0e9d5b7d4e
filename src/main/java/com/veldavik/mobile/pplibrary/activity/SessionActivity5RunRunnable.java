/*
 * Wraps SessionActivity$5.runContinuation as a Runnable, so each run makes that call on the owner
 * given to create.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity5RunRunnable implements Runnable {
	private final SessionActivity$5 owner;

	private SessionActivity5RunRunnable(SessionActivity$5 owner) {
		this.owner = owner;
	}

	public static Runnable create(SessionActivity$5 owner) {
		return new SessionActivity5RunRunnable(owner);
	}

	@Override
	public void run() {
		owner.runContinuation();
	}
}
