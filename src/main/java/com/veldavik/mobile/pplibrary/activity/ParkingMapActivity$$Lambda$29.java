/*
 * JSONCallback bound to one ParkingMapActivity, and each call passes the received JSONObject
 * unchanged to _lambda$selectZoneForDetails$41.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$29 implements JSONCallback {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$29(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Returns a fresh wrapper each time, with the activity reference fixed once it is built.
     */
    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$29(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        this.arg$1._lambda$selectZoneForDetails$41(jSONObject);
    }
}
