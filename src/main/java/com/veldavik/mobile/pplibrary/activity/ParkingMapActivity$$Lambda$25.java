/*
 * Runnable bound to a ParkingMapActivity whose run takes no input and calls
 * _lambda$closeMatchingZoneList$33.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$25 implements Runnable {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$25(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * A new instance per call, each holding its own activity reference.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$25(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$closeMatchingZoneList$33();
    }
}
