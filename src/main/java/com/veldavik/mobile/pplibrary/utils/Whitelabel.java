/*
 * Holds process-wide white-label configuration in static fields: the operator id, analytics
 * tracker, messaging sender id, feature flags, font asset names, the expiring-session sound, and
 * server-loaded operator settings. Callers set values through the setters before use, and the
 * getters return them as stored. loadOperatorSettings asks PRestService for the operator settings,
 * then on a parsed response stores an OperatorSettings, passes the same data to MobileApp, records
 * the RMC subdomain, calls PRestService.setCitationApiBase and finally runs the caller's callback.
 * The nested classes hold per-brand id values, some of which depend on PRestService.SERVER_MODE.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every value set here is shared by the whole process until it is set
 * again.
 */
public class Whitelabel {

    // whitelabel id
    private static int id = 0;

    // analytics tracking for this instance
    private static Tracker analyticsTracker = null;

    // cloud messaging sender id
    private static String cloudMessagingSenderId = null;

    // whether to check permissions
    private static boolean shouldCheckPermissions = false;

    /**
     * This flag is kept apart from homeActivityClass, so setting the class does not change the
     * flag.
     */
    private static boolean hasHomeActivity = false;
    /**
     * Stays null until setHasHomeActivityClass is called, and getHomeActivityClass returns it
     * unchecked.
     */
    private static Class<?> homeActivityClass;
    private static boolean welcomeActivityMenuEnabled = false;

    // whether zones use a custom map marker
    private static boolean hasCustomMapMarker = false;

    // whether zones lists has the arrow for recent zones
    private static boolean hasRecentZonesArrow = true;

    // Assets fonts
    private static String defaultFont = "NeoSans.otf";
    /**
     * The bold and heavy defaults name the same asset, and so do the regular, light, light
     * condensed and title defaults, until a setter replaces one of them.
     */
    private static String defaultFontBold = "NeoSansPro-Bold.otf";
    private static String defaultFontHeavy = "NeoSansPro-Bold.otf";
    private static String defaultFontLight = "NeoSans.otf";
    private static String defaultFontLightCondensed = "NeoSans.otf";
    private static String helpFont = "NothingYouCouldDo.ttf";
    private static String titleFont = "NeoSans.otf";

    // sound to play when the parking session is about to expire
    private static int sessionExpiringSoundResource = R.raw.caralarm;


