/*
 * Loads the rate shortcuts for a zone and turns a chosen one into the next step of starting or
 * extending parking. getRateShortcuts fills the shared Session shortcut list from the server, then
 * either auto-selects the single entry through selectShortcut or opens the shortcut picker.
 * selectShortcut resets the session's times and routes by shortcut type to the duration picker, to
 * an extension rate quote, or to a start-parking path chosen by payment setup. A non-null PSession
 * marks an extension throughout.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.github.underscore.U;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.DurationActivity;
import com.veldavik.mobile.pplibrary.activity.DurationShortcutActivity;
import com.veldavik.mobile.pplibrary.activity.PaymentMethodActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RateShortcutUtils {

    public static void getRateShortcuts() {
        getRateShortcuts(null);
    }

    public static void getRateShortcuts(PSession parkingSession) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

        PRestService.getRateShortcuts(new HashMap<String, String>() {{
            // An extension quotes against the existing session's entry and zone; new parking uses
            // the zone currently held in Session.
            if (parkingSession != null) {
                put("parkerEntryId", Integer.toString(parkingSession.getEntryId()));
                put("zoneId", Integer.toString(parkingSession.getZoneId()));
            } else {
                put("zoneId", Session.getZone().getZoneId());
            }

            put("licensePlateNumber", Session.getLicensePlateNumber());
            put("spaceNumber", Session.getSpaceNumber());
            put("stateAbbreviation", Session.getLicensePlateState());
        }}, object -> {
            // Each of the three callbacks hides the spinner first so it never outlives the
            // request.
            ViewUtils.hideCurrentActivitySpinner();
            // The list is cleared before refilling so shortcuts from an earlier request are not
            // kept.
            Session.getShortcuts().clear();
            try {
                JSONArray shortcutsJSON = object.getJSONArray("data");
                for (int i = 0; i < shortcutsJSON.length(); i++) {
                    PShortcut shortcut = new PShortcut(shortcutsJSON.optJSONObject(i));
                    Session.getShortcuts().add(shortcut);
                }
                // The flag passed is whether this is an extension, which suppresses the permit
                // check; when skipping, the list holds exactly one entry, so singleOrNull returns
                // it.
                if (shouldSkipShortcuts(parkingSession != null)) {
                    PShortcut shortcut = U.singleOrNull(Session.getShortcuts());
                    selectShortcut(shortcut, parkingSession);
                } else {
                    // Otherwise the user picks from the list, and the entry id is passed only for
                    // an extension.
                    Router.goFromRoot(DurationShortcutActivity.class, new HashMap<String, Object>() {{
                        if (parkingSession != null) {
                            put("parkerentryid", parkingSession.getEntryId());
                        }

                        put("paymentFlow", true);
                    }});
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, object -> {
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(object, Strings.get(
                    R.string.sw_extend_parking_time_error_message_title), Strings.get(
                    R.string.sw_extend_parking_max_time_error_message));
        }, object -> {
            // Picks the no-shortcuts wording for an extension versus new parking.
            ViewUtils.hideCurrentActivitySpinner();
            if (parkingSession != null) {
                ViewUtils.showApiErrorMessage(object,
                        Strings.get(R.string.spw_no_shortcuts_title),
                        Strings.get(R.string.spw_no_shortcuts_message)); 
            } else {
                ViewUtils.showApiErrorMessage(
                        object, Strings.get(R.string.spw_start_parking_no_shortcuts_title),
                        Strings.get(R.string.spw_start_parking_no_shortcuts_message));
            }
        });
    }

    /**
     * Applies a chosen shortcut to the shared Session. Type 2 opens the duration picker with the
     * shortcut's bounds, type 1 sets a log-off duration in seconds, and any other type sets an
     * absolute exit time parsed from its value.
     */
    public static void selectShortcut(PShortcut shortcut, PSession parkingSession) {
        PCard defaultCard = Utils.getDefaultCard();
        // A missing default card yields "", which the payment branch below treats as no card.
        String defaultCardID = (defaultCard != null) ? defaultCard.getId() : "";

        // Cleared up front so an early return on a parse failure leaves no times from a previous
        // shortcut.
        Session.setEntryTime(null);
        Session.setExitTime(null);
        Session.setLogOffTimeInSeconds(0);

        // Extensions keep their existing entry time, so only new parking takes it from the quoted
        // local time.
        if (parkingSession == null) {
            try {
                Session.setEntryTime(
                        Utils.parseDateTime(shortcut.getQuotedlocaltime()));
            } catch (ParseException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
                return;
            }
        }

        // Type 2 leaves timing to the picker; default and step are passed in minutes, max and min
        // in seconds.
        if (shortcut.getType() == 2) {
            Router.goFromRoot(DurationActivity.class, new HashMap<String, Object>() {{
                put("defaultTimeInMinutes", shortcut.getDefaultTimeInMinutes());
                put("incrementalMinutes", shortcut.getIncrementalMinutes());
                put("maximumSeconds", shortcut.getMaxtimeInSeconds());
                put("minimumSeconds", shortcut.getMintimeInSeconds());

                if (parkingSession != null) {
                    put("parkerentryid", parkingSession.getEntryId());
                }

                put("paymentFlow", true);
            }});
        } else {
            if (shortcut.getType() == 1) {
                Session.setLogOffTimeInSeconds(Utils.stringToInt(shortcut.getValueInSeconds()));
            } else {
                try {
                    Session.setExitTime(Utils.parseDateTime(shortcut.getValue()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                    return;
                }
            }

            // An extension only requests a rate quote for the new end, by duration for type 1 or
            // by exit date-time otherwise; it does not start parking here.
            if (parkingSession != null) {
                if (shortcut.getType() == 1) {
                    new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext())
                            .calculateExtensionRate(Session.getLogOffTimeInSeconds(),
                                    parkingSession);
                } else {
                    new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext())
                            .calculateExtensionRateByDateTime(Session.getExitTime(),
                                    parkingSession);
                }
            } else {
                // New parking takes the first matching path: zone-cash-only operators pay from the
                // whitelabel zone cash account, a zero total starts with billing type "1", and an
                // enabled default card is charged directly. Anything else goes to the payment
                // method screen.
                if (ParkingSessionUtils.getOperatorSettings()
                        .getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                    Session.setBillingTypeId("2");
                    Session.setValidationCode(null);
                    // An offer card takes precedence over PayPal; with neither, the zone cash
                    // billing type stays as previously set.
                    if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                        Session.setZCBillingType("1");
                    } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                        Session.setZCBillingType("5");
                    }
                    SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                    SessionHelper sessionHelper = new SessionHelper(
                            MobileApp.getActivityContext(),
                            MobileApp.getActivityContext());
                    sessionHelper.setZoneCashId(
                            Session.getWhitelabelZoneCashAccount().getId());
                    sessionHelper.setOfferId(
                            Session.getWhitelabelZoneCashAccount().getOfferId());
                    sessionHelper.startParking();
                } else if (shortcut.getTotalRateInCents() == 0) {
                    SessionHelper sessionHelper =
                            new SessionHelper(MobileApp.getActivityContext(),
                                    MobileApp.getActivityContext());
                    Session.setBillingTypeId("1");
                    sessionHelper.startParking();
                } else if (defaultCardID != null && !defaultCardID.isEmpty()
                        && Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
                    SessionHelper sessionHelper =
                            new SessionHelper(MobileApp.getActivityContext(),
                                    MobileApp.getActivityContext());
                    Session.setBillingTypeId("1");
                    sessionHelper.setCardId(defaultCardID);
                    sessionHelper.setUsingDefaultCard(true);
                    sessionHelper.startParking();
                } else {
                    Router.go(PaymentMethodActivity.class);
                }
            }
        }
    }

    /**
     * True only for a zone with permit options enabled in the app, and never when isPrepayment is
     * true.
     */
    public static boolean shouldShowPermitShorcut(boolean isPrepayment){
        return Session.getZone() != null && Session.getZone().getPermitOptions() != null &&
                        Session.getZone().getPermitOptions().isEnabledInApp()
                        && !isPrepayment;
    }

    /**
     * Shortcuts should be skipped automatically when:
     * (1) There is 1 shortcut.
     * (2) Single-rate forwarding is enabled for the operator.
     *
     * Additionally, for permit-enabled zones, a permit shortcut will be presented regardless of (2).
     */
    public static boolean shouldSkipShortcuts(boolean isPrepayment) {
        // All three conditions must hold; with isPrepayment true the permit check drops out, so
        // only (1) and (2) apply.
        return Session.getShortcuts().size() == 1
                && ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1
                && !shouldShowPermitShorcut(isPrepayment);
    }

    /**
     * True when shortcuts are skipped and the only shortcut is a duration-picker shortcut (type 2).
     */
    static boolean shouldSkipShortcutsAndGoToDurationPicker(boolean isPrepayment) {
        // The && short-circuits, so singleOrNull is only reached when the list holds exactly one
        // shortcut and cannot return null here.
        return shouldSkipShortcuts(isPrepayment) &&
                U.singleOrNull(Session.getShortcuts()).getType() == 2;
    }

    public static boolean shouldConvenienceFeeWaiveOnThreshold() {
        // True if any loaded shortcut has the threshold-based fee break flag; an empty list gives
        // false.
        int count = U.size(U.filter(Session.getShortcuts(),
                shortcut -> shortcut.isConvFeeBreakBasedOnThreshold()));

        return count > 0;
    }
}
