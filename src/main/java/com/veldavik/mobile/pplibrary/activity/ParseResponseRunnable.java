/*
 * Runnable bound to one SessionActivity that calls its lambdaParseResponse when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ParseResponseRunnable implements Runnable {

    private final SessionActivity activity;

    private ParseResponseRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new ParseResponseRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaParseResponse();
    }
}
