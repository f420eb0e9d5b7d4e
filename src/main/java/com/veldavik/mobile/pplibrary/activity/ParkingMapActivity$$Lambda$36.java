/*
 * Deferred task bound to one activity and one parking zone. Running it hands that zone to a single
 * activity method, so the handler gets the zone reference fixed when the factory was called.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.utils.PZone;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$36 implements Runnable {
    private final ParkingMapActivity activity;
    private final PZone zone;

    private ParkingMapActivity$$Lambda$36(ParkingMapActivity parkingMapActivity, PZone pZone) {
        this.activity = parkingMapActivity;
        this.zone = pZone;
    }

    /**
     * Each call builds a new instance, so tasks made for different zones stay independent of each
     * other.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, PZone pZone) {
        return new ParkingMapActivity$$Lambda$36(parkingMapActivity, pZone);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$30(this.zone);
    }
}
