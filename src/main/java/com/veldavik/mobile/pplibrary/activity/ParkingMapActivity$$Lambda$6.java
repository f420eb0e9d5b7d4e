package com.veldavik.mobile.pplibrary.activity;

import com.google.maps.android.a.a_2;
import com.google.maps.android.a.c_2;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$6 implements c_2.b_2 {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$6(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static c_2.b_2 lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$6(parkingMapActivity);
    }

    /**
     * The activity's boolean result is returned unchanged to whatever invokes onClusterClick.
     * Nothing is added or altered here.
     */
    @Override
    @LambdaForm$Hidden
    public boolean onClusterClick(a_2 cluster) {
        return this.activity._lambda$initMap$8(cluster);
    }
}
