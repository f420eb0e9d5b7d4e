/*
 * Immutable snapshot of one stored-value offer parsed from a server JSON object. The constructor
 * reads every field once with org.json's lenient opt accessors, and the getters only return them.
 * Missing keys never throw: absent strings become "" and absent integers become 0, so a caller
 * cannot tell a missing limit from a real zero.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PZoneCashOffer {
    private final String id;
    private final String name;
    private final String buyAmountInCents;
    private final String valueInCents;
    private final String description;
    private final boolean forcedAutoRecharge;
    private final int offerTypeId;
    private final int minAmountInCents;
    private final int maxAmountInCents;
    private final int incrementAmountInCents;
    private final int rechargeThresholdInCents;
    private final int maxBuyable;

    public PZoneCashOffer(JSONObject data) {
        id = data.optString("id");
        name = data.optString("name");
        // The buy and value amounts stay as the raw strings sent, unlike the integer limits below,
        // so callers must parse them.
        buyAmountInCents = data.optString("buyamountincents");
        valueInCents = data.optString("valueincents");
        // isNull is true both for a missing key and for an explicit JSON null, and either case
        // yields null rather than the empty string optString would give.
        description = !data.isNull("description") ? data.optString("description") : null;
        // Only the value 1 counts as true; 0, 2 or a missing key all give false.
        forcedAutoRecharge = data.optInt("forcedautorecharge", 0) == 1;
        offerTypeId = data.optInt("offertype_id");
        minAmountInCents = data.optInt("minamountincents");
        maxAmountInCents = data.optInt("maxamountincents");
        incrementAmountInCents = data.optInt("incrementamountincents");
        rechargeThresholdInCents = data.optInt("rechargethresholdincents");
        maxBuyable = data.optInt("max_buyable");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public String getValueIncents() {
        return valueInCents;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public int getMinAmountInCents() {
        return minAmountInCents;
    }

    public int getMaxAmountInCents() {
        return maxAmountInCents;
    }

    public int getIncrementAmountInCents() {
        return incrementAmountInCents;
    }

    public int getRechargeThresholdInCents() {
        return rechargeThresholdInCents;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }
}
