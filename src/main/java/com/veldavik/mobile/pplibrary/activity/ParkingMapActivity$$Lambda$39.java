/*
 * Click listener that pairs a fixed string with the clicked view. Each click calls one activity
 * method with the captured string first and the view second. The listener can fire many times,
 * always with that same string.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$39 implements View.OnClickListener {
    private final ParkingMapActivity activity;
    private final String text;

    private ParkingMapActivity$$Lambda$39(ParkingMapActivity parkingMapActivity, String str) {
        this.activity = parkingMapActivity;
        this.text = str;
    }

    public static View.OnClickListener lambdaFactory$(ParkingMapActivity parkingMapActivity, String str) {
        return new ParkingMapActivity$$Lambda$39(parkingMapActivity, str);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.activity._lambda$null$26(this.text, view);
    }
}
