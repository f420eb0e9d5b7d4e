/*
 * Runnable bound to one SessionActivity that calls its lambdaStopParking when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StopParkingRunnable implements Runnable {

    private final SessionActivity activity;

    private StopParkingRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new StopParkingRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaStopParking();
    }
}
