/*
 * Runnable bound to one SessionActivity that calls its lambdaUpdateProfile when run. It keeps no
 * state beyond the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateProfileRunnable implements Runnable {

    private final SessionActivity activity;

    private UpdateProfileRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new UpdateProfileRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaUpdateProfile();
    }
}
