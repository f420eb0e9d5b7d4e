/*
 * Keeps the state of the current parking or transit flow in static fields, so every screen in the
 * process reads what an earlier step stored without passing it along. Setters overwrite values
 * directly; setZone, setParentZone and setFare also log the new object's name and number or id
 * when it is non-null. getCurrentZoneCashOffers derives its result from the stored zone first,
 * then the fare. resetParkingFlow drops only the zone choice and shortcuts before a new parking
 * start, while clear resets most fields; the family fields and zoneItem keep their values across
 * it.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;

import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * This Class is used to keep informaton about the current session and to keep track of the state of parking process
 */

public class Session {

    /**
     * -1 marks that no duration has been set; clear puts it back to -1, so readers should treat
     * negative values as unset rather than as a real length.
     */
    private static int durationInSeconds = -1;
    private static String zcBillingType;

    private static String jsonFares;
    /**
     * Uses the same -1 "not set" convention as durationInSeconds and is restored to it by clear.
     */
    private static int logOffTimeInSeconds = -1;

    private static boolean parkerHasSetCard = false;

    private static boolean isPinResetInProgress = false;

    private static boolean startParking = false;
    private static String billingTypeId;
    private static String licensePlateNumber;
    private static String licensePlateState;
    private static String paymentOptions;
    private static String redirectBackTo;
    private static String spaceNumber;
    private static String validationcode;
    private static PZone zone;
    private static PZone parentzone;
    private static PParkerZoneCash whitelabelZoneCashAccount;
    private static PVehicle currentSelectedVehicle;
    private static JSONObject sessionFlowQuestionAnswers;
    private static Date exitTime;
    private static Date entryTime;
    private static Intent afterLoginIntent;
    private static PTFare fare;
    private static boolean payingWithFamily = false;
    private static boolean delaySession = false;

    /**
     * Backs getCurrentFamilyCount/setCurrentFamilyCount, while the next field backs
     * getCurrentMemberFamilyCount/setCurrentMemberFamilyCount; the accessor names do not match the
     * field names, so check which pair a caller uses.
     */
    private static int currentNumberFamiliesMember = 0;
    private static int currentMemberFamilyCount = 0;
    private static String currentFamilyId;

    /**
     * These lists are final and their getters hand out the same instance, so callers add and
     * remove items in place; clear and resetParkingFlow empty them rather than replacing them, so
     * any reference a caller keeps stays valid and simply sees an empty list.
     */
    private static final ArrayList<PSession> parkedSessions = new ArrayList<>();
    private static final ArrayList<PTransitSession> transitSessions = new ArrayList<>();
    private static final ArrayList<PShortcut> shortcuts = new ArrayList<>();

    private static ZoneItem zoneItem;
    public static String getRedirectBackTo() {
        return redirectBackTo;
    }

    public static void setRedirectBackTo(String redirectBackTo) {
        Session.redirectBackTo = redirectBackTo;
    }

    public static String getLicensePlateState() {
        return licensePlateState;
    }

    /**
     * Package-private, so only classes in this utils package can change the plate state, unlike
     * the public plate number setter.
     */
    static void setLicensePlateState(String licensePlateState1) {
        licensePlateState = licensePlateState1;
    }

    public static String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public static void setLicensePlateNumber(String licensePlateNumber1) {
        licensePlateNumber = licensePlateNumber1;
    }


    public static JSONObject getSessionFlowQuestionAnswers() {
        return sessionFlowQuestionAnswers;
    }

    public static void setSessionFlowQuestionAnswers(JSONObject sessionFlowQuestionAnswers) {
        Session.sessionFlowQuestionAnswers = sessionFlowQuestionAnswers;
    }

    public static int getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * Package-private like setLicensePlateState; code outside this package can read the duration
     * but not set it.
     */
    static void setDurationInSeconds(int durationInSeconds) {
        Session.durationInSeconds = durationInSeconds;
    }

