package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.model.Marker;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Captures the activity and one Marker value at creation, and run always passes that same value to
 * _lambda$showInfoWindow$40.
 */
final class ParkingMapActivity$$Lambda$28 implements Runnable {
    private final ParkingMapActivity arg$1;
    private final Marker arg$2;

    private ParkingMapActivity$$Lambda$28(ParkingMapActivity parkingMapActivity, Marker marker) {
        this.arg$1 = parkingMapActivity;
        this.arg$2 = marker;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, Marker marker) {
        return new ParkingMapActivity$$Lambda$28(parkingMapActivity, marker);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$showInfoWindow$40(this.arg$2);
    }
}
