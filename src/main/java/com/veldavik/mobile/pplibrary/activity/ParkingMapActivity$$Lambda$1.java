/*
 * Adapts ParkingMapActivity to JSONCallback. The factory captures an activity and one
 * GooglePlaceAutocompleteResult, and each call passes that same result, together with the incoming
 * JSONObject, to _lambda$onItemClick$2.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$1 implements JSONCallback {
    private final ParkingMapActivity arg$1;
    private final GooglePlaceAutocompleteResult arg$2;

    private ParkingMapActivity$$Lambda$1(ParkingMapActivity parkingMapActivity, GooglePlaceAutocompleteResult googlePlaceAutocompleteResult) {
        this.arg$1 = parkingMapActivity;
        this.arg$2 = googlePlaceAutocompleteResult;
    }

    public static JSONCallback lambdaFactory$(ParkingMapActivity parkingMapActivity, GooglePlaceAutocompleteResult googlePlaceAutocompleteResult) {
        return new ParkingMapActivity$$Lambda$1(parkingMapActivity, googlePlaceAutocompleteResult);
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        // The captured result goes first and the JSON argument second. The JSONObject is passed on
        // unchanged, so handling of a null or malformed response is left to _lambda$onItemClick$2.
        this.arg$1._lambda$onItemClick$2(this.arg$2, jSONObject);
    }
}
