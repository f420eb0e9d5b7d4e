/*
 * Task holding only the activity; running it triggers one no-argument activity method. Everything
 * that method uses comes from activity fields, not from this task.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$44 implements Runnable {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$44(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$44(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$4();
    }
}
