/*
 * Consumer that appends each accepted element, cast to GooglePlaceAutocompleteResult, to the
 * ArrayList given to the factory.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.annimon.stream.function.Consumer;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

import java.util.ArrayList;

final class ParkingMapActivity$$Lambda$17 implements Consumer {
    private final ArrayList arg$1;

    private ParkingMapActivity$$Lambda$17(ArrayList arrayList) {
        this.arg$1 = arrayList;
    }

    public static Consumer lambdaFactory$(ArrayList arrayList) {
        return new ParkingMapActivity$$Lambda$17(arrayList);
    }

    @Override
    public void accept(Object obj) {
        // The list is stored by reference, not copied, so whoever passed it in sees every
        // addition, in the order accept is called.
        this.arg$1.add((GooglePlaceAutocompleteResult) obj);
    }
}
