/*
 * JSONCallback that captures nothing and sends each JSONObject to the static
 * _lambda$onItemClick$3.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class ParkingMapActivity$$Lambda$2 implements JSONCallback {
    /**
     * Because it holds no state, one instance is made at class initialisation and lambdaFactory$
     * returns that same object on every call.
     */
    private static final ParkingMapActivity$$Lambda$2 instance = new ParkingMapActivity$$Lambda$2();

    private ParkingMapActivity$$Lambda$2() {
    }

    public static JSONCallback lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(JSONObject jSONObject) {
        ParkingMapActivity._lambda$onItemClick$3(jSONObject);
    }
}
