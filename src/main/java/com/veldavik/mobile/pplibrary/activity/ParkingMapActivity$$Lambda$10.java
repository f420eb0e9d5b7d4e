/*
 * Wraps a ParkingMapActivity as a JSONCallback whose call passes each received JSONObject,
 * unchanged, to the activity's _lambda$initMapFilterData$13.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$10 implements JSONCallback {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$10(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Each call builds a new wrapper bound to the given activity, and instances share no state.
     */
    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$10(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        this.arg$1._lambda$initMapFilterData$13(jSONObject);
    }
}
