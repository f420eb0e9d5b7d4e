/*
 * List item-click listener that forwards all four callback values to the activity: the
 * AdapterView, the clicked row view, the row position and the row id. The position counts from
 * zero within the adapter.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;
import android.widget.AdapterView;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$7 implements AdapterView.OnItemClickListener {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$7(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static AdapterView.OnItemClickListener lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$7(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.activity._lambda$initMapComponents$9(adapterView, view, i, j);
    }
}
