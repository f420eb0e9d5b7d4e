/*
 * Runnable bound to a ParkingMapActivity whose run invokes _lambda$null$34 and passes nothing.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$33 implements Runnable {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$33(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Each call creates a separate instance, and none is cached.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$33(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$null$34();
    }
}
