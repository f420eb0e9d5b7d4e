/*
 * Map marker-click listener that delegates to the activity and returns its boolean unchanged.
 * Under the Google Maps API, true marks the click as consumed, which suppresses the map's default
 * marker handling such as opening the info window.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$4 implements GoogleMap.OnMarkerClickListener {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$4(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static GoogleMap.OnMarkerClickListener lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$4(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public boolean onMarkerClick(Marker gVar) {
        return this.activity._lambda$initMap$6(gVar);
    }
}
