/*
 * Stateless Runnable that calls the static SessionActivity.lambdaRateThisApp2, so it needs no
 * activity instance.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppStaticRunnable2 implements Runnable {

    /**
     * Built once at class initialization. Every create call returns this same shared object.
     */
    private static final RateThisAppStaticRunnable2 instance = new RateThisAppStaticRunnable2();

    private RateThisAppStaticRunnable2() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        SessionActivity.lambdaRateThisApp2();
    }
}
