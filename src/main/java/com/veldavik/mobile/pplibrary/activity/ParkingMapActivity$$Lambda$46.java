/*
 * Task that captures a map coordinate and the activity, and forwards the coordinate to an activity
 * method when run. LatLng from the Maps SDK is immutable, so the position handled is exactly the
 * one given to the factory.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.model.LatLng;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$46 implements Runnable {
    private final ParkingMapActivity activity;
    private final LatLng position;

    private ParkingMapActivity$$Lambda$46(ParkingMapActivity parkingMapActivity, LatLng latLng) {
        this.activity = parkingMapActivity;
        this.position = latLng;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, LatLng latLng) {
        return new ParkingMapActivity$$Lambda$46(parkingMapActivity, latLng);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$0(this.position);
    }
}