    public static PVehicle getCurrentVehicle() {
        return currentSelectedVehicle;
    }

    public static void setCurrentVehicle(PVehicle vehicle) {
        Session.currentSelectedVehicle = vehicle;
    }

    public static Date getExitTime() {
        return exitTime;
    }

    public static void setExitTime(Date exitTime) {
        Session.exitTime = exitTime;
    }


    public static Date getEntryTime() {
        return entryTime;
    }

    /**
     * The argument, despite its parameter name, is stored as the entry time, not the exit time.
     */
    public static void setEntryTime(Date exitTime) {
        Session.entryTime = exitTime;
    }

    /**
     * Package-private getter paired with a public setter, so other packages can set the log-off
     * time but only this package reads it.
     */
    static int getLogOffTimeInSeconds() {
        return logOffTimeInSeconds;
    }

    public static void setLogOffTimeInSeconds(int logOffTimeInSeconds) {
        Session.logOffTimeInSeconds = logOffTimeInSeconds;
    }

    public static boolean parkerHasSetCard() {
        return parkerHasSetCard;
    }

    public static void setParkerHasSetCard(boolean setOrNot) {
        parkerHasSetCard = setOrNot;
    }


    public static String getSpaceNumber() {
        return spaceNumber;
    }

    public static PZone getZone() {
        return zone;
    }

    public static PZone getParentZone() {

        return parentzone;
    }

    public static boolean getIsPinResetInProgress() {
        return isPinResetInProgress;
    }

    /**
     * zoneItem is stored apart from zone and parentzone; neither resetParkingFlow nor clear
     * touches it, so it must be overwritten or set to null here to drop it.
     */
    public static void setZoneItem(ZoneItem zone) {
        zoneItem = zone;
    }

    public static ZoneItem getZoneItem() {
        return zoneItem;
    }


    public static void setZone(PZone zn) {
        // Logging runs only for a non-null zone, but the assignment below always runs, so passing
        // null is the way to clear the selected zone.
        if (zn != null) {
            PLog.i("Session Class", "setZone() called");
            PLog.i("Session Class", "zoneName: " + zn.getName() + "(" + zn.getZoneNumber() + ")");
        }
        zone = zn;
    }

    public static void setParentZone(PZone zn) {
        if (zn != null) {
            PLog.i("Session Class", "setParentZone() called");
            PLog.i("Session Class", "zoneName: " + zn.getName() + "(" + zn.getZoneNumber() + ")");
        }
        parentzone = zn;
    }

    public static void setSpaceNumber(String spaceNumberString) {
        spaceNumber = spaceNumberString;
    }

    public static void setIsPinResetInProgress(boolean value) {
        isPinResetInProgress = value;
    }

    public static String getBillingTypeId() {
        return billingTypeId;
    }

    public static void setBillingTypeId(String billingTypeId1) {
        billingTypeId = billingTypeId1;
    }

    public static String getValidationCode() {
        // An empty string is reported as null, so callers need only a null check; for example,
        // after setValidationCode("") this returns null, while "ABC" is returned unchanged.
        return validationcode != null && validationcode.length() > 0 ? validationcode : null;
    }

    public static void setValidationCode(String validationCode) {
        Session.validationcode = validationCode;
    }

    public static String getPaymentOptions() {
        return paymentOptions;
    }

    public static void setPaymentOptions(String paymentOptionsString) {
        paymentOptions = paymentOptionsString;
    }

    public static boolean isStartParking() {
        return startParking;
    }

    public static void setStartParking(boolean startParking) {
        Session.startParking = startParking;
    }

    public static PTFare getFare() {
        return fare;
    }

    public static void setFare(PTFare fare1) {
        if (fare1 != null) {
            PLog.i("Session Class", "setFare() called");
            PLog.i("Session Class", "fareName: " + fare1.getName() + "(" + fare1.getId() + ")");
        }
        fare = fare1;
    }

