/*
 * Lets openZoneActivity be passed to any API that expects a Runnable, bound to one activity.
 */
package com.veldavik.mobile.pplibrary.activity;

/**
 * Runs the session activity's openZoneActivity.
 */
final class OpenZoneRunnable implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable(SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call. The private constructor leaves this as the only way to
     * obtain one.
     */
    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
