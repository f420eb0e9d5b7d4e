/*
 * Runnable bound to a ParkingMapActivity whose run calls _lambda$null$36 with no arguments.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$35 implements Runnable {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$35(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Returns a fresh instance per call, and the activity field cannot be changed afterwards.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$35(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$null$36();
    }
}
