/*
 * Wraps the extras Bundle of a push notification. It accepts the Bundle only when its
 * "is_validation" string parses as true, then keeps the "deal_details" string for callers.
 */
package com.veldavik.mobile.pplibrary.utils.hotspot;

import android.os.Bundle;

import com.veldavik.mobile.pplibrary.utils.PushNotification;

public class HotSpotValidationPushNotification extends PushNotification {

    private String dealDetails;

    public HotSpotValidationPushNotification(Bundle extras) {
        super(extras);

        // Boolean.parseBoolean returns false for a missing key or any text other than "true" in
        // any letter case, so such extras throw here.
        if (!Boolean.parseBoolean(extras.getString("is_validation")))
            throw new IllegalArgumentException();

        dealDetails = extras.getString("deal_details");
    }

    public String getDealDetails() {
        return dealDetails;
    }


}
