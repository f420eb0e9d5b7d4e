/*
 * Runnable that binds a ParkingMapActivity and an ArrayList; run passes the list to
 * _lambda$loadRecentZones$25.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.ArrayList;

final class ParkingMapActivity$$Lambda$20 implements Runnable {
    private final ParkingMapActivity arg$1;
    private final ArrayList arg$2;

    private ParkingMapActivity$$Lambda$20(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        this.arg$1 = parkingMapActivity;
        // The list is held by reference, so whatever it contains when run executes, not at
        // construction, is what the activity receives.
        this.arg$2 = arrayList;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        return new ParkingMapActivity$$Lambda$20(parkingMapActivity, arrayList);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$loadRecentZones$25(this.arg$2);
    }
}
