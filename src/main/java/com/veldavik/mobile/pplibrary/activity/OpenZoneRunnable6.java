package com.veldavik.mobile.pplibrary.activity;

/**
 * Nothing is checked before delegating; a null activity throws only when run() executes.
 */
final class OpenZoneRunnable6 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable6(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable6(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
