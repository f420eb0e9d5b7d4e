package com.veldavik.mobile.pplibrary.activity;

/**
 * Runs on whatever thread invokes run(); no thread switching happens in this class.
 */
final class OpenZoneRunnable4 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable4(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable4(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
