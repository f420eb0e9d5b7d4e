package com.veldavik.mobile.pplibrary.activity;

/**
 * The activity reference is final, so one instance always targets the same activity.
 */
final class OpenZoneRunnable5 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable5(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable5(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
