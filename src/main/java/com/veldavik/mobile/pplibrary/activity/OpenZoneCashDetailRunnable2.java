package com.veldavik.mobile.pplibrary.activity;

/**
 * Creates a new instance per call; the activity stays reachable while this runnable is held.
 */
final class OpenZoneCashDetailRunnable2 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneCashDetailRunnable2(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneCashDetailRunnable2(activity);
    }

    @Override
    public void run() {
        activity.openZoneCashDetailActivity();
    }
}
