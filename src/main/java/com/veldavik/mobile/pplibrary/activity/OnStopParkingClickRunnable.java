/*
 * Runnable that, each time it runs, calls lambdaOnStopParkingClick on the SessionActivity given to
 * create. It adds no logic of its own.
 */
package com.veldavik.mobile.pplibrary.activity;

final class OnStopParkingClickRunnable implements Runnable {

    private final SessionActivity activity;

    private OnStopParkingClickRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call, bound to the given activity.
     */
    public static Runnable create(final SessionActivity activity) {
        return new OnStopParkingClickRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaOnStopParkingClick();
    }

}
