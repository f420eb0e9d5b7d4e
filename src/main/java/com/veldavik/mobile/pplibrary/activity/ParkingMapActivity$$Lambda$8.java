/*
 * Callable bound to the activity that returns whatever one activity method produces, as a plain
 * Object. The caller decides which thread this runs on; nothing here switches threads.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

final /* synthetic */ class ParkingMapActivity$$Lambda$8 implements Callable {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$8(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static Callable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$8(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call() {
        return this.activity._lambda$initMapComponents$11();
    }
}
