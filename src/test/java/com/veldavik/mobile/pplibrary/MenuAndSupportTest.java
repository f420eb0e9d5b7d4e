/*
 * Robolectric tests that drive the logged-in app through the side menu, settings, profile, help,
 * live chat, log report, whitelabel home screens, tutorial and parking-or-transit choice, and
 * check what each action leaves on the server. Each test seeds an account through server.state(),
 * launches SplashActivity through host and signs in with the PIN. It then moves on with menu(),
 * tap(), type() and screen() from AppTest, waiting for dialogs to close before the next step. Chat
 * tests play the support agent by publishing on the Pubnub bus and reading back what the app
 * published. Static state a test sets is cleared after every test so it cannot leak into the next.
 */
package com.veldavik.mobile.pplibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.login.LoginManager;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.veldavik.mobile.pplibrary.activity.CardPreviewActivity;
import com.veldavik.mobile.pplibrary.activity.ChatActivity;
import com.veldavik.mobile.pplibrary.activity.FAQActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.pplibrary.activity.FlowSelectionActivity;
import com.veldavik.mobile.pplibrary.activity.HelpActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.activity.OptionsActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.PrivacyActivity;
import com.veldavik.mobile.pplibrary.activity.ProfileActivity;
import com.veldavik.mobile.pplibrary.activity.ProfilePreviewActivity;
import com.veldavik.mobile.pplibrary.activity.SecurityActivity;
import com.veldavik.mobile.pplibrary.activity.SendLogReportActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.TermsActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneInfoActivity;
import com.veldavik.mobile.pplibrary.activity.home.EasyParkHomeActivity;
import com.veldavik.mobile.pplibrary.activity.home.ParkRightHomeActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.transit.MethodActivity;
import com.veldavik.mobile.pplibrary.tutorials.ActivityTutorialView;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.standin.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rows of screen tables are Object[] and their Class entries are cast to Class<? extends
 * Activity>; these unchecked casts are what the annotation silences.
 */
@SuppressWarnings("unchecked")
public class MenuAndSupportTest extends AppTest {
    private static final String PHONE = "5555550142";
    /**
     * Created on the first logIn and kept, so a second logIn in the same test signs in to the same
     * account instead of creating another with the same phone.
     */
    private String parkerId;

    /**
     * Runs after every test: these are static holders that would otherwise carry into the next
     * test in the same JVM. The whitelabel id goes back to 0 and its flags to false and null.
     */
    @After
    public void resetStatics() {
        Pubnub.resetBus();
        MobileApp.setChatActivityAdapter(null);
        LoginManager.getInstance().logOut();
        LoginManager.setLocalIdentity(null);
        Session.setAfterLoginIntent(null);
        Whitelabel.setId(0);
        Whitelabel.setHasHomeActivity(false);
        Whitelabel.setHasHomeActivityClass(null);
        Whitelabel.setShouldCheckPermissions(false);
    }

