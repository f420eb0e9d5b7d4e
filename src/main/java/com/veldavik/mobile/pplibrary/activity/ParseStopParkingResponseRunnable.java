/*
 * Runnable bound to one SessionActivity that calls its lambdaParseStopParkingResponse each time it
 * runs. It keeps no state beyond that activity reference.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ParseStopParkingResponseRunnable implements Runnable {

    private final SessionActivity activity;

    private ParseStopParkingResponseRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new ParseStopParkingResponseRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaParseStopParkingResponse();
    }
}
