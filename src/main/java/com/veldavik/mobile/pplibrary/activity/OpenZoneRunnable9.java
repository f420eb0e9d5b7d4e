package com.veldavik.mobile.pplibrary.activity;

/**
 * Package-private, so only code in this activity package can create it.
 */
final class OpenZoneRunnable9 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneRunnable9(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneRunnable9(activity);
    }

    @Override
    public void run() {
        activity.openZoneActivity();
    }
}