    public static String getJsonFares() {
        return jsonFares;
    }

    public static void setJsonFares(String jsonFares) {
        Session.jsonFares = jsonFares;
    }

    public static boolean isDelaySession() {
        return delaySession;
    }

    public static void setDelaySession(boolean ds) {
        delaySession = ds;
    }

    /**
     * Package-private, so only this package can read the intent stored for after login, even
     * though any caller may set it.
     */
    static Intent getAfterLoginIntent() {
        return afterLoginIntent;
    }

    public static void setAfterLoginIntent(Intent intent) {
        afterLoginIntent = intent;
    }

    public static PParkerZoneCash getWhitelabelZoneCashAccount() {
        return whitelabelZoneCashAccount;
    }

    public static void setWhitelabelZoneCashAccount(PParkerZoneCash whitelabelZoneCashAccount1) {
        whitelabelZoneCashAccount = whitelabelZoneCashAccount1;
    }

    public static void setPayingWithFamily(boolean value) {
        payingWithFamily = value;
    }

    public static boolean getPayingWithFamily() {
        return payingWithFamily;
    }

    public static String getCurrentFamilyId() {
        return currentFamilyId;
    }

    public static void setCurrentFamilyId(String id) {
        currentFamilyId = id;
    }

    public static int getCurrentFamilyCount() {
        return currentNumberFamiliesMember;
    }

    public static void setCurrentFamilyCount(int number) {
        currentNumberFamiliesMember = number;
    }

    public static int getCurrentMemberFamilyCount() {
        return currentMemberFamilyCount;
    }

    public static void setCurrentMemberFamilyCount(int number) {
        currentMemberFamilyCount = number;
    }

    public static void setZCBillingType(String s) {
        zcBillingType = s;
    }

    static String getZCBillingType() {
        return zcBillingType;
    }

    public static List<PZoneCashOffer> getCurrentZoneCashOffers() {
        // The zone wins over the fare: with a zone set, its offers are returned even if a fare is
        // also set; with no zone but a fare, the fare's offers; with neither, a new empty list
        // whose changes are not kept anywhere.
        return getZone() != null
                ? getZone().getZoneCashOffers()
                : getFare() != null
                ? getFare().getZoneCashOffers()
                : new ArrayList<>();
    }

    public static ArrayList<PSession> getParkedSessions() {
        return parkedSessions;
    }

    public static ArrayList<PTransitSession> getTransitSessions() {
        return transitSessions;
    }

    public static ArrayList<PShortcut> getShortcuts() {
        return shortcuts;
    }

    /**
     * Clear the selected zones and shortcuts for a new parking start
     */
    public static void resetParkingFlow() {
        // Leaves vehicle, plate, fare, times and the parked and transit session lists untouched,
        // so only the zone choice and shortcuts restart.
        zone = null;
        parentzone = null;
        shortcuts.clear();
    }

    /**
     * Clear all previous session info
     */
    public static void clear() {
        // Restores the -1 "not set" markers and the false or null start values of the flow fields,
        // matching their declarations above.
        durationInSeconds = -1;
        zcBillingType = null;
        logOffTimeInSeconds = -1;
        parkerHasSetCard = false;
        isPinResetInProgress = false;
        startParking = false;
        billingTypeId = null;
        licensePlateNumber = null;
        licensePlateState = null;
        paymentOptions = null;
        redirectBackTo = null;
        spaceNumber = null;
        validationcode = null;
        zone = null;
        parentzone = null;
        whitelabelZoneCashAccount = null;
        currentSelectedVehicle = null;
        sessionFlowQuestionAnswers = null;
        exitTime = null;
        entryTime = null;
        afterLoginIntent = null;
        fare = null;
        jsonFares = null;
        delaySession = false;
        // The lists are final, so they are emptied in place; holders of references from the
        // getters see the empty lists.
        parkedSessions.clear();
        transitSessions.clear();
        shortcuts.clear();

    }
}
