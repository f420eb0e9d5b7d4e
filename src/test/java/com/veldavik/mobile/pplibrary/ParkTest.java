/*
 * Robolectric tests of parking: sign in, enter a zone, pick the vehicle, choose a duration,
 * confirm, then extend, stop, validate or be reminded on the running SessionActivity. logIn seeds
 * an account with a card and a vehicle, and the helpers chain: chooseZone leads to
 * DurationShortcutActivity, a shortcut or the picker leads to confirm(), and confirm() waits for
 * SessionActivity. lastSession and parkedSeconds read the server's record of the latest session to
 * check what the app sent. Buttons are found by their visible text through a recursive view
 * search, and host.settle runs pending work after each click.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.pplibrary.activity.DurationActivity;
import com.veldavik.mobile.pplibrary.activity.DurationShortcutActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.PaymentMethodActivity;
import com.veldavik.mobile.pplibrary.activity.PermitActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SessionFlowQuestionsActivity;
import com.veldavik.mobile.pplibrary.activity.SpaceActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.ValidationActivity;
import com.veldavik.mobile.pplibrary.activity.ValidationPaymentActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.PCloudMessagingService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.standin.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParkTest extends AppTest {
    private static final String PHONE = "5555550177";
    /**
     * Replaced by each logIn call, which creates a new account.
     */
    private String parkerId;

    /** Set-up: an account with a card and a vehicle on the stand-in, logged in with its PIN; lands on the zone screen. */
    private void logIn() {
        // The card and vehicle let the flow reach confirmation without adding either; the vehicle
        // is the first row chooseZone picks.
        parkerId = server.state().createAccount("+1", PHONE, "parker@example.com", "1234");
        server.state().addCard(parkerId, "4111111111111111", "12", "2034");
        server.state().addVehicle(parkerId, "ABC123", "NC", "Sedan", "0");
        AppData.setString("COUNTRY_ISO_CODE", "US");
        AppData.setString("PHONE_NUMBER", PHONE);
        AppData.setString("PARKER_ID", parkerId);
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parkerId));
        AppData.setBoolean("HAS_PIN", true);
        host.launch(SplashActivity.class);
        type(screen(LoginActivity.class), R.id.pinTextBox, "1234");
        press(Strings.get(R.string.lbl_sign_in));
        screen(ZoneActivity.class);
    }

    /** Clicks the button with this text on the screen on top. */
    private void press(String text) {
        // Searches only the screen's own window, not dialogs; dialog buttons go through tap().
        Button button = button(host.current().getWindow().getDecorView(), text);
        assertNotNull(host.describe(), button);
        button.performClick();
        host.settle();
    }

    /**
     * Depth-first in child order; a Button matches only when shown and when its text equals the
     * given text, ignoring case. The first match wins, and null means none matched.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && view.isShown() && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // The instanceof test in the loop condition makes a non-ViewGroup run zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps away the screen's help overlay. */
    private void closeHelp(Activity screen) {
        View overlay = screen.findViewById(R.id.help_overlay);
        // Clicks only a visible overlay; a screen without help_overlay would fail with a
        // NullPointerException.
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.performClick();
        }
    }

    /** Enters the zone on the zone screen and picks the vehicle (plate zones). */
    private void chooseZone(String zone) {
        type(screen(ZoneActivity.class), R.id.zoneTextBox, zone);
        press(Strings.get(R.string.lbl_next));
        ListView list = screen(VehicleListActivity.class).findViewById(R.id.vehicleList);
        // The vehicle list fills after it opens, so the test waits for at least one row before
        // clicking row 0.
        assertTrue(host.describe(), host.waitFor(() -> list.getAdapter().getCount() > 0, WAIT));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle();
    }

    /** Taps Yes on the confirmation and waits for SessionActivity's countdown. */
    private SessionActivity confirm() {
        shows(Strings.get(R.string.csa_please_confirm));
        tap(Strings.get(R.string.yes));
        SessionActivity session = screen(SessionActivity.class);
        // The countdown shows once the session has started, so a non-empty minutes field marks the
        // start.
        assertTrue(host.describe(), host.waitFor(() -> text(R.id.durationTimerMinutes).length() > 0, WAIT));
        return session;
    }

    /** Parks in the zone with the vehicle by the shortcut shown with this text. */
    private SessionActivity park(String zone, String shortcut) {
        chooseZone(zone);
        screen(DurationShortcutActivity.class);
        tap(shortcut);
        return confirm();
    }

    private Map<String, Object> lastSession() {
        List<Map<String, Object>> sessions = server.parking().sessions(parkerId);
        // The latest session is the last in the server's list; an empty list throws.
        return sessions.get(sessions.size() - 1);
    }

    /** The session's length on the stand-in: exit minus entry, in seconds. */
    private long parkedSeconds() throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Map<String, Object> s = lastSession();
        // Both times are parsed with the same pattern and zone, so the zone cancels out: entry
        // 10:00:00 and exit 10:30:00 give 1800.
        return (local.parse((String) s.get("exittime")).getTime() - local.parse((String) s.get("entrytime")).getTime()) / 1000;
    }

    @Test
    public void pickRateShortcutAndConfirm() throws Exception {
        logIn();
        park("101", "30 min - $1.35");

        // The 30-minute shortcut must give 1800 seconds on the server.
        assertEquals(1800, parkedSeconds());
        assertEquals("00", text(R.id.durationTimerHours));
        int minutes = Integer.parseInt(text(R.id.durationTimerMinutes));
        // 29 or 30, depending on whether a second passed before the countdown was read.
        assertTrue(minutes == 29 || minutes == 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One minute of main looper time must take one off the shown minutes.
        assertEquals(minutes - 1, Integer.parseInt(text(R.id.durationTimerMinutes)));
    }

    @Test
    public void pickCustomDurationWithPicker() throws Exception {
        logIn();
        chooseZone("101");
        screen(DurationShortcutActivity.class);
        tap("Choose a duration");
        View minutes = screen(DurationActivity.class).findViewById(R.id.minutePicker);
        View hours = host.current().findViewById(R.id.hourPicker);
        // Four steps down on the minute picker reach the zone's minimum, shown as a toast naming
        // 15 in words.
        for (int i = 0; i < 4; i++) {
            minutes.findViewById(R.id.spinner_down_button).performClick();
        }
        assertEquals(Strings.get(R.string.dpa_min_time_error, "101", ViewUtils.toWords(15)), ShadowToast.getTextOfLatestToast());
        // One toast at a time: the next message shows once the last one is gone.
        String max = Strings.get(R.string.dpa_max_time_error, "101", ViewUtils.toWords(120));
        // waitFor calls this repeatedly, so each poll clicks hours up once more until the maximum
        // toast (120 in words) is the latest one.
        assertTrue(host.waitFor(() -> hours.findViewById(R.id.spinner_up_button).performClick()
                && max.equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // One step down from the maximum of 120 minutes gives 105, so the session is 105 * 60 =
        // 6300 seconds.
        minutes.findViewById(R.id.spinner_down_button).performClick();
        press(Strings.get(R.string.lbl_next));
        confirm();

        assertEquals(105 * 60, parkedSeconds());
    }

    @Test
    public void sessionQuestionsAreAskedFirstAndSentWithTheStart() {
        logIn();
        // Zone 103 asks a question before durations. Next with no answer gives the invalid-input
        // error, and the answer later arrives as eventticket in the session's entryinfo.
        chooseZone("103");
        SessionFlowQuestionsActivity questions = screen(SessionFlowQuestionsActivity.class);
        press(Strings.get(R.string.lbl_next));
        shows(Strings.get("sfq_invalid_inputs_error_message"));
        tap(Strings.get(R.string.ok));
        type(questions, R.id.answer, "T-4471");
        press(Strings.get(R.string.lbl_next));
        screen(DurationShortcutActivity.class);
        tap("1 hr - $3.50");
        confirm();

        assertEquals("T-4471", ((Map<?, ?>) lastSession().get("entryinfo")).get("eventticket"));
    }

    @Test
    public void secondSessionForTheSameVehicleOrSpaceWarnsFirst() {
        logIn();
        // Sessions started directly on the server: one for the vehicle's plate in zone 101, one
        // for space 5 in zone 102. Each call must return 200.
        assertEquals(200, server.parking().startParking(parkerId, "101", null, "ABC123", "NC", 3600));
        assertEquals(200, server.parking().startParking(parkerId, "102", "5", null, null, 3600));

        chooseZone("101");
        // The plate already parked in 101 warns; No stays, and Back returns to the zone screen.
        shows(Strings.get(R.string.spw_duplicate_session_lpn_message));
        tap(Strings.get(R.string.no));
        host.back();
        type(screen(ZoneActivity.class), R.id.zoneTextBox, "102");
        press(Strings.get(R.string.lbl_next));
        type(screen(SpaceActivity.class), R.id.spaceTextBox, "5");
        press(Strings.get(R.string.lbl_next));
        // Space 5 already taken in 102 warns; Yes goes on to the durations.
        shows(Strings.get(R.string.spw_duplicate_session_message));
        tap(Strings.get(R.string.yes));
        screen(DurationShortcutActivity.class);
    }

    @Test
    public void extendTheRunningSession() throws Exception {
        logIn();
        park("101", "30 min - $1.35");
        press(Strings.get(R.string.dpa_extend_title));
        screen(DurationShortcutActivity.class);
        tap("30 min - $1.35");
        shows(Strings.get(R.string.sw_extend_parking_confirmation));
        tap(Strings.get(R.string.yes));
        // Extending by 30 minutes on top of 30 must show "1 hr" and give 3600 seconds on the
        // server.
        assertTrue(host.describe(), host.waitFor(() -> host.current() instanceof SessionActivity
                && AppHost.visibleTexts(host.current().getWindow().getDecorView()).contains("1 hr"), WAIT));

        assertEquals(3600, parkedSeconds());
    }

    @Test
    public void stopParkingAfterConfirming() {
        logIn();
        park("101", "30 min - $1.35");
        // Moves the server's clock ten minutes before stopping; afterwards the account has no
        // sessions.
        server.state().advanceClock(600);
        press(Strings.get(R.string.sw_stop_parking));
        shows(Strings.get(R.string.stop_parking_confirmation));
        tap(Strings.get(R.string.ok));

        shows(Strings.get(R.string.parking_session_stopped));
        assertTrue(((List<?>) server.state().accountData(parkerId).get("sessions")).isEmpty());
    }

    @Test
    public void validateTheSessionWithACode() {
        logIn();
        park("101", "1 hr - $2.35");
        press(Strings.get(R.string.lbl_validate_parking));
        closeHelp(screen(ValidationActivity.class));
        type(host.current(), R.id.validationTextBox, "SHOP100");
        press(Strings.get(R.string.vw_validate_payment));
        shows(Strings.get(R.string.vw_success_message));
        tap(Strings.get(R.string.ok));

        screen(SessionActivity.class);
        // SHOP100 validates 100 cents, shown on the session as -$1.00.
        shows("-$1.00");
        assertEquals("100", ((Map<?, ?>) lastSession().get("validation")).get("validatedamountincents"));
    }

    @Test
    public void payWithAValidationCodeAtStart() {
        logIn();
        chooseZone("101");
        screen(DurationShortcutActivity.class);
        tap("1 hr - $2.35");
        shows(Strings.get(R.string.csa_please_confirm));
        // Changing the payment method on the confirmation lets FULL500 pay the whole fee, so the
        // session's current fee is 0.
        tap(Strings.get(R.string.csa_change_payment_method));
        screen(PaymentMethodActivity.class);
        press(Strings.get(R.string.vw_validate_payment));
        type(screen(ValidationPaymentActivity.class), R.id.validationTextBox, "FULL500");
        press(Strings.get(R.string.vw_validate_payment));
        confirm();

        assertEquals("0", lastSession().get("currentfeeincents"));
        shows("Validation FULL500");
    }

    @Test
    public void reminderAlarmPostsTheExpiringNotificationWhichOpensTheSession() throws Exception {
        logIn();
        park("101", "30 min - $1.35");
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        int entryId = ((Number) lastSession().get("entryid")).intValue();
        // The reminder alarm is set 5 * 60000 ms, five minutes, before the session's UTC exit
        // time.
        assertEquals(ViewUtils.getDateFromMysqlDateTime((String) lastSession().get("exittime_utc")).getTime() - 5 * 60000,
                alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        host.settle();

        // The notification is posted under the session's entry id.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(entryId);
        assertEquals(Strings.get(R.string.notification_expires), shadowOf(posted).getContentText().toString());
        // Opening the notification goes through the PIN login to SessionActivity, carrying the
        // entry id as parkerentryid.
        posted.contentIntent.send();
        host.settle();
        type(screen(LoginActivity.class), R.id.pinTextBox, "1234");
        press(Strings.get(R.string.lbl_sign_in));
        assertEquals(entryId, screen(SessionActivity.class).getIntent().getIntExtra("parkerentryid", 0));
    }

    @Test
    public void afterLoginTheAppRegistersForPushAndShowsAPushMessage() throws Exception {
        // The sender id is set so the app registers for push after sign-in; finally resets this
        // static even if the test fails.
        Whitelabel.setCloudMessagingSenderId("standin-sender");
        try {
            logIn();
            // The host starts the service the app asked for.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PCloudMessagingService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(PCloudMessagingService.class, started).create().get().onHandleIntent(started);
        } finally {
            Whitelabel.setCloudMessagingSenderId(null);
        }
        assertTrue(host.waitFor(() -> AppData.getBoolean("REGISTERED_FOR_PUSH"), WAIT));
        // The token the server stored for this parker must equal the one InstanceID gives for the
        // sender.
        assertEquals(InstanceID.getInstance(host.current()).getToken("standin-sender", "GCM", null),
                server.parking().pushTokens().get(parkerId));

        // The screen on top is paused before delivery; the message must then be posted as
        // notification 1 with its title and text.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current());
        Bundle message = new Bundle();
        message.putString("ppnotification_title", "Street cleaning");
        message.putString("ppnotification", "Main Street is cleaned tomorrow at 8 AM.");
        GcmListenerService.deliverMessage(host.current(), "standin-sender", message);
        Notification posted = shadowOf((NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Street cleaning", shadowOf(posted).getContentTitle().toString());
        assertEquals("Main Street is cleaned tomorrow at 8 AM.", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void permitsButtonOpensTheZonesPermitPage() {
        logIn();
        chooseZone("103");
        type(screen(SessionFlowQuestionsActivity.class), R.id.answer, "T-4471");
        press(Strings.get(R.string.lbl_next));
        screen(DurationShortcutActivity.class);
        press(Strings.get(R.string.menu_permits));

        WebView page = screen(PermitActivity.class).findViewById(R.id.permitWebView);
        // Zone 103's permit page is loaded from the app's domain plus permits/arena, with a back
        // button shown.
        assertEquals(PRestService.getOurDomain() + "permits/arena", shadowOf(page).getLastLoadedUrl());
        assertTrue(host.current().findViewById(R.id.backButton).isShown());
    }

    @Test
    public void runningSessionErrorsShowTheirMessages() {
        logIn();
        // The 2-hour shortcut leaves no room to extend, so Extend shows the maximum-time error.
        park("101", "2 hr - $4.35");

        press(Strings.get(R.string.dpa_extend_title));
        shows(Strings.get(R.string.sw_extend_parking_max_time_error_message));
        tap(Strings.get(R.string.ok));

        press(Strings.get(R.string.lbl_validate_parking));
        closeHelp(screen(ValidationActivity.class));
        // Validating with an empty field gives the input error; the unknown code NOPE gives the
        // code error.
        press(Strings.get(R.string.vw_validate_payment));
        shows(Strings.get(R.string.vw_input_error_message));
        tap(Strings.get(R.string.ok));
        type(screen(ValidationActivity.class), R.id.validationTextBox, "NOPE");
        press(Strings.get(R.string.vw_validate_payment));
        shows(Strings.get(R.string.vw_code_error_message));
        tap(Strings.get(R.string.ok));
        host.back();

        // With stop parking disabled for zone 101 and ten minutes passed on the server, stopping
        // is denied.
        server.parking().setStopParkingEnabled("101", false);
        server.state().advanceClock(600);
        press(Strings.get(R.string.sw_stop_parking));
        tap(Strings.get(R.string.ok));
        shows(Strings.get(R.string.stop_parking_denied));
    }
}
