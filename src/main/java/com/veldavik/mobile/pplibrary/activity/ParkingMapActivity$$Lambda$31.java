/*
 * Predicate over GooglePlaceAutocompleteResult items that keeps a String fixed at creation and
 * delegates to the static _lambda$addEntryToPlacesSearchHistory$43, passing the captured string
 * and then the item.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.annimon.stream.function.Predicate;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$31 implements Predicate {
    private final String arg$1;

    private ParkingMapActivity$$Lambda$31(String str) {
        this.arg$1 = str;
    }

    public static Predicate lambdaFactory$(String str) {
        return new ParkingMapActivity$$Lambda$31(str);
    }

    @Override
    @LambdaForm$Hidden
    public boolean test(Object obj) {
        // The Object argument is cast first, so an element of any other type throws
        // ClassCastException before the delegate runs.
        return ParkingMapActivity._lambda$addEntryToPlacesSearchHistory$43(this.arg$1, (GooglePlaceAutocompleteResult) obj);
    }
}
