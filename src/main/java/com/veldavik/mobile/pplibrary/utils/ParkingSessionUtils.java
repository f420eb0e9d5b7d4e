/*
 * Runs the parking flow after a zone, space or vehicle is picked. It checks for lockouts and
 * notifications, asks the user through dialogs, stores each choice in the shared Session statics,
 * and then routes to the next screen. selectZone and selectZoneFromParent gate the caller's
 * continuation behind lockout, nonstandard-message and notification dialogs.
 * navigateForwardAfterSelectZone then picks a screen by the zone type id. The space and vehicle
 * paths each make a PRestService check and may ask about a duplicate session before saving the
 * value and calling RateShortcutUtils.getRateShortcuts. The space, vehicle and navigation steps
 * read Session.getZone() without a null check, so a zone must be set first.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SpaceActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. All state it reads or writes lives in Session, SessionHelper and
 * AppData.
 */
public final class ParkingSessionUtils {

    /**
     * This method handles all events in the workflow after a zone is selected.
     *
     * @param zone The zone to begin the new session in.
     * @param onValidSelection A runnable to run if nothing prevents the selection of that zone.
     */
    public static void selectZone(PZone zone, final Runnable onValidSelection) {
        // Only the first lockout is shown. Selection stops here and onValidSelection never runs.
        if(!zone.getLockouts().isEmpty()) { //zone has lockout
            showLockout(zone.getLockouts().get(0));
        } else {
            // Deferred so it runs only after any dialogs below. It clears values from an earlier
            // session so the new zone does not inherit a plate, fare or transaction id. A fresh
            // random UUID marks the new transaction.
            final Runnable selectAction = () -> {

                Session.setZone(zone);
                Session.setParentZone(null);
                // The space number survives only for zone type "6". navigateForwardAfterSelectZone
                // later passes Session.getSpaceNumber() straight to checkSpace for that type.
                if(!Session.getZone().getZoneTypeId().equals("6")) {
                    Session.setSpaceNumber(null);
                }
                Session.setLicensePlateNumber(null);
                Session.setFare(null);
                SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
                onValidSelection.run();
            };

            // The message is skipped when the zone id appears in the comma-separated AppData value
            // DISABLED_ZONE_SELECT_MESSAGE_IDS. For example, with the stored value "12,40", zone
            // "40" skips the dialog and zone "4" does not, because split gives whole ids.
            if(zone.getNonstandardAttributes() != null
                    && !zone.getNonstandardAttributes().getMessage().isEmpty()
                    && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(","))
                    .contains(zone.getZoneId())) {
                // This branch does not drop notifications. The dialog's continuation still checks
                // the zone's notifications before running selectAction.
                showNonstandardZoneSelectMessage(zone, selectAction);
            } else if(!zone.getNotifications().isEmpty()) {
                showNotification(zone.getNotifications().get(0), selectAction);
            } else {
                selectAction.run();
            }
        }
    }

    /**
     * This method handles all events in the workflow after a sub zone is selected from its parent zone.
     *
     * @param parentZone This is the PZone of the parent zone.
     * @param selectedZone The zone to begin the new session in.
     * @param onValidSelection A runnable to run if nothing prevents the selection of that zone.
     */
    public static void selectZoneFromParent(PZone parentZone, PZone selectedZone, final Runnable onValidSelection) {
        // Unlike selectZone, this path keeps the space number, plate, fare and transaction UUID
        // untouched and shows no nonstandard message. It also records the parent zone, where
        // selectZone clears it.
        if(!selectedZone.getLockouts().isEmpty()) { //zone has lockout
            showLockout(selectedZone.getLockouts().get(0));
        } else {
            final Runnable selectAction = () -> {

                Session.setParentZone(parentZone);
                Session.setZone(selectedZone);
                onValidSelection.run();
            };

            if(!selectedZone.getNotifications().isEmpty()) {
                showNotification(selectedZone.getNotifications().get(0), selectAction);
            } else {
                selectAction.run();
            }
        }
    }

    /**
     * Only an exact empty string switches to the localized default title or description. The alert
     * carries no continuation, so the selection flow ends here.
     */
    private static void showLockout(PLockout lockout) {
        String title = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
        String description = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);

        ViewUtils.alert(MobileApp.getActivityContext(), title, description);
    }

    private static void showNonstandardZoneSelectMessage(PZone zone, final Runnable runnable) {
        // Whichever dialog button leads on, the first zone notification (if any) is still shown
        // before runnable runs.
        final Runnable notificationCheckAndContinue = () -> {
            if(!zone.getNotifications().isEmpty()) {
                showNotification(zone.getNotifications().get(0), runnable);
            } else {
                runnable.run();
            }
        };
        // Dialogs must be built on the UI thread, so the work is posted to the current activity.
        MobileApp.getActivityContext().runOnUiThread(() -> {
            final PDialog dialog = new PDialog(
                MobileApp.getActivityContext(),
                zone.getNonstandardAttributes().getCategoryName(),
                zone.getNonstandardAttributes().getMessage(),
                null,
                notificationCheckAndContinue,
                () -> {
                    // Rebuilds the stored list, appends this zone's id and writes it back. For
                    // example, "12" becomes "12,40" for zone "40", so selectZone suppresses this
                    // message for that zone from then on. The selection still continues
                    // afterwards.
                    ArrayList<String> disabledZones = new ArrayList<>(
                        Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                    disabledZones.add(zone.getZoneId());
                    AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", disabledZones));
                    notificationCheckAndContinue.run();
                }
            );
            dialog.setPositiveButtonText(Strings.get(R.string.cancel));
            dialog.setNegativeButtonText(Strings.get(R.string.continueword));
            dialog.setNeutralButtonText(Strings.get(R.string.zone_select_dialog_button_accept_dimiss));
            // An override color of 0 means no override. Any other value recolors both the title
            // and the buttons.
            if(zone.getNonstandardAttributes().getOverrideColor() != 0) {
                dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
            }
            dialog.show();
        });
    }

    /**
     * Unlike showLockout, this lets the user continue. runnable is handed to the dialog as its
     * only callback, so it runs only from the dialog, never directly.
     */
    private static void showNotification(final PLockout lockout, final Runnable runnable) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            String title = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
            String description = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);

            PDialog dialog = new PDialog(MobileApp.getActivityContext(), title, description, runnable, null);
            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.setNegativeButtonText(Strings.get(R.string.cancel));
            dialog.show();
        });
    }

    /**
     * Determines which page to navigate to next after a zone is selected, guiding the user
     * through logging in first if needed.
     */
    public static void navigateForwardAfterSelectZone() {
        // Built once because zone type "3" needs it in both branches: as the after-login target
        // and as the direct destination.
        Intent intent = Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
            put("paymentFlow", true);
        }});

        // For types "2" and "3", the screen to reach after login is stored first. Other types
        // store nothing. The user is sent to LoginActivity when LoginUtils reports a valid
        // non-Facebook account, otherwise to WelcomeActivity.
        if(!AppData.getBoolean("USER_IS_LOGGED_IN")) { //user is not logged in, guide user through logging in
            if(Session.getZone().getZoneTypeId().equals("2")) {
                Session.setAfterLoginIntent(Router.newIntent(SpaceActivity.class));
            } else if(Session.getZone().getZoneTypeId().equals("3")) {
                Session.setAfterLoginIntent(intent);
            }
            if (LoginUtils.isNonFacebookAccountValid()) {
                Router.go(LoginActivity.class);
            } else {
                Router.go(WelcomeActivity.class);
            }
        } else { //user is logged in, navigate as appropriate

            // Type "6" skips the space screen and verifies the space number kept by selectZone.
            // Any other type id leaves the user where they are.
            if(Session.getZone().getZoneTypeId().equals("2")) {
                //onstreet
                Router.go(SpaceActivity.class);

            } else if(Session.getZone().getZoneTypeId().equals("3")) {
                //garage
                Router.go(intent);

            } else if(Session.getZone().getZoneTypeId().equals("6")) {
                checkSpace(Session.getSpaceNumber());

            }
        }
    }

    /**
     * Shows a spinner, asks the server whether the space exists in the current zone, and hides the
     * spinner in both the success and error callbacks. A lockout stops the flow. Otherwise an
     * optional notification comes first, then the duplicate-session check in confirmSelectSpace.
     */
    public static void checkSpace(final String spaceNumber) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.spw_verifying_space));

        PRestService.spaceExists(
                new HashMap<String, String>() {{
                    put("zoneNumber", Session.getZone().getZoneNumber());
                    put("spaceNumber", spaceNumber);
                }},
                response -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray currentLockouts = data.getJSONArray("currentlockouts");

                        // Lockouts returned by the server are ignored for type "6" zones, which go
                        // on to the notification and duplicate checks.
                        if (currentLockouts.length() > 0 && !Session.getZone().getZoneTypeId().equals("6")) {
                            showLockout(new PLockout(currentLockouts.getJSONObject(0)));
                        } else {
                            // Here duplicatesession is compared as the string "1". selectVehicle
                            // reads the same field with getInt.
                            boolean duplicateSession = "1".equals(data.getString("duplicatesession"));
                            JSONArray currentNotifications = data.getJSONArray("currentnotifications");

                            if (currentNotifications.length() > 0) {
                                showNotification(
                                        new PLockout(currentNotifications.getJSONObject(0)),
                                        () -> confirmSelectSpace(spaceNumber, duplicateSession)
                                );
                            } else {
                                confirmSelectSpace(spaceNumber, duplicateSession);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    ViewUtils.showApiErrorMessage(error, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
                }
        );
    }

    /**
     * When the server flagged a duplicate session, the space is saved only if the user confirms.
     * Declining does nothing further.
     */
    public static void confirmSelectSpace(final String spaceNumber, final boolean duplicateSession) {
        if (duplicateSession) {
            MobileApp.getActivityContext().runOnUiThread(() -> {
                PDialog dialog = new PDialog(
                        MobileApp.getActivityContext(),
                        Strings.get(R.string.spw_duplicate_session),
                        Strings.get(R.string.spw_duplicate_session_message),
                        () -> selectSpace(spaceNumber),
                        null
                );
                dialog.setPositiveButtonText(Strings.get(R.string.yes));
                dialog.setNegativeButtonText(Strings.get(R.string.no));
                dialog.show();
            });
        } else {
            selectSpace(spaceNumber);
        }
    }

    /**
     * Stores the space, then moves on by loading rate shortcuts for the current Session.
     */
    private static void selectSpace(String spaceNumber) {
        Session.setSpaceNumber(spaceNumber);
        RateShortcutUtils.getRateShortcuts();
    }

    /**
     * Checks whether this plate already has a session in the current zone. The state is sent only
     * when the vehicle has one. If a duplicate exists, the user must confirm before the plate and
     * state are stored.
     */
    public static void selectVehicle(final PVehicle vehicle) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

        PRestService.checkDuplicateVehicleSession(
            new HashMap<String, String>() {{
                put("lpn", vehicle.getLpn());
                if(vehicle.getStateAbbreviation() != null) {
                    put("stateAbbreviation", vehicle.getStateAbbreviation());
                }
                put("zoneNumber", Session.getZone().getZoneNumber());
            }},
            response -> {
                ViewUtils.hideCurrentActivitySpinner();
                try {
                    // A value of 1 means a duplicate. Any other integer proceeds without asking.
                    boolean duplicateSession = (response.getJSONObject("data").getInt("duplicatesession") == 1);
                    if(duplicateSession) {
                        MobileApp.getActivityContext().runOnUiThread(() -> {
                            PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                                    Strings.get(R.string.spw_duplicate_session),
                                    Strings.get(R.string.spw_duplicate_session_lpn_message),
                                () -> confirmVehicleSelection(vehicle),
                                null);

                            dialog.setPositiveButtonText(Strings.get(R.string.yes));
                            dialog.setNegativeButtonText(Strings.get(R.string.no));
                            dialog.show();
                        });
                    } else {
                        confirmVehicleSelection(vehicle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                ViewUtils.hideCurrentActivitySpinner();
                ViewUtils.showApiErrorMessage(error);
            }
        );
    }

    private static void confirmVehicleSelection(PVehicle vehicle) {
        Session.setLicensePlateNumber(vehicle.getLpn());
        Session.setLicensePlateState(vehicle.getStateAbbreviation());
        RateShortcutUtils.getRateShortcuts();
    }

    /**
     * Settings attached to the current zone win. The app-wide settings are used when there is no
     * zone or the zone has none.
     */
    public static POperatorSettings getOperatorSettings() {
        POperatorSettings settings;
        if (Session.getZone() == null || Session.getZone().getOperatorSettings() == null) { //use global settings
            settings = MobileApp.getOperatorSettings();
        } else { //attempt to use localized settings
            settings = Session.getZone().getOperatorSettings();
        }
        return settings;
    }

    /**
     * Linear scan of the parked sessions. It returns the first whose entry id matches, or null if
     * none does.
     */
    public static PSession getSessionById(int selectedEntryId) {
        for (PSession parkedSession : Session.getParkedSessions()) {
            if (parkedSession.getEntryId() == selectedEntryId) {
                return parkedSession;
            }
        }
        return null;
    }

    /**
     * Returns the Spark virtual session, or null if there is none
     */
    public static PSession getSparkSession() {
        // Matches the first parked session whose entryExitType equals "fastpass". It returns null
        // when none matches.
        for (PSession parkedSession : Session.getParkedSessions()) {
            if(parkedSession.getEntryExitType().equals("fastpass")) {
                return parkedSession;
            }
        }
        return null;
    }

    public static void cancelTransaction(final PSession session) {
        // The boolean passed to both checks says whether a session exists. Rate shortcuts reload
        // unless shortcuts are skipped without going to the duration picker. Only that case
        // cancels the quote.
        if(!RateShortcutUtils.shouldSkipShortcuts(session != null) || RateShortcutUtils.shouldSkipShortcutsAndGoToDurationPicker(session != null)) {
            RateShortcutUtils.getRateShortcuts(session);
        } else {
            cancelQuote(session);
        }
    }

    public static void cancelQuote(final PSession currentSession) {
        // An existing session takes priority and reopens its session screen by entry id.
        // Otherwise, a type "2" zone returns to the space screen and a type "3" zone returns to
        // the vehicle list in payment mode. With no zone or any other type, the user goes to zone
        // entry. Each target is opened from the root.
        if (currentSession != null) {
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                put("parkerentryid", currentSession.getEntryId());
            }});
        } else if(Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) { // On-street
            Router.goFromRoot(SpaceActivity.class);
        } else if(Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) { // Garage
            Router.goFromRoot(Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }}));
        } else {
            Router.goFromRoot(ViewUtils.getZoneEntryIntent());
        }
    }
}
