/*
 * JSONCallback bound to one ParkingMapActivity that forwards every JSONObject to
 * _lambda$selectZoneForDetails$42, the second target beside $41.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$30 implements JSONCallback {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$30(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * A new instance per call, and the activity field is final and is set only by the constructor.
     */
    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$30(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        this.arg$1._lambda$selectZoneForDetails$42(jSONObject);
    }
}
