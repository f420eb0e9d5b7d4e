package com.veldavik.mobile.pplibrary.activity;

/**
 * Identical to OpenZoneCashDetailRunnable2; both delegate to the cash detail opener on the held
 * activity.
 */
final class OpenZoneCashDetailRunnable1 implements Runnable {

    private final SessionActivity activity;

    private OpenZoneCashDetailRunnable1(SessionActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SessionActivity activity) {
        return new OpenZoneCashDetailRunnable1(activity);
    }

    @Override
    public void run() {
        activity.openZoneCashDetailActivity();
    }
}
