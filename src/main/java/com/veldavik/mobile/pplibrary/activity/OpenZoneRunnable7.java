package com.veldavik.mobile.pplibrary.activity;

/**
 * Each run() delegates again, so repeated runs each reach openZoneActivity().
 */
final class OpenZoneRunnable7 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable7(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable7(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
