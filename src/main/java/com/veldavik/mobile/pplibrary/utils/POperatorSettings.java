/*
 * Turns the server's flat operator settings object into typed getters. Three private readers turn
 * a stored key into a value: text gives the string or null, number gives an int with a fallback,
 * and flag gives true only for "1" or "true". The getters each read one key through these readers,
 * and a few combine several getters to answer whether exactly one login, payment or transit method
 * is left. The object is copied when built and never written afterwards, so results stay the same
 * for the life of an instance and no call order matters.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed operator settings, read from the server's flat settings object (the global
 * getoperatorsettings data, or a zone's / session's operator_settings). Flags come as "1"/"0"
 * (true/false also accepted); a missing key gives the default: off, 0, or null text.
 */
public class POperatorSettings {

    /**
     * The private copy every getter reads; nothing in this class changes it after construction.
     */
    private final JSONObject settings;

    public POperatorSettings() {
        // With an empty object every key is missing, so each getter returns its default (false, 0,
        // 5 for the reminder, "0.0.0" for the version, null text).
        settings = new JSONObject();
    }

    /**
     * A null object gives the defaults.
     */
    public POperatorSettings(JSONObject settingsJson) throws JSONException {
        // Serializing and re-parsing makes a separate copy, so later edits to the caller's object
        // do not change what the getters return.
        settings = settingsJson != null ? new JSONObject(settingsJson.toString()) : new JSONObject();
    }

    private String text(String key) {
        // isNull is true both for a missing key and for JSON null, so both give null; other values
        // come back as text, e.g. the number 1 as "1".
        return settings.isNull(key) ? null : settings.optString(key);
    }

