/*
 * Task holding only the activity; running it calls one no-argument activity method. Any data that
 * method needs must already be in the activity's own fields when the task runs.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$40 implements Runnable {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$40(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$40(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$19();
    }
}
