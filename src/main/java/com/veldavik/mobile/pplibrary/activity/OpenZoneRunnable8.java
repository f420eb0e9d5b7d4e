package com.veldavik.mobile.pplibrary.activity;

/**
 * Only obtainable through create(), since the constructor is private.
 */
final class OpenZoneRunnable8 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable8(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable8(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
