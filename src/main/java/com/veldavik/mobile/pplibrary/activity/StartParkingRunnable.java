/*
 * Runnable bound to one SessionActivity that calls its lambdaStartParking when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StartParkingRunnable implements Runnable {

    private final SessionActivity activity;

    private StartParkingRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new StartParkingRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaStartParking();
    }
}