    private int number(String key, int defaultValue) {
        // A missing key gives null here, and String.valueOf turns it into "null", which
        // parseDouble rejects, so the default is returned; JSON null and non-numeric text such as
        // "abc" take the same path.
        Object value = settings.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            // Parsing as a double and then casting truncates fractions, e.g. " 2.9 " gives 2; a
            // value beyond the int range, such as "1e12", ends up as Integer.MAX_VALUE.
            return (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int number(String key) {
        return number(key, 0);
    }

    private boolean flag(String key) {
        String value = text(key);
        // Only a trimmed "1" or a "true" in any case counts as on; "0", "2", "yes", blank or
        // missing all give false.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    /**
     * Accepts a JSON array or a comma separated list, e.g. "Visa,Mastercard".
     */
    public String[] getAcceptedCardTypes() {
        // An array value is read element by element; otherwise the text is split on commas and
        // each part trimmed, e.g. "Visa, Mastercard" gives {"Visa", "Mastercard"}.
        JSONArray array = settings.optJSONArray("acceptedcardtypes");
        String list = text("acceptedcardtypes");
        String[] types = array != null ? new String[array.length()]
                : (list == null || list.trim().isEmpty() ? new String[0] : list.split(","));
        for (int i = 0; i < types.length; i++) {
            types[i] = array != null ? array.optString(i).trim() : types[i].trim();
        }
        return types;
    }

    public boolean getAlphanumericZones() { return flag("alphanumeric_zones"); }

    public boolean getAlwaysPlayReminderSound() { return flag("always_play_reminder_sound"); }

    public String getAndroidAppStoreURL() { return text("androidappstoreurl"); }

    /**
     * The number getters return the raw value, so a setting of "2" reads as 2 here, while
     * isOnlyOneValidPaymentMethod counts a method only when the value is exactly 1.
     */
    public int getCardBillingEnabled() { return number("cardbillingenabled"); }

    public int getCardScanEnabled() { return number("card_scan_enabled"); }

    public String getChatSupportDefaultChannel() { return text("chatsupport_default_channel"); }

    public int getChatSupportNoResponseTimeoutSecs() { return number("chat_support_noresponse_timeout_in_secs"); }

    public String getCountriesStateSelector() { return text("countriesInLPNentryStateSelect"); }

    public String getCurrencyCode() { return text("currency_iso_code"); }

    public String getCurrencySymbol() { return text("currency_symbol"); }

    public int getCvvEnabled() { return number("mobilepay_cvvenabled"); }

    public String getDefaultState() { return text("default_state"); }

    public int getFamilyAccountEnabled() { return number("familyaccountbillingenabled"); }

    public String getFaqURL() { return text("faqurl"); }

    public String getHelpnumber() { return text("helpnumber"); }

    public int getHotSpotOperatorKey() { return number("hotspot_operatorkey"); }

    /**
     * Comma separated locale codes such as "en_US,fr_CA", or null.
     */
    public String getLanguagesEnabled() { return text("languagesenabled"); }

    /**
     * "0.0.0" (every version passes) when the operator sets no minimum.
     */
    public String getMinimumVersion() {
        String version = text("android_minversion");
        // The version is trimmed before it is returned, so " 3.1.0 " gives "3.1.0".
        return version == null || version.trim().isEmpty() ? "0.0.0" : version.trim();
    }

    public int getPaypalEnabled() { return number("paypalenabled"); }

    public String getPubnubPublishKey() { return text("pubnub_publishkey"); }

    public String getPubnubSubscribeKey() { return text("pubnub_subscribekey"); }

    public int getRecentZonesLimit() { return number("recent_zones_limit"); }

    public String getRecentZonesType() { return text("recentzonestype"); }

    /**
     * 5 minutes when the operator sets no lead time.
     */
    public int getReminderTimeInMinutes() { return number("reminderinminutes", 5); }

    public int getSaveCardEnabled() { return number("mobilepay_savecard"); }

    public int getSingleRateForwardEnabled() { return number("enable_forward_for_single_rate"); }

    public int getSingleZoneNumber() { return number("single_zone_number"); }

    public String getTermsURL() { return text("termsurl"); }

    public int getValidationBillingEnabled() { return number("validationbillingenabled"); }

    public int getValidationMerchantListEnabled() { return number("validation_merchant_list_enabled"); }

    public int getWhitelabelDisableCardFriendlyName() { return number("whitelabel_disable_card_friendly_name"); }

    public int getWhitelabelZonecashOnlyPaymentMethod() { return number("whitelabel_zonecash_only_payment_method"); }

    public int getWhitelabelZonecashOnlySignup() { return number("whitelabel_zonecash_only_signup"); }

    public String getZoneDisplayField() { return text("zonedisplayfield"); }

    public int getZoneInfoButtonShouldLaunchActivity() { return number("zone_info_button_should_launch_activity"); }

    public int getZonecashEnabled() { return number("zonecashenabled"); }

    public int isCallEnabled() { return number("enable_call_support"); }

    public int isChatEnabled() { return number("chatenabled"); }

    public int isZipEnabled() { return number("mobilepay_zipenabled"); }

    public boolean isBluetoothSessionEnabled() { return flag("transit_bluetooth_session_enabled"); }

    public boolean isDisputeTicketEnabled() { return flag("disputeticketenabled"); }

    public boolean isEmailLoginEnabled() { return flag("emailloginenabled"); }

    public boolean isPhoneLoginEnabled() { return flag("phoneloginenabled"); }

    public boolean isFbLoginEnabled() { return flag("fbloginenabled"); }

    public boolean isOnlyOneValidLoginMethod() {
        // Zero or two enabled methods both give false, e.g. email and phone on with Facebook off
        // counts 2.
        return (isEmailLoginEnabled() ? 1 : 0) + (isPhoneLoginEnabled() ? 1 : 0) + (isFbLoginEnabled() ? 1 : 0) == 1;
    }

    /**
     * Counts the payment options the payment method screen would offer; true when exactly one is
     * left.
     */
    public boolean isOnlyOneValidPaymentMethod(int zoneCashCount, boolean restrictCash, boolean restrictCommercial,
                                               boolean commercialCreditCard, boolean commercialPayPal) {
        // With either restriction set, zone cash and validation billing are never counted, and
        // card and PayPal follow the caller's commercial flags instead of the operator settings.
        boolean unrestricted = !restrictCash && !restrictCommercial;
        int options = 0;
        // Zone cash counts only when the parker also has at least one zone cash account, e.g.
        // zonecashenabled "1" with zoneCashCount 0 adds nothing.
        if (unrestricted && getZonecashEnabled() == 1 && zoneCashCount > 0) options++;
        if (unrestricted ? getCardBillingEnabled() == 1 : commercialCreditCard) options++;
        if (unrestricted ? getPaypalEnabled() == 1 : commercialPayPal) options++;
        if (unrestricted && getValidationBillingEnabled() == 1) options++;
        // For example, restrictCommercial true with commercialCreditCard true and commercialPayPal
        // false gives 1 option and true, whatever the settings hold.
        return options == 1;
    }

    public boolean isFastPassEnabled() { return flag("fast_pass_enabled"); }

    public boolean isHideZoneInfoOptionsEnabled() { return flag("hide_zone_info_options"); }

    public boolean isHotspotFeedbackEnabled() { return flag("hotspot_feedback_enabled"); }

    public boolean isHotspotValidationEnabled() { return flag("hotspot_validaiton_enabled"); }

    public boolean isLicenseStateEnabled() { return flag("licenseplatestateenabled"); }

    public boolean isLpnHelpOverlayEnabled() { return flag("lpn_help_overlay_enabled"); }

    public boolean isMapGroupingEnabled() { return flag("findparking_map_grouping"); }

    /**
     * True when exactly one of the two transit methods (scan, skip scan) is on.
     */
    public boolean isOnlyTransitMethodEnabled() {
        // Both on or both off give false.
        return isTransitMethodScanEnabled() != isTransitMethodSkipscanEnabled();
    }

    public boolean isParkingEnabled() { return flag("parking_enabled"); }

    /**
     * Each flag reads its own key, so parking and transit can both be on, or both off when the
     * keys are missing.
     */
    public boolean isTransitEnabled() { return flag("transit_enabled"); }

    public boolean isPayTicketEnabled() { return flag("payticketenabled"); }

    public boolean isSMSOffersEnabled() { return flag("smsoffersenabled"); }

    public boolean isSessionFixEnabled() { return flag("sessionfixenabled"); }

    public boolean isTransitDelayedSessionEnabled() { return flag("transit_delayed_session_enabled"); }

    /**
     * Read independently of isTransitDelayedSessionEnabled, so this can return true even when that
     * setting is off.
     */
    public boolean isTransitDelayedSessionDefaultValue() { return flag("transit_delayed_session_default_value"); }

    public boolean isTransitMethodScanEnabled() { return flag("transit_method_scan_enabled"); }

    public boolean isTransitMethodSkipscanEnabled() { return flag("transit_method_skipscan_enabled"); }

    public boolean isTransitQrAuthenticationEnabled() { return flag("transit_qr_authentication_enabled"); }

    public boolean isTransitSecurityAppUuidEnabled() { return flag("transit_security_app_uuid_enabled"); }

    public boolean isValidationEnabled() { return flag("validationenabled"); }

    public boolean isWalletFundingCCEnabled() { return flag("walletfundingccenabled"); }

    public boolean isWalletFundingPaypalEnabled() { return flag("walletfundingpaypalenabled"); }

    public boolean isZoneEntryAlternativeImagePersistent() { return flag("zone_entry_alternative_image_persistent"); }

    public boolean isZoneSearchFocusOnMap() { return flag("zonesearchfocusonmap"); }

    /**
     * Like the other flag getters, false unless the value is "1" or "true".
     */
    public boolean showPoweredByPassportLogo() { return flag("showpoweredbypassportlogo"); }
}
