package com.veldavik.mobile.pplibrary.activity;

/**
 * Behaves exactly like OpenZoneRunnable and every numbered variant; choosing one changes nothing.
 */
final class OpenZoneRunnable1 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable1(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable1(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
