package com.veldavik.mobile.pplibrary.activity;

/**
 * Each create() call returns a new object, so results are never identical references.
 */
final class OpenZoneRunnable2 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable2(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable2(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
