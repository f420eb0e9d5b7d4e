/*
 * Task that captures the activity and a raw ArrayList, then passes that list to the activity when
 * run. The constructor stores the reference as given, so changes made to the list before the task
 * runs are visible to the handler.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.ArrayList;

final /* synthetic */ class ParkingMapActivity$$Lambda$42 implements Runnable {
    private final ParkingMapActivity activity;
    private final ArrayList list;

    private ParkingMapActivity$$Lambda$42(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        this.activity = parkingMapActivity;
        this.list = arrayList;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, ArrayList arrayList) {
        return new ParkingMapActivity$$Lambda$42(parkingMapActivity, arrayList);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$17(this.list);
    }
}
