/*
 * Stateless Runnable that calls the static SessionActivity.lambdaRateThisApp1, so it needs no
 * activity instance.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppStaticRunnable1 implements Runnable {

    /**
     * Built once at class initialization. Every create call returns this same shared object.
     */
    private static final RateThisAppStaticRunnable1 instance = new RateThisAppStaticRunnable1();

    private RateThisAppStaticRunnable1() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        SessionActivity.lambdaRateThisApp1();
    }
}
