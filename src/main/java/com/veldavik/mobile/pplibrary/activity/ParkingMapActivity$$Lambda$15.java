/*
 * Runnable around a ParkingMapActivity whose run calls _lambda$searchPlacesSearchHistory$21 on
 * that activity and passes no arguments.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$15 implements Runnable {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$15(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * A new instance is made per call, each holding its own reference to the activity.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$15(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$searchPlacesSearchHistory$21();
    }
}
