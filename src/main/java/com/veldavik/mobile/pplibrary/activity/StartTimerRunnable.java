/*
 * Runnable bound to one SessionActivity that calls its lambdaStartTimer when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StartTimerRunnable implements Runnable {

    private final SessionActivity activity;

    private StartTimerRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new StartTimerRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaStartTimer();
    }

}
