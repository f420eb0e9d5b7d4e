package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic utility functions.
 */
final public class Utils {
    /**
     * The application app meta data as a bundle
     *
     * @return The app meta data.
     * @throws PackageManager.NameNotFoundException When the package can't be found.
     */
    private static Bundle getMetaData() throws PackageManager.NameNotFoundException {
        final ApplicationInfo app = MobileApp.getCustomAppContext().getPackageManager().
                getApplicationInfo(
                        MobileApp.getCustomAppContext().getPackageName(),
                        PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data entries; callers catch the
        // resulting exception and keep their default.
        return app.metaData;
    }

    /**
     * Fetch a string from the metadata.
     *
     * @param key The meta-data key.
     * @param defaultValue The default value.
     * @return The meta-data value.
     */
    public static String getMetaDataString(final String key, String defaultValue) {
        // The default is returned only if reading the metadata throws, including a missing package
        // or null metadata.
        try {
            defaultValue = getMetaData().getString(key);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Fetch an Integer from the metadata.
     *
     * @param key The meta-data key.
     * @param defaultValue The default value.
     * @return The meta-data value.
     */
    public static Integer getMetaDataInteger(final String key, Integer defaultValue) {
        // The default is returned only if reading the metadata throws.
        try {
            defaultValue = getMetaData().getInt(key);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Fetch an boolean from the metadata.
     *
     * @param key The meta-data key.
     * @param defaultValue The default value.
     * @return The meta-data value.
     */
    public static Boolean getMetaDataBoolean(final String key, Boolean defaultValue) {
        // The default is returned only if reading the metadata throws.
        try {
            defaultValue = getMetaData().getBoolean(key);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Fetch the properties of this app's package, from Android.
     *
     * @return The package info.
     * @throws PackageManager.NameNotFoundException When it can't be found.
     */
    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return MobileApp.getCustomAppContext().getPackageManager()
                .getPackageInfo(MobileApp.getCustomAppContext().getPackageName(), 0);
    }

    /**
     * Fetch the version name of the app.
     *
     * @return The version name, or "unknown" if it can't be read.
     */
    public static String getAppVersion() {
        String version = "unknown";
        try {
            version = getPackageInfo().versionName;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Read a raw resource as a string.
     *
     * @param resId The raw resource identifier.
     * @return The string, or an empty string on a read error.
     */
    public static String loadRawString(final int resId) {
        // The reader is closed before returning; lines are joined with their terminators
        // dropped, so a resource of "a\nb" returns "ab".
        final InputStream inputStream = MobileApp.getCustomAppContext().getResources().openRawResource(resId);
        final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder buffer = new StringBuilder();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
        } catch (final IOException anException) {
            anException.printStackTrace();
            buffer.setLength(0);        // Discard partial content.
        } finally {
            try {
                in.close();
            } catch (final IOException closeException) {
                closeException.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /**
     * Fetch an integer from a string.
     *
     * @param str The string.
     * @return The integer.
     */
    public static int stringToInt(final String str) {
        // null, empty, non-numeric or out-of-range input such as "2147483648" all yield 0, which
        // cannot be told apart from "0".
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (final NumberFormatException nfe) {
            // Do nothing!
        }
        return result;
    }

    /**
     * Given a string date-time, will convert to a #java.util.Date, which has more functionality.
     *
     * @param dateTime The string representation of the datetime that you want to convert
     * @return The date in a java.util.Date format.
     * @throws java.text.ParseException Exception when parsing the date.
     */
    static Date parseDateTime(final String dateTime) throws ParseException {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.US fixes
        // digit parsing regardless of device locale, and the device time zone applies.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return formatter.parse(dateTime);
    }

    /**
     * Sets the parker card information, from Parker Status, in Shared Prefs
     *
     * @param parkerStatus the parker status response
     */
    public static void parseParkerStatus(JSONObject parkerStatus) {
        // Any JSONException stops the remaining stores, so values after the failing field keep
        // whatever was stored before.
        try {
            JSONUtils.loadSession(parkerStatus);
            JSONObject data = parkerStatus.getJSONObject("data");
            JSONObject paymentMethods = data.getJSONObject("paymentmethods");
            Session.setParkerHasSetCard(paymentMethods.getJSONArray("cards").length() > 0);
            // A missing or JSON-null flag is stored as false.
            AppData.setBoolean("PAYPAL_APPROVED", !data.isNull("paypalapproved") && data.getBoolean("paypalapproved"));
            AppData.setBoolean("HAS_PHONE_NUMBER", !data.isNull("hasphonenumber") && data.getBoolean("hasphonenumber"));
            AppData.setBoolean("SMS_REMINDERS_ENABLED", !data.isNull("sendreminder") && data.getBoolean("sendreminder"));
            AppData.setBoolean("EMAIL_RECEIPT", !data.isNull("enablereceipt") && data.getBoolean("enablereceipt"));
            AppData.setBoolean("SMS_OFFERS_ENABLED", !data.isNull("smsoffersenabled") && data.getBoolean("smsoffersenabled"));
            // recent_zones is read without a null check; if it is absent, this and every later
            // store is skipped.
            AppData.setString("RECENT_ZONES", data.getJSONArray("recent_zones").toString());
            AppData.setString("EMAIL_ADDRESS", !data.isNull("emailaddress") ? data.getString("emailaddress") : "");
            AppData.setString("USER_FIRST_NAME", !data.isNull("firstname") ? data.getString("firstname") : "");
            AppData.setString("USER_LAST_NAME", !data.isNull("lastname") ? data.getString("lastname") : "");
            AppData.setString("PAYMENT_METHODS", data.getJSONObject("paymentmethods").toString());
            // Zone cash is read only when this operator setting is 1, and only the first account
            // is kept; an empty list leaves the session value unchanged.
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                JSONArray zoneCashAccounts = paymentMethods.getJSONArray("zonecash");
                if (zoneCashAccounts.length() > 0) {
                    Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zoneCashAccounts.getJSONObject(0)));
                }
            }

            // familyaccounts is optional, but once present, owned and member.active are required.
            // For example, 2 owned and 3 active give a family count of 5 and a member count of 3.
            if (!data.isNull("familyaccounts")) {
                JSONObject familyaccounts = data.getJSONObject("familyaccounts");
                JSONArray ownedAccounts = familyaccounts.getJSONArray("owned");
                JSONArray activeAccounts = familyaccounts.getJSONObject("member").getJSONArray("active");
                int participantCount = activeAccounts.length();
                Session.setCurrentFamilyCount(ownedAccounts.length() + participantCount);
                Session.setCurrentMemberFamilyCount(activeAccounts.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the default card from the stored JSON response when fetching all cards
     *
     * @return the default card
     */
    public static PCard getDefaultCard() {
        PCard defaultCard = null;
        try {
            // Unparseable stored JSON or a missing cards array yields null.
            JSONArray cards = new JSONObject(AppData.getString("PAYMENT_METHODS")).getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                PCard card = new PCard(cards.getJSONObject(i));
                // Rank "1" marks the default card; the first match wins, and null is returned when
                // no card has it.
                if (card.getCardRank().equals("1")) {
                    defaultCard = card;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultCard;
    }

    /**
     * Accepts the zone cash offer on the server and calls the success callback
     * unless the purchase was a duplicate.
     */
    public static void purchaseZoneCashOffer(String offerId, String billingTypeId, String cardId, JSONCallback successCallback) {
        // The amounts are passed as null, so neither amount key is sent.
        purchaseZoneCashOffer(offerId, billingTypeId, cardId, null, null, successCallback);
    }

    public static void purchaseZoneCashOffer(final String offerId, final String billingTypeId, final String cardId, final String buyAmountInCents, final String rechargeAmountInCents, final JSONCallback successCallback) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.zcp_buying_offer));
        PRestService.acceptZoneCashOffer(new HashMap<String, String>() {{
            put("offerId", offerId);
            put("billingTypeId", billingTypeId);
            // cardId is sent only for billing type "1".
            if (billingTypeId.equals("1") && cardId != null) put("cardId", cardId);
            if (buyAmountInCents != null) put("buyAmountInCents", buyAmountInCents);
            if (rechargeAmountInCents != null) put("rechargeAmountInCents", rechargeAmountInCents);
        }}, data -> {
            // The spinner is hidden before any branch so it is dismissed on every outcome.
            ViewUtils.hideCurrentActivitySpinner();
            try {
                // A true duplicate flag shows an error and skips the callback; a missing or null
                // flag counts as success. A missing data object shows the generic error.
                if (!data.getJSONObject("data").isNull("duplicate") && data.getJSONObject("data").getBoolean("duplicate")) {
                    ViewUtils.showApiErrorMessage(data);
                } else {
                    successCallback.call(data); // success
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, data -> {
            ViewUtils.hideCurrentActivitySpinner();
            try {
                int status = data.getInt("status");
                // 851 gets the card-type message, and 103, 104 and 404 share the auth message; any
                // other status, or a missing one, shows the server's error.
                if (status == 851) {
                    ViewUtils.showApiErrorMessage(data, Strings.get(R.string.sa_card_type_not_accepted_title), Strings.get(R.string.sa_card_type_not_accepted_message));
                } else if (status == 104 ||
                        status == 103 ||
                        status == 404) {
                    ViewUtils.showApiErrorMessage(data, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error));
                } else {
                    ViewUtils.showApiErrorMessage(data);
                }
            } catch (JSONException e2) {
                ViewUtils.showApiErrorMessage(data);
            }
        });
    }
    /**
     *
     * @param activityClass extends activity
     * @param params params for activity
     */
    public static void setAlternateLandingActivityWithParams(Class<?> activityClass, Bundle params) {
        // A null class clears any stored landing activity.
        if (activityClass == null) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        JSONObject landingActivityParams = new JSONObject();

        // Enums become "className:constantName" so getAlternateLandingActivityIntent can rebuild
        // them; entries that cannot be stored are logged and skipped.
        Stream.of(params.keySet()).forEach(key -> {
                    Object value = null;
                    try {
                        value = params.get(key);
                        if (value instanceof Enum) {
                            value = ((Enum<?>) value).getDeclaringClass().getName() + ":" + ((Enum<?>) value).name();
                        }

                        landingActivityParams.put(key, value);
                    } catch (Exception anyException) {
                        PLog.i("error setting " + key + " to landing activity params" + (value != null ? " with value " + value : ""));
                    }
                }
        );

        // This is put after the params, so a param named "activity" is overwritten by the class
        // name.
        try {
            landingActivityParams.put("activity", activityClass.getName());
        } catch (Exception anyException) {
            // The stored entry is removed so an earlier landing activity is not left behind.
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        AppData.setString("ALTERNATE_LANDING_ACTIVITY", landingActivityParams.toString());
    }

    /**
     * An optional intent for an alternate activity to land on, built from the stored
     * activity class and parameters.
     *
     * @return The intent if there is one available, otherwise an empty optional
     */
    static Optional<Intent> getAlternateLandingActivityIntent() {
        Intent intent = null;
        try {
            // With no stored entry, it returns early without building an intent.
            String alternateLandingActivity = AppData.getString("ALTERNATE_LANDING_ACTIVITY", null);
            if (alternateLandingActivity != null) {
                JSONObject landingActivityParams = new JSONObject(alternateLandingActivity);
                Iterator<String> keys = landingActivityParams.keys();
                intent = new Intent();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if ("activity".equals(key)) {
                        try {
                            intent.setClass(MobileApp.getCustomAppContext(), Class.forName(landingActivityParams.getString(key)));
                        } catch (Exception anyException) {
                            intent.setComponent(null);
                        }

                    } else {
                        try {
                            Object value = landingActivityParams.get(key);

                            // org.json returns numbers as Integer, Long or Double by size, so each
                            // type maps to its own extra: 5 becomes Integer, 5000000000 becomes
                            // Long and 1.5 becomes Double.
                            if (value instanceof Boolean) {
                                intent.putExtra(key, (Boolean) value);
                            } else if (value instanceof Double) {
                                intent.putExtra(key, (Double) value);
                            } else if (value instanceof Integer) {
                                intent.putExtra(key, (Integer) value);
                            } else if (value instanceof Long) {
                                intent.putExtra(key, (Long) value);
                            } else if (value instanceof String) {
                                // Enum values are stored as "className:constantName"
                                String[] splitValue = ((String) value).split(":");
                                // Only exactly one colon is tried as an enum. "com.x.Mode:FAST"
                                // can become an enum, while "10:30" fails the class lookup and
                                // stays a string.
                                if (splitValue.length == 2) {
                                    try {
                                        intent.putExtra(key, Enum.valueOf((Class<Enum>) Class.forName(splitValue[0]), splitValue[1]));
                                    } catch (Exception anyException) {
                                        intent.putExtra(key, (String) value);
                                    }
                                } else {
                                    intent.putExtra(key, (String) value);
                                }
                            } else if (value instanceof Serializable) {
                                intent.putExtra(key, (Serializable) value);
                            }
                        } catch (Exception anyException) {
                            // A failing key is logged and the remaining keys are still processed.
                            PLog.i("Problem encountered extracting landing activity intent -- key " + key);
                        }
                    }
                }

                if (intent.getComponent() == null) {
                    intent = null;
                }
            } else {
                return Optional.empty();
            }
        } catch (Exception anyException) {
        } // all exceptions relate to landing activity; just be quiet

        return Optional.ofNullable(intent);
    }

    /**
     * Check if the help overlay with this name was shown before
     *
     * @param overlayName the name of the overlay to check for. Can be temporary or permanent
     * @return true if it has been shown before
     */
    public static boolean wasHelpOverlayShown(String overlayName) {
        // Names are stored concatenated without a separator and matched as substrings, so no
        // overlay name may be contained in another; "map" reads as shown once "mapIntro" is
        // stored.
        return AppData.getString("HELP_OVERLAYS_SHOWN").contains(overlayName);
    }

    /**
     * Sets the help overlay with the given name to show
     *
     * @param overlayName the name of the overlay to set to show. Can be temporary or permanent
     */
    public static void setHelpOverlayShown(String overlayName) {
        // This check keeps a name from being appended twice.
        if (!wasHelpOverlayShown(overlayName)) {
            AppData.setString(
                    "HELP_OVERLAYS_SHOWN",
                    AppData.getString("HELP_OVERLAYS_SHOWN").concat(overlayName));
        }
    }

    /**
     * Get the ID of the current installation of the app
     *
     * @return the installation ID
     */
    public static String getInstallationId() {
        // The UUID is generated once and persisted, so it stays the same until the INSTALLATION_ID
        // entry is removed.
        if (!AppData.has("INSTALLATION_ID")) {
            AppData.setString("INSTALLATION_ID", UUID.randomUUID().toString());
        }
        return AppData.getString("INSTALLATION_ID");
    }

    /**
     * Convert a #JSONArray to a list of #ZoneItem.
     *
     * @param parkingZoneList The #JSONArray of zones
     * @return The #List of #ZoneItem
     */
    public static ArrayList<ZoneItem> parseZoneItems(JSONArray parkingZoneList) {
        ArrayList<ZoneItem> zoneItemList = new ArrayList<>();
        try {
            for (JSONObject jsonObject : JSONUtils.jsonArrayToList(parkingZoneList)) {
                // When availability is enabled, each space becomes its own item carrying the
                // parent zone's id and rate, and the zone itself is not added.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                    // A zone without a spaces array throws and ends parsing.
                    for (JSONObject spaceObject : JSONUtils.jsonArrayToList(jsonObject.getJSONArray("spaces"))) {
                        if (!jsonObject.isNull("id")) {
                            spaceObject.put("zone_id", jsonObject.getString("id"));
                        }
                        if (!jsonObject.isNull("rate")) {
                            spaceObject.put("rate", jsonObject.getJSONObject("rate"));
                        }
                        zoneItemList.add(new AvailabilityZoneItem(spaceObject));
                    }
                } else {
                    zoneItemList.add(new ZoneItem(jsonObject));
                }
            }

        } catch (JSONException e) {
            // On a parse error, the items collected so far are returned.
            e.printStackTrace();
        }
        return zoneItemList;
    }
    /**
     * Builds filter name to option name to enabled; missing or malformed stored JSON yields an
     * empty or partly filled map.
     */
    public static HashMap<String, HashMap<String, Boolean>> loadMapFilterSettings() {
        HashMap<String, HashMap<String, Boolean>> zoneVisibilityOptions = new HashMap<>();
        try {
            List<JSONObject> filterJSONObjectList = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("MAP_FILTER_OPTIONS")));
            for (JSONObject filterJSONObject : filterJSONObjectList) {
                HashMap<String, Boolean> filterValues = new HashMap<>();
                List<JSONObject> filterOptionsJSONObjectList = JSONUtils.jsonArrayToList(filterJSONObject.getJSONArray("options"));
                for (JSONObject filterOption : filterOptionsJSONObjectList) {
                    filterValues.put(filterOption.getString("name"), filterOption.getBoolean("enabled"));
                }
                zoneVisibilityOptions.put(filterJSONObject.getString("name"), filterValues);
            }
        } catch (JSONException e) {
        }
        return zoneVisibilityOptions;
    }
}
