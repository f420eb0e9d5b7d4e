/*
 * Runnable bound to one SessionActivity that calls its lambdaShowSmsOfferPopup each time it runs.
 * It keeps no other state.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ShowSmsOfferPopupRunnable implements Runnable {

    private final SessionActivity activity;

    private ShowSmsOfferPopupRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new ShowSmsOfferPopupRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaShowSmsOfferPopup();
    }
}
