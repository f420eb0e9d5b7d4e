/*
 * JSONCallback bound to one ParkingMapActivity that routes every JSONObject to
 * _lambda$checkZone$29, the second checkZone target, distinct from $28.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$22 implements JSONCallback {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$22(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Each call creates a separate wrapper, and no instance is reused or cached.
     */
    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$22(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        this.arg$1._lambda$checkZone$29(jSONObject);
    }
}
