/*
 * Predicate over GooglePlaceAutocompleteResult items. It fixes a String at creation and hands the
 * test to the static _lambda$searchPlacesSearchHistory$22, passing the captured string and then
 * the item.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.annimon.stream.function.Predicate;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

import java.lang.invoke.LambdaForm$Hidden;

final class ParkingMapActivity$$Lambda$16 implements Predicate {
    private final String arg$1;

    private ParkingMapActivity$$Lambda$16(String str) {
        this.arg$1 = str;
    }

    public static Predicate lambdaFactory$(String str) {
        return new ParkingMapActivity$$Lambda$16(str);
    }

    @Override
    @LambdaForm$Hidden
    public boolean test(Object obj) {
        // The raw Object is cast before the call, so any element of another type fails here with
        // ClassCastException.
        return ParkingMapActivity._lambda$searchPlacesSearchHistory$22(this.arg$1, (GooglePlaceAutocompleteResult) obj);
    }
}
