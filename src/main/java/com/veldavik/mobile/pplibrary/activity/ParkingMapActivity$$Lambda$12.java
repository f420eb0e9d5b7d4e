/*
 * Lets a ParkingMapActivity be scheduled as a Runnable, where run takes no input and invokes
 * _lambda$hideSearchPanelAndShowMap$15 on the captured activity.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$12 implements Runnable {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$12(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Builds a fresh Runnable each time, which keeps its activity reference until the Runnable is
     * released.
     */
    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$12(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$hideSearchPanelAndShowMap$15();
    }
}
