/*
 * Stateless task that runs the shared navigate-forward step after a zone is chosen. One static
 * instance serves every caller.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;

final /* synthetic */ class ParkingMapActivity$$Lambda$37 implements Runnable {
    private static final ParkingMapActivity$$Lambda$37 instance = new ParkingMapActivity$$Lambda$37();

    private ParkingMapActivity$$Lambda$37() {
    }

    /**
     * Returns the same object on every call, since nothing is captured.
     */
    public static Runnable lambdaFactory$() {
        return instance;
    }

    @Override
    public void run() {
        ParkingSessionUtils.navigateForwardAfterSelectZone();
    }
}