    /** Set-up: an account on the stand-in, verified on this phone, logged in with its PIN on LoginActivity. */
    private Activity logIn() {
        // Only the first call creates the account; later calls reuse parkerId.
        if (parkerId == null) {
            parkerId = server.state().createAccount("+1", PHONE, null, "1234");
        }
        // Phone, parker id, verification key and HAS_PIN are written before launch so
        // SplashActivity lands on LoginActivity, which screen() then asserts.
        AppData.setString("PHONE_NUMBER", PHONE);
        AppData.setString("PARKER_ID", parkerId);
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parkerId));
        AppData.setBoolean("HAS_PIN", true);
        host.launch(SplashActivity.class);
        LoginActivity login = screen(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        // The sign-in handler is called directly with a null view instead of finding and clicking
        // the button.
        login.onSignInButtonClick(null);
        // Waits until the login screen is replaced and no dialog shows. The screen returned is
        // whatever login led to: ZoneActivity normally, FlowSelectionActivity when transit is
        // enabled.
        assertTrue(host.describe(), host.waitFor(() -> !(host.current() instanceof LoginActivity) && AppHost.showingDialog() == null, WAIT));
        return host.current();
    }

    private void untilIdle() {
        // Waits for any loading or alert dialog to close, so the next tap reaches the screen and
        // not a dialog.
        assertTrue(host.describe(), host.waitFor(() -> AppHost.showingDialog() == null, WAIT));
    }

    /** The dialog showing, else the screen on top. */
    private View root() {
        // Searching the dialog's window when one shows lets type() and overlay() reach views that
        // only exist in a dialog, such as the SMS confirmation text field.
        return (AppHost.showingDialog() != null ? AppHost.showingDialog().getWindow() : host.current().getWindow()).getDecorView();
    }

    /**
     * Overrides AppTest.type to search root(), so it also types into dialogs; an id that is
     * missing or not an EditText fails with an exception.
     */
    @Override
    protected void type(int id, String text) {
        ((EditText) root().findViewById(id)).setText(text);
    }

    /** Plays the web engine: the page the screen's WebView (if any) loads has finished; returns its address. */
    private String pageLoaded() {
        // A screen without a WebView yields an empty address and no callback.
        WebView web = find(host.current().getWindow().getDecorView(), WebView.class);
        String url = web == null ? "" : shadowOf(web).getLastLoadedUrl();
        // The WebView here does not finish pages by itself, so the test calls the screen's
        // WebViewClient.onPageFinished with the last loaded address, letting whatever the screen
        // does on page completion run.
        if (web != null && shadowOf(web).getWebViewClient() != null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
        // Runs the work the page-finished callback posted before the address is returned.
        host.settle();
        return url;
    }

    @Test
    public void sideMenuOpensEachScreenAndLogsOut() {
        // The extra link must appear as its own side menu entry; opened last, it leaves the app
        // through an outside intent, checked below.
        server.state().addSideMenuLink("Parking rules", "https://example.org/rules");
        logIn();
        // Each row pairs a menu label resource with the activity it must open. Park comes last so
        // the loop ends on ZoneActivity.
        Object[][] entries = {{R.string.ph_window_title, ParkerHistoryActivity.class},
                {R.string.menu_payment_methods, CardPreviewActivity.class}, {R.string.menu_wallets, ZoneCashAccountListActivity.class},
                {R.string.menu_vehicles, VehicleListActivity.class}, {R.string.menu_family_accounts, FamilyAccountSelectActivity.class},
                {R.string.menu_profile, ProfilePreviewActivity.class}, {R.string.menu_settings, OptionsActivity.class},
                {R.string.menu_help, HelpActivity.class}, {R.string.menu_faq, FAQActivity.class}, {R.string.menu_terms, TermsActivity.class},
                {R.string.menu_privacy, PrivacyActivity.class}, {R.string.menu_security, SecurityActivity.class},
                {R.string.menu_park, ZoneActivity.class}};
        // Each entry is opened from whatever screen the previous one left on top. pageLoaded
        // finishes web-backed screens such as FAQ, terms and privacy, and untilIdle waits out
        // their loading dialogs.
        for (Object[] entry : entries) {
            menu(Strings.get((Integer) entry[0]));
            screen((Class<? extends Activity>) entry[1]);
            pageLoaded();
            untilIdle();
        }
        menu("Parking rules");
        // Index 0 works because every earlier entry opened an in-app screen, so the custom link is
        // the first outside intent.
        assertEquals("https://example.org/rules", host.outsideIntents().get(0).getDataString());

        // Log out must both return to LoginActivity and clear the logged-in flag and the session
        // key.
        menu(Strings.get(R.string.menu_log_out));
        screen(LoginActivity.class);
        assertFalse(AppData.getBoolean("USER_IS_LOGGED_IN"));
        assertFalse(AppData.has("SESSION_KEY"));
    }

    /** The user flips the switch of a ToggleSetting; the slide animation runs out. */
    private ToggleSwitch flip(int toggleSettingId) {
        // Clicks the switch's container, as a user tap would, rather than setting its state.
        ToggleSwitch toggle = ((ToggleSetting) host.current().findViewById(toggleSettingId)).getToggleSwitch();
        toggle.findViewById(R.id.switchContainer).performClick();
        // Advancing the main looper 500 ms lets the slide animation end and its callbacks run
        // before settle. The switch is returned so callers can read its new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.settle();
        return toggle;
    }

    @Test
    public void settingsAreSavedAndShownAgainAndLanguageReloadsStrings() {
        // These operator settings make the SMS offers toggle available and the language picker
        // offer two languages.
        server.state().setOperatorSetting("smsoffersenabled", "1");
        server.state().setOperatorSetting("languagesenabled", "en,es");
        logIn();
        menu(Strings.get(R.string.menu_settings));
        // The device's en_US is not among en,es: the picker's first selection sets English, and the screen reloads once.
        Activity first = screen(OptionsActivity.class);
        // Passes only once a new OptionsActivity instance replaces the first one.
        assertTrue(host.describe(), host.waitFor(() -> host.current() != first && AppHost.showingDialog() == null, WAIT));
        // Application reminders start on; the flip must turn them off, and this state is checked
        // again after the screen is reopened.
        assertFalse(flip(R.id.applicationRemindersToggleSetting).isEnabled());

        // With no email on the account, turning on email receipts first shows a message, and OK
        // leads to ProfileActivity to enter one. Saving there returns to the options screen.
        flip(R.id.emailReceiptToggleSetting);
        shows(Strings.get(R.string.ow_no_email_message));
        tap(Strings.get(R.string.ok));
        screen(ProfileActivity.class);
        type(R.id.emailTextBox, "kim@example.com");
        host.current().findViewById(R.id.saveProfileButton).performClick();
        shows(Strings.get(R.string.pfw_saved_message));
        tap(Strings.get(R.string.ok));
        screen(OptionsActivity.class);
        untilIdle();

        // Turning on SMS reminders asks for a typed confirmation in a dialog. A wrong word gives
        // the failure message and leaves reminders off.
        flip(R.id.smsRemindersToggleSetting);
        type(R.id.textField, "maybe");
        tap(Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
        shows(Strings.get(R.string.sms_reminders_enable_dialog_failure_message));
        tap(Strings.get(R.string.ok));
        // Lets the pending animation run out before the second flip, as flip() does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        flip(R.id.smsRemindersToggleSetting);
        // The confirmation must match the resource text exactly.
        type(R.id.textField, Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string));
        tap(Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
        untilIdle();
        // SMS offers only ask to continue.
        flip(R.id.smsOffersToggleSetting);
        tap(Strings.get(R.string.continueword));
        untilIdle();

        // The server's account record must hold the email and all three enabled settings.
        Map<String, Object> account = server.state().accountData(parkerId);
        assertEquals("kim@example.com", account.get("emailaddress"));
        assertEquals(Boolean.TRUE, account.get("enablereceipt"));
        assertEquals(Boolean.TRUE, account.get("sendreminder"));
        assertEquals(Boolean.TRUE, account.get("smsoffersenabled"));

        // Going to Help and back builds a fresh OptionsActivity from the saved state instead of
        // reusing the one just changed.
        menu(Strings.get(R.string.menu_help));
        menu(Strings.get(R.string.menu_settings));
        Activity english = screen(OptionsActivity.class);
        untilIdle();
        // Every toggle except application reminders must show on, matching the flips made above.
        for (int id : new int[]{R.id.applicationRemindersToggleSetting, R.id.emailReceiptToggleSetting,
                R.id.smsRemindersToggleSetting, R.id.smsOffersToggleSetting}) {
            assertEquals(id != R.id.applicationRemindersToggleSetting, ((ToggleSetting) english.findViewById(id)).getToggleSwitch().isEnabled());
        }

        ((Spinner) english.findViewById(R.id.languageSpinner)).setSelection(1);
        assertTrue(host.describe(), host.waitFor(() -> host.current() != english && host.describe().contains("Ajustes"), WAIT));
        assertEquals("es", AppData.getString("IN_APP_LANGUAGE_SETTING"));
    }

    @Test
    public void profileShowsTheAccountSavesEditsAndLinksFacebook() throws Exception {
        logIn();
        menu(Strings.get(R.string.menu_profile));
        // The preview instance is kept so the test can check that the same screen, not a new one,
        // shows the saved edits.
        ProfilePreviewActivity preview = screen(ProfilePreviewActivity.class);
        untilIdle();
        shows(parkerId);

        tap(Strings.get(R.string.lbl_edit_profile));
        screen(ProfileActivity.class);
        type(R.id.firstNameTextBox, "Kim");
        type(R.id.lastNameTextBox, "Lee");
        type(R.id.emailTextBox, "kim.lee@example.com");
        host.current().findViewById(R.id.saveProfileButton).performClick();
        shows(Strings.get(R.string.pfw_saved_message));
        tap(Strings.get(R.string.ok));
        // OK after saving must return to that same preview instance, which then shows the new name
        // and email; the server holds the new last name.
        assertTrue(host.waitFor(() -> host.current() == preview, WAIT));
        shows("Kim Lee");
        shows("kim.lee@example.com");
        assertEquals("Lee", server.state().accountData(parkerId).get("lastname"));

        // The Facebook LoginManager is given a local identity, so the link flow gets this profile
        // without any network login.
        LoginManager.setLocalIdentity(new JSONObject().put("id", "770001").put("first_name", "Kim").put("last_name", "Lee")
                .put("email", "kim.lee@example.com"));
        preview.findViewById(R.id.linkToFbView).performClick();
        preview.findViewById(R.id.fbloginButton).performClick();
        // Linking succeeds once the server records the profile's id as fb_id; the link view is
        // then hidden.
        assertTrue(host.describe(), host.waitFor(() -> "770001".equals(server.state().accountData(parkerId).get("fb_id")), WAIT));
        assertTrue(host.waitFor(() -> preview.findViewById(R.id.linkToFbView).getVisibility() == View.GONE, WAIT));
    }

    private HelpActivity openHelp() {
        // Every help test starts signed in and on HelpActivity through the side menu.
        logIn();
        menu(Strings.get(R.string.menu_help));
        return screen(HelpActivity.class);
    }

    @Test
    public void helpShowsTheVersionAndOpensCallChatFaqAndDispute() throws Exception {
        // READ_PHONE_STATE is granted before Help opens so the call path can read the device line
        // set below through TelephonyManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HelpActivity help = openHelp();
        shows(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());

        shadowOf((TelephonyManager) help.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        tap(Strings.get(R.string.ha_call_us));
        // The call is the last outside intent. Its tel: number differs from the device line just
        // set.
        Intent call = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550100", call.getDataString());

        // Declining the chat request must return to the same HelpActivity instance.
        tap(Strings.get(R.string.chat_request_chat_support_title));
        screen(ChatActivity.class);
        tap(Strings.get(R.string.no));
        assertTrue(host.describe(), host.current() == help);

        tap(Strings.get(R.string.menu_faq));
        screen(FAQActivity.class);
        // The FAQ page address must end in /web/faq, and the page must contain the dispute process
        // title; Back returns to Help.
        assertTrue(pageLoaded().endsWith("/web/faq"));
        assertPage(host.current().findViewById(R.id.faqWebView), Strings.get(R.string.ha_dispute_process_title));
        host.back();
        assertTrue(host.describe(), host.current() == help);

        // Dispute process shows a dialog first; OK opens the parking history screen.
        tap(Strings.get(R.string.ha_dispute_process_title));
        tap(Strings.get(R.string.ok));
        screen(ParkerHistoryActivity.class);
    }

    /** Help, Chat Support, Yes: the request on the support channel; the agent opens it and accepts on its private channel. */
    private String requestChatAcceptedBy(Pubnub agent) throws Exception {
        openHelp();
        tap(Strings.get(R.string.chat_request_chat_support_title));
        screen(ChatActivity.class);
        tap(Strings.get(R.string.yes));
        shows(Strings.get(R.string.chat_connecting_message));
        // The chat request is the last message published on the support channel.
        List<Object> requests = Pubnub.getPublished("support");
        JSONObject request = (JSONObject) requests.get(requests.size() - 1);
        assertEquals("chat_request", request.getString("publish_type"));
        // The request's encrypted field decrypts to JSON naming the private channel for this chat.
        String channel = new JSONObject(server.decrypt(request.getString("chloe"))).getString("channel_name");
        // The agent accepts on that channel, addressed to this parker; the empty Callback ignores
        // the result.
        agent.publish(channel, new JSONObject().put("publish_type", "chat_accepted").put("to_user_id", parkerId), new Callback() {
        });
        shows(Strings.get(R.string.chat_connected_message));
        tap(Strings.get(R.string.ok));
        // The private channel is returned so callers can publish on it and read it.
        return channel;
    }

    private void say(String text) {
        // Sending reads the message field, so the text is typed before Send is tapped.
        type(R.id.messageTextField, text);
        tap(Strings.get(R.string.lbl_send));
    }

    @Test
    public void liveChatMessagesGoBothWaysButNotBlankOnes() throws Exception {
        Pubnub agent = new Pubnub("standin-publish", "standin-subscribe");
        String channel = requestChatAcceptedBy(agent);
        say("My meter is broken");
        // Index 0 of the private channel holds the agent's chat_accepted, so the user's first
        // message is at index 1.
        assertEquals("My meter is broken", ((JSONObject) Pubnub.getPublished(channel).get(1)).getString("message"));
        agent.publish(channel, new JSONObject().put("publish_type", "chat_message").put("to_user_type", "user")
                .put("to_user_id", parkerId).put("message", "Which zone are you in?"), new Callback() {
        });
        shows("Which zone are you in?");
        // A blank message of spaces must publish nothing, so the channel's count stays the same.
        int sent = Pubnub.getPublished(channel).size();
        say("   ");
        assertEquals(sent, Pubnub.getPublished(channel).size());

        // Leaving through Back, once confirmed, tells the agent once.
        host.back();
        tap(Strings.get(R.string.yes));
        // Counts chat_end messages on the support channel; exactly one must follow the confirmed
        // Back.
        int ends = 0;
        for (Object message : Pubnub.getPublished("support")) {
            ends += "chat_end".equals(((JSONObject) message).optString("publish_type")) ? 1 : 0;
        }
        assertEquals(1, ends);
    }

    @Test
    public void unansweredChatExpiresAndIsEmailedToSupport() throws Exception {
        requestChatAcceptedBy(new Pubnub("standin-publish", "standin-subscribe"));
        say("Is anyone there?");
        // With no reply from the agent, 121 seconds of main looper time is enough for the chat to
        // expire and be emailed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        shows(Strings.get(R.string.chat_expired_emailed_message));
        // The first support email carries the parker id and a transcript containing the user's
        // message.
        assertEquals(parkerId, server.state().supportEmails().get(0).get("parkerid"));
        assertTrue(((String) server.state().supportEmails().get(0).get("msg")).contains("Is anyone there?"));
    }

    @Test
    public void logReportReachesTheStandIn() {
        HelpActivity help = openHelp();
        tap(Strings.get(R.string.lbl_report_problem));
        screen(SendLogReportActivity.class);
        type(R.id.logDescriptionTextBox, "The map froze");
        tap(Strings.get(R.string.slr_send));
        shows(Strings.get(R.string.slr_sent_message));
        // The first log report on the server carries the parker id and the typed description.
        Map<String, Object> received = server.state().logReports().get(0);
        assertEquals(parkerId, received.get("parkerid"));
        assertEquals("The map froze", received.get("description"));
        tap(Strings.get(R.string.ok));
        // OK after sending must return to the same HelpActivity instance.
        assertTrue(host.describe(), host.current() == help);
    }

    /** Launches into the whitelabel home, taps each button and comes back from the screen it opens. */
    private void homeButtonsOpen(Class<? extends Activity> homeClass, Object[][] buttons) {
        // The home class is set before launch so SplashActivity routes to that home screen.
        Whitelabel.setHasHomeActivityClass(homeClass);
        host.launch(SplashActivity.class);
        Activity home = screen(homeClass);
        for (Object[] button : buttons) {
            tap(Strings.get((Integer) button[0]));
            screen((Class<? extends Activity>) button[1]);
            // The chat button first asks whether to request chat, and No returns home; every other
            // target is left with Back.
            if (button[1] == ChatActivity.class) {
                tap(Strings.get(R.string.no));
            } else {
                host.back();
            }
            // Each target must return to the same home instance, not a new one.
            assertTrue(host.describe(), host.waitFor(() -> host.current() == home, WAIT));
        }
    }

    @Test
    public void whitelabelHomeScreensOpenTheirTargets() {
        // Both home screens are reached without signing in.
        Whitelabel.setHasHomeActivity(true);
        Whitelabel.setShouldCheckPermissions(true);
        homeButtonsOpen(EasyParkHomeActivity.class, new Object[][]{{R.string.lbl_pay_here, NearbyZoneListActivity.class},
                {R.string.lbl_find_location, ParkingMapActivity.class}, {R.string.lbl_online_chat, ChatActivity.class},
                {R.string.lbl_email_support, SendLogReportActivity.class}});
        homeButtonsOpen(ParkRightHomeActivity.class, new Object[][]{{R.string.lbl_find_parking, ParkingMapActivity.class},
                {R.string.lbl_pay_to_park, WelcomeActivity.class}, {R.string.nzl_favorites_title, NearbyZoneListActivity.class},
                {R.string.lbl_about, FAQActivity.class}});
    }

    private ActivityTutorialView overlay() {
        // Returns null while no activity is on top; otherwise searches the dialog or screen that
        // root() picks.
        return host.current() == null ? null : find(root(), ActivityTutorialView.class);
    }

    /** A fling from right to left across the view. */
    private static void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        // DOWN at x 600, MOVE at 450 and 300, UP at 150, all at y 400 and 20 ms apart: a 450 px
        // leftward fling over 60 ms.
        float[] xs = {600, 450, 300, 150};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, action, xs[i], 400, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void parkRightHelpTutorialStepsThroughItsOverlay() {
        // Map availability is enabled for the whitelabel whose id and home class are set below.
        server.state().setOperatorSetting("map_availability_enabled", "1");
        Whitelabel.setId(Whitelabel.ParkRight.getId());
        Whitelabel.setHasHomeActivity(true);
        Whitelabel.setHasHomeActivityClass(ParkRightHomeActivity.class);
        Whitelabel.setShouldCheckPermissions(true);
        host.launch(SplashActivity.class);
        screen(ParkRightHomeActivity.class);
        tap(Strings.get(R.string.menu_help));
        // Ten pages: page 0 must show the hand-swipe intro and pages 1 to 9 their screen titles,
        // looked up by resource name. Each page is checked and then swiped past.
        for (int step = 0; step <= 9; step++) {
            String text = Strings.get(step == 0 ? "tutorial_intro_handswipe" : "tutorial_screen_" + step + "_title");
            assertTrue(host.describe(), host.waitFor(() -> overlay() != null && AppHost.visibleTexts(overlay()).contains(text), WAIT));
            swipeLeft(overlay());
            host.settle();
        }
        // After the last swipe the tutorial sits over ZoneInfoActivity, and its close button
        // returns home.
        assertTrue(host.describe(), host.current() instanceof ZoneInfoActivity);
        tap(Strings.get(R.string.tutorial_close_button));
        screen(ParkRightHomeActivity.class);
    }

    @Test
    public void parkingOrTransitChoiceWhenBothAreEnabled() {
        // With transit enabled, sign-in lands on the choice screen. Ride must open MethodActivity.
        server.state().setOperatorSetting("transit_enabled", "1");
        assertTrue(logIn() instanceof FlowSelectionActivity);
        tap(Strings.get(R.string.menu_ride));
        screen(MethodActivity.class);

        // Signing in again reuses the same account, and Park must open ZoneActivity.
        assertTrue(logIn() instanceof FlowSelectionActivity);
        tap(Strings.get(R.string.menu_park));
        screen(ZoneActivity.class);
    }
}
