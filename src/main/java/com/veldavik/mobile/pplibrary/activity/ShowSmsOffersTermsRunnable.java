/*
 * Runnable bound to one SessionActivity that calls its lambdaShowSmsOffersTerms each time it runs.
 * It keeps no other state.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ShowSmsOffersTermsRunnable implements Runnable {

    private final SessionActivity activity;

    private ShowSmsOffersTermsRunnable(final SessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public static Runnable create(final SessionActivity activity) {
        return new ShowSmsOffersTermsRunnable(activity);
    }

    @Override
    public void run() {
        activity.lambdaShowSmsOffersTerms();
    }
}
