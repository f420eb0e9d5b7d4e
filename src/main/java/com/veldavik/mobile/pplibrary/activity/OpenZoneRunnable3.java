package com.veldavik.mobile.pplibrary.activity;

/**
 * The activity is only reached when run() executes, not when create() is called.
 */
final class OpenZoneRunnable3 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable3(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable3(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
