/*
 * Runnable bound to one SessionActivity that calls its lambdaUpdateUi each time it runs.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateUiRunnable implements Runnable {

    private final SessionActivity activity;

    private UpdateUiRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call, bound to the given activity.
     */
    public static Runnable create(final SessionActivity activity) {
        return new UpdateUiRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaUpdateUi();
    }
}
