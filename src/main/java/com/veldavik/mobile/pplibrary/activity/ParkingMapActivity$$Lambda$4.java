package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.g;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$4 implements c_2.q {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$4(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static c_2.q lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$4(parkingMapActivity);
    }

    /**
     * The activity's boolean is passed straight back as the result of onMarkerClick, with nothing
     * added or changed here.
     */
    @Override
    @LambdaForm$Hidden
    public boolean onMarkerClick(g gVar) {
        return this.activity._lambda$initMap$6(gVar);
    }
}
