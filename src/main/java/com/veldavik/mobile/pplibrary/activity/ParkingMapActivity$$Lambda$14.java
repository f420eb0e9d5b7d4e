/*
 * JSONCallback bound to one ParkingMapActivity that routes every incoming JSONObject to
 * _lambda$searchGooglePlacesAutocomplete$20 rather than the $18 target of the other autocomplete
 * callback.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$14 implements JSONCallback {
    private final ParkingMapActivity arg$1;

    private ParkingMapActivity$$Lambda$14(ParkingMapActivity parkingMapActivity) {
        this.arg$1 = parkingMapActivity;
    }

    /**
     * Returns a new wrapper per call; the activity it holds cannot be swapped afterwards because
     * the field is final.
     */
    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$14(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        this.arg$1._lambda$searchGooglePlacesAutocomplete$20(jSONObject);
    }
}
