/*
 * Info-window click listener for map markers: each tap on a marker's info window forwards that
 * marker to the activity. Unlike the marker-click callback, this interface returns nothing, so the
 * activity cannot consume the event here.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$5 implements GoogleMap.OnInfoWindowClickListener {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$5(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static GoogleMap.OnInfoWindowClickListener lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$5(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onInfoWindowClick(Marker gVar) {
        this.activity._lambda$initMap$7(gVar);
    }
}
