/*
 * Tests vehicle management and FastPass: adding, editing and deleting vehicles, the FastPass
 * overview as a wallet, card and vehicle are added, and FastPass push messages. logIn seeds
 * AppData with a saved PIN login so the splash signs in by itself, skipping verification. Each
 * test then checks both the screens and the account data the server holds.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.pplibrary.activity.FastPassActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleAddActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleDetailActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.standin.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleTest extends AppTest {

    /**
     * Id of the account logIn creates; vehicles() and the server setup calls use it.
     */
    private String parker;

    /** An account whose PIN login the app saved, then a start from the launcher logs it in. */
    private void logIn() {
        // Creates an account without email and stores its id, verification key and PIN, so that
        // with LOGIN_AUTOMATICALLY set the splash logs in without any typing.
        parker = server.state().createAccount("+1", "7045550188", null, "2468");
        AppData.setString("COUNTRY_ISO_CODE", "US");
        AppData.setString("PARKER_ID", parker);
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parker));
        AppData.setString("PIN", "2468");
        AppData.setBoolean("LOGIN_AUTOMATICALLY", true);
        host.launch(SplashActivity.class);
        // Passes only once the app marks the user logged in and some activity other than the
        // splash is current.
        assertTrue(host.describe(), host.waitFor(() -> AppData.getBoolean("USER_IS_LOGGED_IN")
                && host.current() != null && !(host.current() instanceof SplashActivity), WAIT));
    }

    /**
     * Visible texts of the current activity's whole window, used to match vehicle rows and
     * FastPass texts.
     */
    private List<String> shown() {
        return AppHost.visibleTexts(host.current().getWindow().getDecorView());
    }

    /**
     * Clicks the switch container inside the FastPass toggle's switch, then settles before the
     * caller checks the result.
     */
    private void toggleFastPass(Activity screen) {
        ((ToggleSetting) screen.findViewById(R.id.fastPassToggleSetting)).getToggleSwitch()
                .findViewById(R.id.switchContainer).performClick();
        host.settle();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> vehicles() {
        // The cast follows the list-of-maps shape of the vehicles entry, hence the unchecked
        // suppression.
        return (List<Map<String, Object>>) server.state().accountData(parker).get("vehicles");
    }

    @Test
    public void addAVehicle() {
        logIn();
        menu(Strings.get(R.string.menu_vehicles));
        screen(VehicleListActivity.class);
        tap(Strings.get(R.string.lbl_add_vehicle));

        VehicleAddActivity add = screen(VehicleAddActivity.class);
        Spinner states = add.findViewById(R.id.stateSpinner);
        assertTrue(host.waitFor(() -> states.getAdapter() != null, WAIT));
        // The state spinner must default to NC for this account; picking the last state makes the
        // saved row show WY.
        assertEquals("NC", states.getSelectedItem());
        states.setSelection(states.getAdapter().getCount() - 1);
        ((EditText) add.findViewById(R.id.lpnBox)).setText("abc123");
        ((EditText) add.findViewById(R.id.vehicleFriendlyName)).setText("Work");
        toggleFastPass(add);
        tap(Strings.get(R.string.save_and_continue));

        screen(VehicleListActivity.class);
        // Rows read plate (state) - name, and the plate typed as abc123 must come back upper-cased
        // as ABC123.
        assertTrue(host.describe(), host.waitFor(() -> shown().contains("ABC123 (WY) - Work"), WAIT));
        // Switching the toggle on must store fastpass_enabled as the string 1 on the server.
        assertEquals("1", vehicles().get(0).get("fastpass_enabled"));
    }

    @Test
    public void addingAVehicleWithAnEmptyPlateIsAnError() {
        // With countriesInLPNentryStateSelect set to ZZ the add screen shows the states error,
        // whose title is looked up by resource name; it is dismissed before saving.
        server.state().setOperatorSetting("countriesInLPNentryStateSelect", "ZZ");
        logIn();
        menu(Strings.get(R.string.menu_vehicles));
        screen(VehicleListActivity.class);
        tap(Strings.get(R.string.lbl_add_vehicle));
        screen(VehicleAddActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(Strings.get("lpnw_states_error_title")), WAIT));
        tap(Strings.get(R.string.ok));

        // Saving with an empty plate must show the invalid-plate message and leave the server with
        // no vehicles.
        tap(Strings.get(R.string.save_and_continue));
        assertTrue(host.describe(), host.describe().contains(Strings.get(R.string.vehicle_enter_valid_lpn)));
        assertTrue(vehicles().isEmpty());
    }

    @Test
    public void vehicleDetailRenamesChangesFastPassAndDeletes() {
        logIn();
        // The vehicle is added on the server after login with the flag 0, which toggleFastPass
        // later turns to 1, so the list must load it from the server.
        server.state().addVehicle(parker, "XYZ789", "SC", "Old", "0");
        menu(Strings.get(R.string.menu_vehicles));
        AdapterView<?> rows = screen(VehicleListActivity.class).findViewById(R.id.vehicleList);
        assertTrue(host.waitFor(() -> rows.getAdapter().getCount() == 1, WAIT));
        tapRow(rows, "XYZ789 (SC) - Old");

        screen(VehicleDetailActivity.class);
        tap(Strings.get(R.string.lbl_edit_vehicle));
        VehicleUpdateActivity update = screen(VehicleUpdateActivity.class);
        ((EditText) update.findViewById(R.id.vehicleFriendlyNameBox)).setText("Family car");
        toggleFastPass(update);
        tap(Strings.get(R.string.lbl_save));
        // Saving asks for confirmation; after yes the detail screen shows the new name and the
        // server holds fastpass_enabled 1.
        tap(Strings.get(R.string.yes));

        screen(VehicleDetailActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> shown().contains("XYZ789 (SC) - Family car"), WAIT));
        assertEquals("1", vehicles().get(0).get("fastpass_enabled"));

        // Deleting returns to the list, which must end up empty both on the server and in the
        // adapter.
        tap(Strings.get(R.string.vda_delete_vehicle_title));
        tap(Strings.get(R.string.yes));
        AdapterView<?> after = screen(VehicleListActivity.class).findViewById(R.id.vehicleList);
        assertTrue(host.waitFor(() -> vehicles().isEmpty() && after.getAdapter().getCount() == 0, WAIT));
    }

    @Test
    public void fastPassOverviewFollowsWalletCardAndVehicles() {
        logIn();
        server.state().addVehicle(parker, "FP100", "NC", "Van", "0");
        menu(Strings.get(R.string.lbl_fastpass));
        screen(FastPassActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> shown().contains(Strings.get(R.string.fpa_set_up_start_text))
                && shown().contains(Strings.get(R.string.fpa_no_registered_vehicles_text)), WAIT));

        tap(Strings.get(R.string.fpa_set_up_wallet_button));
        // The amount to buy starts at the offer's smallest, not at the recharge's "Off".
        Spinner buy = screen(ZoneCashPurchaseActivity.class).findViewById(R.id.purchaseAmountSpinner);
        assertTrue(host.waitFor(() -> buy.getAdapter().getCount() > 0, WAIT));
        // The purchase screen must offer five amounts with $10.00 selected first.
        assertEquals(5, buy.getAdapter().getCount());
        assertEquals("$10.00", buy.getSelectedItem().toString());
        // A card and a 2000-cent wallet are added on the server while the purchase screen is open,
        // so going back must show the incomplete setup, the manage-wallet button and the card
        // ending 1111.
        server.state().addCard(parker, "4111111111111111", "12", "2034");
        server.state().addWallet(parker, "2", 2000);
        host.back();
        screen(FastPassActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> shown().contains(Strings.get(R.string.fpa_set_up_incomplete_text))
                && shown().contains(Strings.get(R.string.fpa_manage_wallet_button)) && host.describe().contains("1111"), WAIT));

        // Turning FastPass on for the only vehicle from its detail screen must bring back the
        // overview as complete and listing that vehicle.
        tap(Strings.get(R.string.menu_vehicles));
        AdapterView<?> rows = screen(VehicleListActivity.class).findViewById(R.id.vehicleList);
        assertTrue(host.waitFor(() -> rows.getAdapter().getCount() == 1, WAIT));
        tapRow(rows, "FP100 (NC) - Van");
        toggleFastPass(screen(VehicleDetailActivity.class));

        screen(FastPassActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> shown().contains(Strings.get(R.string.fpa_set_up_complete_text))
                && shown().contains("FP100 (NC) - Van"), WAIT));
        tap(Strings.get(R.string.fpa_manage_wallet_button));
        screen(ZoneCashDetailActivity.class);
    }

    @Test
    public void fastPassPushesShowNotificationsThatOpenSessionOrHistory() throws Exception {
        logIn();
        server.state().addVehicle(parker, "FP200", "NC", "Car", "1");
        server.state().addCard(parker, "4111111111111111", "12", "2034");
        server.state().addWallet(parker, "2", 2000);
        // Both gate calls for zone 103 and plate FP200, with true before the start push and false
        // before the end push, must return a positive value.
        assertTrue(server.parking().fastPassGate("103", "FP200", true) > 0);
        Context app = RuntimeEnvironment.getApplication();
        // With the app in the foreground the start message shows its title; OK on it opens the
        // session screen.
        GcmListenerService.deliverMessage(app, "fastpass", push("fastpass_start_session", "FastPass started"));
        host.settle();
        assertTrue(host.describe(), host.describe().contains("FastPass started"));
        tap(Strings.get(R.string.ok));
        screen(SessionActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains("Arena Garage"), WAIT));

        // The server clock moves 1800 seconds, thirty minutes, before the second gate call.
        server.state().advanceClock(1800);
        assertTrue(server.parking().fastPassGate("103", "FP200", false) > 0);

        // With the current activity paused, the end message must arrive as exactly one
        // notification, and sending its content intent opens the rider history.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current());
        GcmListenerService.deliverMessage(app, "fastpass", push("fastpass_end_session", "FastPass ended"));
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notifications.size());
        Notification shown = notifications.get(0);
        assertEquals("FastPass ended", shadowOf(shown).getContentTitle().toString());
        shown.contentIntent.send();
        screen(ParkerHistoryActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains("Arena Garage"), WAIT));
    }

    /**
     * Builds the push payload: the action names the FastPass event, the title is shown as given
     * and the message appends in zone 103 to it.
     */
    private static Bundle push(String action, String title) {
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putString("ppnotification_title", title);
        data.putString("ppnotification", title + " in zone 103.");
        return data;
    }
}
