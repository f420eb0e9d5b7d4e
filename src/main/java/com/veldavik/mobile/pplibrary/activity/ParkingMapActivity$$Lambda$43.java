package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

/**
 * Callable that asks the activity for a value and returns it as an untyped Object, so callers must
 * cast the result. Any unchecked exception from the activity method propagates out of call.
 */
final /* synthetic */ class ParkingMapActivity$$Lambda$43 implements Callable {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$43(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static Callable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$43(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call() {
        return this.activity._lambda$null$10();
    }
}
