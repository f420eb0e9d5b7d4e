package com.veldavik.mobile.pplibrary.activity;

/**
 * Delegates to the cash detail opener on the held activity. Creates a new instance per call; the
 * activity stays reachable while this runnable is held.
 */
final class OpenZoneCashDetailRunnable implements Runnable {

    private final SessionActivity activity;

    private OpenZoneCashDetailRunnable(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneCashDetailRunnable(activity);
    }

    @Override
    public void run() {
        activity.openZoneCashDetailActivity();
    }
}
