/*
 * Task bound to the activity alone that invokes a single parameterless activity method when run.
 * Its effect depends entirely on activity state at execution time.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$41 implements Runnable {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$41(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$41(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$16();
    }
}
