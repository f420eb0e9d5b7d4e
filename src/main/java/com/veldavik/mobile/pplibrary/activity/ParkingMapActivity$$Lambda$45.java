/*
 * Task that keeps a JSON object and the activity, and passes that object to one activity method
 * when run. Only the reference is stored, so edits made to the object before the run are seen by
 * the handler.
 */
package com.veldavik.mobile.pplibrary.activity;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class ParkingMapActivity$$Lambda$45 implements Runnable {
    private final ParkingMapActivity activity;
    private final JSONObject json;

    private ParkingMapActivity$$Lambda$45(ParkingMapActivity parkingMapActivity, JSONObject jSONObject) {
        this.activity = parkingMapActivity;
        this.json = jSONObject;
    }

    public static Runnable lambdaFactory$(ParkingMapActivity parkingMapActivity, JSONObject jSONObject) {
        return new ParkingMapActivity$$Lambda$45(parkingMapActivity, jSONObject);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$1(this.json);
    }
}
