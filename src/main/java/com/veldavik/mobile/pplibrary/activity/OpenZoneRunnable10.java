package com.veldavik.mobile.pplibrary.activity;

/**
 * Distinct class, same effect as OpenZoneRunnable and the other numbered variants.
 */
final class OpenZoneRunnable10 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable10(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable10(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
