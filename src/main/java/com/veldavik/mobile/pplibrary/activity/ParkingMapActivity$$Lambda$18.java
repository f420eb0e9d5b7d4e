/*
 * Runnable that binds a ParkingMapActivity and an ArrayList, and whose run hands that list to
 * _lambda$searchPlacesSearchHistory$23 on the activity.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.ArrayList;

final class ParkingMapActivity$$Lambda$18 implements Runnable {
    private final ParkingMapActivity arg$1;
    private final ArrayList arg$2;

    private ParkingMapActivity$$Lambda$18(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        this.arg$1 = parkingMapActivity;
        // Only the reference is kept, so elements added to the list after construction but before
        // run are delivered as well.
        this.arg$2 = arrayList;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        return new ParkingMapActivity$$Lambda$18(parkingMapActivity, arrayList);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$searchPlacesSearchHistory$23(this.arg$2);
    }
}
