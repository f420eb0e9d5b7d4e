/*
 * Camera-idle listener for a GoogleMap that calls _lambda$initMap$5 on the captured
 * ParkingMapActivity each time the map reports that camera movement has stopped.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.GoogleMap;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$3 implements GoogleMap.OnCameraIdleListener {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$3(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Builds a new listener per call, so registering it twice yields two distinct objects.
     */
    public static GoogleMap.OnCameraIdleListener lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$3(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onCameraIdle() {
        this.arg$1._lambda$initMap$5();
    }
}
