/*
 * Task that captures the activity and a string at creation. Running it hands that same string to
 * one activity method. Strings are immutable, so the value cannot change between scheduling and
 * execution.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$38 implements Runnable {
    private final ParkingMapActivity activity;
    private final String text;

    private ParkingMapActivity$$Lambda$38(ParkingMapActivity parkingMapActivity, String str) {
        this.activity = parkingMapActivity;
        this.text = str;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, String str) {
        return new ParkingMapActivity$$Lambda$38(parkingMapActivity, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$27(this.text);
    }
}
