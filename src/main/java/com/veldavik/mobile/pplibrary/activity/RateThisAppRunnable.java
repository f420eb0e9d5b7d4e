/*
 * Runnable bound to one SessionActivity that calls its lambdaRateThisApp when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppRunnable implements Runnable {

    private final SessionActivity activity;

    private RateThisAppRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new RateThisAppRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaRateThisApp();
    }
}
