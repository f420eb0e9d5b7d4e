package com.veldavik.mobile.pplibrary.activity;

import com.b.a.a.d;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.ArrayList;

/**
 * Appends into the captured list itself, not a copy, so the caller sees every accepted element.
 */
final class ParkingMapActivity$$Lambda$17 implements d {
    private final ArrayList arg$1;

    private ParkingMapActivity$$Lambda$17(ArrayList arrayList) {
        this.arg$1 = arrayList;
    }

    public static d lambdaFactory$(ArrayList arrayList) {
        return new ParkingMapActivity$$Lambda$17(arrayList);
    }

    @Override
    @LambdaForm$Hidden
    public void accept(Object obj) {
        // The cast throws ClassCastException for any element that is not a
        // GooglePlaceAutocompleteResult.
        this.arg$1.add((GooglePlaceAutocompleteResult) obj);
    }
}
