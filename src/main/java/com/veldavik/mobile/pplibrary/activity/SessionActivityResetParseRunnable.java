/*
 * Runs the static SessionActivity.resetParseState; needing no activity, create returns one shared
 * instance built at class load.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivityResetParseRunnable implements Runnable {
	private static final SessionActivityResetParseRunnable instance =
			new SessionActivityResetParseRunnable();

	private SessionActivityResetParseRunnable() {
	}

	public static Runnable create() {
		return instance;
	}

	@Override
	public void run() {
		SessionActivity.resetParseState();
	}
}
