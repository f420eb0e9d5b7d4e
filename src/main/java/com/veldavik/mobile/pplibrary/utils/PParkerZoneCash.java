/*
 * Parses a zone-cash wallet record and its nested offer from JSON into typed fields, and keeps the
 * source object so toString can return it. Top-level keys give the wallet's balance, card, PayPal
 * link and refill settings. The offer object supplies limits, card types and integer flags that
 * become booleans. The two setters update a field and also write the value into the offer object.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PParkerZoneCash {

    private final String id;
    private PCard offerCard;
    private final JSONObject zoneCashData;
    private String paypalId;
    private String balanceInCents;
    private boolean autoRefill;
    private int refillAmtInCents;
    private String description;
    private JSONObject offerData;

    private String offerId;

    private String name;

    private int rechargeThreshold;

    private int maxBuyable;

    private String minAmtInCents;

    private String maxAmtInCents;

    private String incrementAmtInCents;

    private int offertTypeId;

    private boolean forcedAutoRecharge;

    private boolean upgrade;

    private String[] offerAcceptedCardTypes;

    private boolean offerZipEnabled;

    private boolean offerCvvEnabled;

    private boolean offerSaveCardEnabled;

    private boolean offerCardNameEnabled;

    private boolean offerCardScaneEnabled;

    private boolean offerWalletFundingCCEnabled;

    private boolean offerWalletFundingPaypalEnabled;

    public PParkerZoneCash(final JSONObject zoneCashData) throws JSONException {

        this.zoneCashData = zoneCashData;
        id = this.zoneCashData
                .optString("id");
        // isNull covers both a missing card and JSON null, leaving offerCard null in either case.
        offerCard = !this.zoneCashData.isNull("card") ? new PCard(this.zoneCashData.optJSONObject("card")) : null;
        paypalId = this.zoneCashData.optString("parkerpaypal_id");
        balanceInCents = this.zoneCashData
                .optString("balanceincents");
        autoRefill = this.zoneCashData.optBoolean("autorefill");
        refillAmtInCents = this.zoneCashData
                .optInt("refillamountincents");
        description = this.zoneCashData
                .optString("offer_description");
        offerData = this.zoneCashData.optJSONObject("offer");
        // optJSONObject returns null for a missing or non-object offer, and every offerData read
        // from here on would then throw NullPointerException, so an offer object is required.
        offerId = offerData.optString("id");
        name = offerData.optString("name");

        rechargeThreshold = offerData
                .optInt("rechargethresholdincents", 0);

        maxBuyable = offerData.optInt("max_buyable");

        minAmtInCents = offerData.optString("minamountincents");

        maxAmtInCents = offerData.optString("maxamountincents");

        incrementAmtInCents = offerData
                .optString("incrementamountincents");

        offertTypeId = offerData.optInt("offertype_id");

        forcedAutoRecharge = offerData
                .optBoolean("forcedautorecharge");

        upgrade = offerData.optBoolean("upgrade");

        // Splits the comma list as given, e.g. "visa,mastercard" gives two entries; a missing key
        // gives "" and so a one-element array holding an empty string.
        offerAcceptedCardTypes = offerData
                .optString("acceptedcardtypes").split(",");

        // Flags arrive as integers: only 1 counts as enabled, so 0, 2 or a missing key give false.
        offerZipEnabled = (offerData
                .optInt("mobilepay_zipenabled") == 1);

        offerCvvEnabled = (offerData
                .optInt("mobilepay_cvvenabled") == 1);

        offerSaveCardEnabled = (offerData
                .optInt("mobilepay_savecard") == 1);
        // Inverted flag: the name field is enabled unless the value is exactly 1, so a missing key
        // enables it.
        offerCardNameEnabled = offerData
                .optInt("whitelabel_disable_card_friendly_name") != 1;

        offerCardScaneEnabled = (offerData
                .optInt("card_scan_enabled") == 1);

        offerWalletFundingCCEnabled = (offerData
                .optInt("walletfundingccenabled") == 1);

        offerWalletFundingPaypalEnabled = (offerData
                .optInt("walletfundingpaypalenabled") == 1);
    }

    @Override
    public String toString() {
        return zoneCashData.toString();
    }

    public void setAutoRefill(final Boolean autoRefill) {
        try {
            // Unboxing a null argument throws NullPointerException here, before anything is
            // assigned; the catch prints it and the field keeps its old value.
            this.autoRefill = autoRefill;
            if (autoRefill) {
                // Writes the integer 1 or 0, not a boolean, into the offer object.
                offerData.put("autorefill", 1);
            } else {

                offerData.put("autorefill", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRefillAmtInCents(int refillAmtInCents) {
        try {
            this.refillAmtInCents = refillAmtInCents;
            // The new amount is written into the offer object as well, so both hold the same
            // value.
            offerData.put("refillamountincents", this.refillAmtInCents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPaypalId() {
        // Returns null unless the id is all digits and not "0"; e.g. "", "abc" and "0" give null
        // while "123" is returned, and a JSON null read by optString as "null" fails the digit
        // test.
        if (paypalId.isEmpty() || !paypalId.matches("[0-9]+") || paypalId.equals("0")) {
            return null;
        } else {
            return paypalId;
        }
    }

    public String getMinAmtInCents() {
        return minAmtInCents;
    }

    public String getMaxAmtInCents() {
        return maxAmtInCents;
    }

    public String getIncrementAmtInCents() {
        return incrementAmtInCents;
    }

    public String getOfferId() {
        return offerId;
    }

    public int getOffertTypeId() {
        return offertTypeId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBalanceInCents() {
        return balanceInCents;
    }


    public Boolean getAutoRefill() {
        return autoRefill;
    }

    public int getRechargeThreshold() {
        return rechargeThreshold;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public int getRefillAmtInCents() {
        return refillAmtInCents;
    }

    public PCard getOfferCard() {
        return offerCard;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }

    public String[] getOfferAcceptedCardTypes() {
        return offerAcceptedCardTypes;
    }

    public boolean isOfferZipEnabled() {
        return offerZipEnabled;
    }

    public boolean isOfferCvvEnabled() {
        return offerCvvEnabled;
    }

    public boolean isOfferSaveCardEnabled() {
        return offerSaveCardEnabled;
    }

    public boolean isOfferCardNameEnabled() {
        return offerCardNameEnabled;
    }

    public boolean isOfferCardScaneEnabled() {
        return offerCardScaneEnabled;
    }

    public boolean isOfferWalletFundingCCEnabled() {
        return offerWalletFundingCCEnabled;
    }

    public boolean isOfferWalletFundingPaypalEnabled() {
        return offerWalletFundingPaypalEnabled;
    }

}