    /**
     * Holds the empty string until loadOperatorSettings finds a non-null domainname, and a later
     * load without one keeps the previous value.
     */
    private static String rmcSubDomain = "";
    /**
     * Starts as a default-constructed instance and is only replaced with a newly built one, so
     * getOperatorSettings never returns null.
     */
    private static OperatorSettings operatorSettings = new OperatorSettings();

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        Whitelabel.id = id;
    }

    /**
     * Returns an empty Optional until setAnalyticsTracker has stored a tracker.
     */
    public static Optional<Tracker> getAnalyticsTracker() {
        return Optional.ofNullable(analyticsTracker);
    }

    public static void setAnalyticsTracker(Tracker analyticsTracker) {
        // Advertising id collection is switched on for the tracker before it is stored, so a null
        // argument throws NullPointerException and the old tracker stays in place.
        analyticsTracker.enableAdvertisingIdCollection(true);
        Whitelabel.analyticsTracker = analyticsTracker;
    }

    /**
     * Empty until a sender id is set, and setting null makes it empty again.
     */
    public static Optional<String> getCloudMessagingSenderId() {
        return Optional.ofNullable(cloudMessagingSenderId);
    }

    public static void setCloudMessagingSenderId(String cloudMessagingSenderId) {
        Whitelabel.cloudMessagingSenderId = cloudMessagingSenderId;
    }

    public static void setShouldCheckPermissions(boolean shouldCheckPermissions) {
        Whitelabel.shouldCheckPermissions = shouldCheckPermissions;
    }

    public static boolean shouldCheckPermissions() {
        return shouldCheckPermissions;
    }

    public static boolean hasHomeActivity() {
        return hasHomeActivity;
    }

    public static void setHasHomeActivity(boolean hasHomeActivity) {
        Whitelabel.hasHomeActivity = hasHomeActivity;
    }

    public static Class<?> getHomeActivityClass() {
        return Whitelabel.homeActivityClass;
    }

    public static void setHasHomeActivityClass(Class<?> homeActivityClass) {
        Whitelabel.homeActivityClass = homeActivityClass;
    }

    public static boolean isWelcomeActivityMenuEnabled() {
        return welcomeActivityMenuEnabled;
    }

    public static void setWelcomeActivityMenuEnabled(boolean welcomeActivityMenuEnabled) {
        Whitelabel.welcomeActivityMenuEnabled = welcomeActivityMenuEnabled;
    }

    public static void setHasCustomMapMarker(boolean hasCustomMapMarker) {
        Whitelabel.hasCustomMapMarker = hasCustomMapMarker;
    }

    public static boolean hasCustomMapMarker() {
        return hasCustomMapMarker;
    }

    public static void setHasRecentZonesArrow(boolean hasRecentZonesArrow) {
        Whitelabel.hasRecentZonesArrow = hasRecentZonesArrow;
    }

    public static boolean hasRecentZonesArrow() {
        return hasRecentZonesArrow;
    }

    public static void setDefaultFont(String defaultFont) {
        Whitelabel.defaultFont = defaultFont;
    }

    /**
     * The font getters are package-private, so only classes in this package read the configured
     * fonts.
     */
    static String getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFontBold(String defaultFontBold) {
        Whitelabel.defaultFontBold = defaultFontBold;
    }

    static String getDefaultFontBold() {
        return defaultFontBold;
    }

    public static void setDefaultFontHeavy(String defaultFontHeavy) {
        Whitelabel.defaultFontHeavy = defaultFontHeavy;
    }

    static String getDefaultFontHeavy() {
        return defaultFontHeavy;
    }

    public static void setDefaultFontLight(String defaultFontLight) {
        Whitelabel.defaultFontLight = defaultFontLight;
    }

    static String getDefaultFontLight() {
        return defaultFontLight;
    }

    public static void setDefaultFontLightCondensed(String defaultFontLightCondensed) {
        Whitelabel.defaultFontLightCondensed = defaultFontLightCondensed;
    }

    static String getDefaultFontLightCondensed() {
        return defaultFontLightCondensed;
    }

    public static void setHelpFont(String helpFont) {
        Whitelabel.helpFont = helpFont;
    }

    static String getHelpFont() {
        return helpFont;
    }

    public static void setTitleFont(String titleFont) {
        Whitelabel.titleFont = titleFont;
    }

    static String getTitleFont() {
        return titleFont;
    }

    public static void setSessionExpiringSoundResource(int sessionExpiringSoundResource) {
        Whitelabel.sessionExpiringSoundResource = sessionExpiringSoundResource;
    }

    /**
     * Returns R.raw.caralarm until setSessionExpiringSoundResource replaces it.
     */
    public static int getSessionExpiringSoundResource() {
        return sessionExpiringSoundResource;
    }

    /*
     * RMC Code
     */
    private static void setRmcSubDomain(String rmcSubDomain) {
        Whitelabel.rmcSubDomain = rmcSubDomain;
    }

    public static String getRmcSubDomain() {
        return Whitelabel.rmcSubDomain;
    }

    public static OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    private static void setOperatorSettings(OperatorSettings operatorSettings) {
        Whitelabel.operatorSettings = operatorSettings;
    }

    /**
     * Works asynchronously: both callbacks go to PRestService, so the stored settings change only
     * when the response arrives, and onSuccessRunnable runs only after every step below has
     * succeeded.
     */
    public static void loadOperatorSettings(Runnable onSuccessRunnable) {
        PRestService.getOperatorSettings(response -> {
            try {
                // A response without a "data" object throws JSONException, which skips every step
                // below, including the callback, and leaves the earlier settings unchanged.
                JSONObject data = response.getJSONObject("data");
                // The settings are replaced before the optional fields are read, so a
                // JSONException further down leaves the new settings stored but skips
                // setCitationApiBase and the callback.
                setOperatorSettings(new OperatorSettings(data));

                MobileApp.loadOperatorSettings(data);

                // Only set RMC subdomain if operator details exist
                if (!data.isNull("operator_details")) {
                    // The isNull check only rules out a missing key or JSON null, so a non-object
                    // value here throws JSONException.
                    JSONObject details = data.getJSONObject("operator_details");

                    // A missing or null domainname leaves the current subdomain as it was.
                    if (!details.isNull("domainname"))
                        setRmcSubDomain(details.getString("domainname"));
                }

                // Runs after the subdomain step on every successful parse, whether or not a
                // domainname was present.
                PRestService.setCitationApiBase();

                // A null callback is allowed and simply skipped.
                if (onSuccessRunnable != null)
                    onSuccessRunnable.run();
            } catch (JSONException e) {
                e.printStackTrace();
                // Uses the same error message that the request-failure callback shows.
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    /**
     * Brands with a fixed id expose an ID constant; those with a getId() method choose the value
     * from PRestService.SERVER_MODE each time it is called.
     */
    public static class Detroit {
        public static final int ID = 344;

    }

    public static class GoTucson {
        public static final int ID = 329;

    }

    public static class ParkWhitePlains{
        public static final int ID = 315;

    }

    public static class CincyEZPark {
        public static final int ID = 313;


    }

    /**
     * For example, SERVER_MODE 2 gives 578 and any other mode gives 306; the mode is read on each
     * call, so a later change to it changes the result.
     */
    public static class ParkMontreal {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 578;
                default:
                    return 306;
            }
        }


    }

    public static class EasyPark {
        public static final int ID = 294;


    }

    public static class ParkSLC {
        public static final int ID = 280;


    }

    public static class MobileMeter {
        public static final int ID = 227;


    }

    public static class ParkVictoria {
        public static final int ID = 225;


    }

    public static class ParkBoston {
        public static final int ID = 212;


    }

    public static class Transit {
        public static final int ID = 210;


    }

    public static class SFMTA {
        public static final int ID = 188;


    }

    public static class LAZ {
        public static final int ID = 187;

    }

    public static class MacKay {
        public static final int ID = 186;

    }
    public static class NewHaven {
        public static final int ID = 172;


    }

    public static class TPA {
        public static final int ID = 117;


    }

    public static class ParkChicago {
        public static final int ID = 64;


    }

    public static class Omaha {
        public static final int ID = 37;


    }

    /**
     * Its ID equals the initial value of the id field, so Whitelabel.getId() matches Base.ID until
     * setId is called.
     */
    public static class Base {
        public static final int ID = 0;


    }

    /**
     * SERVER_MODE 2 gives 419, and any other mode gives 12.
     */
    public static class ParkRight {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 419;
                default:
                    return 12;
            }
        }

    }

    /**
     * SERVER_MODE 2 gives 514, and any other mode gives 550.
     */
    public static class ParkX {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 514;
                default:
                    return 550;
            }
        }

    }

    /**
     * SERVER_MODE 2 gives 515, and any other mode gives 538.
     */
    public static class ParkCC {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 515;
                default:
                    return 538;
            }
        }

    }

    public static class ParkByApp {
        public static final int ID = 440;

    }

    public static class ParkRTC {
        public static final int ID = 436;

    }

    public static class ParkSavannah {
        public static final int ID = 512;

    }

    /**
     * SERVER_MODE 2 gives 513, and any other mode gives 555.
     */
    public static class ParkElPaso {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 513;
                default:
                    return 555;
            }
        }
    }

    public static class ParkingKitty {
        public static final int ID = 566;
    }
    public static class SpotOn {
        public static final int ID = 378;
    }
}
