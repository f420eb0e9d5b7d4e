package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.g;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$5 implements c_2.k {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$5(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static c_2.k lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$5(parkingMapActivity);
    }

    /**
     * This callback returns void, so, unlike the marker-click adapter, the activity handler has no
     * result to pass back.
     */
    @Override
    @LambdaForm$Hidden
    public void onInfoWindowClick(g gVar) {
        this.activity._lambda$initMap$7(gVar);
    }
}
