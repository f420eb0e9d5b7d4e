/*
 * Touch listener that binds a ParkingMapActivity and a Drawable and passes each touch to
 * _lambda$setZoneNumberHelpButton$24, giving it the drawable, the view and the event.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$19 implements View.OnTouchListener {
    private final ParkingMapActivity arg$1;
    private final Drawable arg$2;

    private ParkingMapActivity$$Lambda$19(ParkingMapActivity parkingMapActivity, Drawable drawable) {
        this.arg$1 = parkingMapActivity;
        this.arg$2 = drawable;
    }

    public static View.OnTouchListener lambdaFactory$(ParkingMapActivity parkingMapActivity, Drawable drawable) {
        return new ParkingMapActivity$$Lambda$19(parkingMapActivity, drawable);
    }

    @Override
    @LambdaForm$Hidden
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The boolean is returned as is. Under Android's View.OnTouchListener contract, true marks
        // the event as consumed, so the view's own onTouchEvent is then not called for it.
        return this.arg$1._lambda$setZoneNumberHelpButton$24(this.arg$2, view, motionEvent);
    }
}
