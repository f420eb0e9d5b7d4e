/*
 * Runnable that binds a ParkingMapActivity and one ZoneItem; run passes that same ZoneItem to
 * _lambda$null$35.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.utils.ZoneItem;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$34 implements Runnable {
    private final ParkingMapActivity arg$1;
    private final ZoneItem arg$2;

    private ParkingMapActivity$$Lambda$34(ParkingMapActivity parkingMapActivity, ZoneItem zoneItem) {
        this.arg$1 = parkingMapActivity;
        // Both values are fixed at construction, so later runs use this ZoneItem reference even if
        // the caller moves on to another item.
        this.arg$2 = zoneItem;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, ZoneItem zoneItem) {
        return new ParkingMapActivity$$Lambda$34(parkingMapActivity, zoneItem);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$null$35(this.arg$2);
    }
}
