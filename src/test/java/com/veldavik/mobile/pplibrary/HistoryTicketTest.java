/*
 * Drives the app's parking history, ticket and citation screens in Robolectric against a local
 * backend server, and checks both what the screens show and what the server recorded. Each test
 * starts with logIn, which creates an account and card on the server, seeds AppData and signs in
 * with the PIN; endedSession and payTicket build on it. Screens are reached by tapping visible
 * texts and confirmed with screen(...), so each step expects the one before it to have landed on
 * the named activity. The citation tests also start an HTTPS listener and read the portal's
 * results page over plain HTTP to confirm which citation a search matched.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerDisputeActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.PayCitationActivity;
import com.veldavik.mobile.pplibrary.activity.PayTicketActivity;
import com.veldavik.mobile.pplibrary.activity.ProfileActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.standin.host.AppHost;
import com.veldavik.standin.server.BackendServer;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test logs in afresh, so parkerId belongs to the account of the running test. The helpers
 * wait up to WAIT for their condition and fail with host.describe() as the message.
 */
public class HistoryTicketTest extends AppTest {
    /**
     * The same number is given to the server account and stored as PHONE_NUMBER, so the app's
     * saved phone matches the account it signs in to.
     */
    private static final String PHONE = "5555550188";
    /**
     * Set by logIn and read afterwards by park calls, dispute checks and server queries; it is
     * null until logIn runs.
     */
    private String parkerId;

    /** Set-up: an account with a card on the stand-in (and its sessions), logged in with its PIN. */
    private void logIn(String email) {
        // A null email, as endedSession(null) passes, gives an account with no email, and the
        // receipt test relies on that.
        parkerId = server.state().createAccount("+1", PHONE, email, "1234");
        server.state().addCard(parkerId, "4111111111111111", "12", "2034");
        AppData.setString("COUNTRY_ISO_CODE", "US");
        AppData.setString("PHONE_NUMBER", PHONE);
        AppData.setString("PARKER_ID", parkerId);
        // The verification key is read from the server for this very account, so the stored
        // credentials belong to the account the PIN will unlock.
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parkerId));
        AppData.setBoolean("HAS_PIN", true);
        // With HAS_PIN set, the launch is expected to land on LoginActivity, where the PIN is
        // typed.
        host.launch(SplashActivity.class);
        type(screen(LoginActivity.class), R.id.pinTextBox, "1234");
        host.current().findViewById(R.id.signInButton).performClick();
        // Both conditions must hold, so a screen between the login and the menu does not pass the
        // wait.
        assertTrue(host.describe(), host.waitFor(() -> !(host.current() instanceof LoginActivity)
                && host.current().findViewById(R.id.menuImageView) != null, WAIT));
    }

    /** Logged in with one ended session in zone 101; its history row expanded. */
    private void endedSession(String email) {
        logIn(email);
        // The clock moves 3600 past a park of 30, so the single row loaded by history(1) is the
        // ended session, and row 0 is the one expanded.
        server.park(parkerId, "101", "ABC123", 30);
        server.state().advanceClock(3600);
        expand(history(1), 0);
    }

    /** Shows the dialog with this message and taps its button. */
    private void answer(String message, String button) {
        // The message is checked before the button is tapped, so the tap can't land on some other
        // dialog with the same button label.
        shows(message);
        tap(button);
    }

    private void toast(String text) {
        // Only the text of the most recent toast is polled, so an earlier toast with this text no
        // longer counts once a newer one has appeared.
        assertTrue(host.describe(), host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    /** The history from the side menu, its rows loaded and its help overlay tapped away. */
    private ParkerHistoryActivity history(int rows) {
        // Opens the history through the side menu by its window title, then waits until the list
        // holds exactly rows children.
        menu(Strings.get(R.string.ph_window_title));
        ParkerHistoryActivity history = screen(ParkerHistoryActivity.class);
        ListView list = history.findViewById(R.id.parker_history_list);
        assertTrue(host.describe(), host.waitFor(() -> list.getChildCount() == rows, WAIT));
        View overlay = history.findViewById(R.id.help_overlay);
        // The help overlay is dismissed only when it is visible, and the host is settled
        // afterwards so the list is ready for clicks.
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.performClick();
            host.settle();
        }
        return history;
    }

    private View expand(ParkerHistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.parker_history_list);
        // The row's view, its position and an id equal to the position are passed on, as a user's
        // tap on that row would deliver them to the list's item click listener.
        list.performItemClick(list.getChildAt(position), position, position);
        host.settle();
        // The child at position is read again after the settle, and the wait holds until that
        // child's detail view is shown.
        View row = list.getChildAt(position);
        assertTrue(host.describe(), host.waitFor(() -> row.findViewById(R.id.parker_history_detail_view).isShown(), WAIT));
        return row;
    }

    @Test
    public void historyListsTheSessionsNewestFirstAndARowExpands() {
        logIn("pat@example.com");
        // There are two sessions: zone 101 for 30, then, after the clock moves 3600, zone 103 for
        // 60. The later one must be row 0 and still be marked active, and the earlier one row 1.
        server.park(parkerId, "101", "ABC123", 30);
        server.state().advanceClock(3600);
        server.park(parkerId, "103", "ABC123", 60);
        ParkerHistoryActivity history = history(2);
        ListView list = history.findViewById(R.id.parker_history_list);
        assertTrue(AppHost.visibleTexts(list.getChildAt(0)).contains("Arena Garage"));
        assertTrue(AppHost.visibleTexts(list.getChildAt(0)).contains(Strings.get(R.string.sm_active_session)));
        assertTrue(AppHost.visibleTexts(list.getChildAt(1)).contains("Main Street"));

        // Expands the older row 1. Its details show the zone number joined to its name with " - ",
        // a Payments heading, and the email-receipt label exactly once.
        View row = expand(history, 1);
        List<String> details = AppHost.visibleTexts(row);
        assertTrue(details.toString(), details.contains("101 - Main Street"));
        assertTrue(details.toString(), details.contains("Payments"));
        assertEquals(details.toString(), 1, Collections.frequency(details, Strings.get(R.string.lbl_email_receipt)));
        // Receipt, dispute and pay: three actions side by side.
        for (int action : new int[]{R.id.email_receipt_compact, R.id.dispute_ticket_compact, R.id.pay_ticket_compact}) {
            assertTrue(details.toString(), row.findViewById(action).isShown());
        }
        // The plain pay_ticket view stays hidden while the compact pay action is shown.
        assertTrue(details.toString(), !row.findViewById(R.id.pay_ticket).isShown());
    }

    @Test
    public void emailAReceiptAsksForAnEmailFirst() {
        // endedSession(null) leaves the account with no email, so the receipt tap first asks for
        // one, and OK sends the user to ProfileActivity.
        endedSession(null);
        tap(Strings.get(R.string.lbl_email_receipt));
        answer(Strings.get(R.string.ph_no_email_message), Strings.get(R.string.ok));
        type(screen(ProfileActivity.class), R.id.emailTextBox, "pat@example.com");
        tap(Strings.get(R.string.pfw_save));
        answer(Strings.get(R.string.pfw_saved_message), Strings.get(R.string.ok));

        // After the profile is saved the app is back on the history, which shows the sent message
        // built from the new address and the company name. The server's first receipt carries that
        // address and this parker's id.
        screen(ParkerHistoryActivity.class);
        shows(Strings.get(R.string.ph_receipt_sent_message, "pat@example.com", Strings.get(R.string.company_name)));
        Map<String, String> receipt = server.parking().receipts().get(0);
        assertEquals("pat@example.com", receipt.get("email"));
        assertEquals(parkerId, receipt.get("parkerid"));
    }

    @Test
    public void cancelASessionWithinTheGraceTime() {
        logIn("pat@example.com");
        // park returns the entry id, which is later matched against the server's first session for
        // this parker.
        int entryId = server.park(parkerId, "101", "ABC123", 60);
        // Only 60 passes on the server clock, so the session is still inside the grace time and
        // the expanded row offers the cancel button.
        server.state().advanceClock(60);
        View row = expand(history(1), 0);
        View cancel = row.findViewById(R.id.cancel_session);
        assertTrue(host.describe(), host.waitFor(cancel::isShown, WAIT));

        cancel.performClick();
        // Two dialogs come in turn: the confirmation, then the success message.
        answer(Strings.get(R.string.sa_parking_cancelled_confirm_message), Strings.get(R.string.ok));
        answer(Strings.get(R.string.ph_cancel_parking_success_message), Strings.get(R.string.ok));

        // After cancelling, the app lands on the zone entry screen that ViewUtils names, and the
        // cancelled session's fee on the server is "0".
        screen(ViewUtils.getZoneEntryClass().asSubclass(Activity.class));
        Map<String, Object> session = server.parking().sessions(parkerId).get(0);
        assertEquals(entryId, session.get("entryid"));
        assertEquals("0", session.get("currentfeeincents"));
    }

    @Test
    public void disputeATicketOnceOnly() {
        endedSession("pat@example.com");
        // Both passes send the same citation and comment. The first gets the submitted message and
        // the second the already-submitted one, and each returns to the history.
        for (int i = 0; i < 2; i++) {
            tap(Strings.get(R.string.lbl_dispute));
            ParkerDisputeActivity dispute = screen(ParkerDisputeActivity.class);
            // The dispute screen shows the parker id before any field is filled.
            shows(parkerId);
            type(dispute, R.id.citationIdentifier, "T1001");
            type(dispute, R.id.commentsTextBox, "The meter was paid.");
            tap(Strings.get(R.string.lbl_send));
            answer(Strings.get(i == 0 ? R.string.ph_dispute_ticket_message : R.string.ph_dispute_already_submitted_message),
                    Strings.get(R.string.ok));
            screen(ParkerHistoryActivity.class);
        }
        // The repeat is refused, so the server holds only the first dispute, with the account's
        // email filled in.
        assertEquals(1, server.parking().disputes().size());
        Map<String, String> stored = server.parking().disputes().get(0);
        assertEquals("T1001", stored.get("citation"));
        assertEquals("pat@example.com", stored.get("emailaddress"));
        assertEquals("The meter was paid.", stored.get("parkercomment"));
    }

    @Test
    public void invalidDisputesAndReceiptAddressesAreRefused() {
        // The account's address here has no dot after the @, and tapping the receipt raises only
        // the invalid-email toast.
        endedSession("pat@example");
        tap(Strings.get(R.string.lbl_email_receipt));
        toast(Strings.get(R.string.ph_email_error_invalid));

        tap(Strings.get(R.string.lbl_dispute));
        ParkerDisputeActivity dispute = screen(ParkerDisputeActivity.class);
        shows(parkerId);
        // Sending an empty form gives the missing-ticket dialog, and with only a ticket number
        // filled the missing-email dialog follows, so the ticket is checked first.
        tap(Strings.get(R.string.lbl_send));
        answer(Strings.get(R.string.ph_dispute_missing_ticket_message), Strings.get(R.string.ok));
        type(dispute, R.id.citationIdentifier, "T1001");
        tap(Strings.get(R.string.lbl_send));
        answer(Strings.get(R.string.ph_dispute_missing_email_message), Strings.get(R.string.ok));
        // Neither refusal reached the server: it stores no dispute and no receipt.
        assertTrue(server.parking().disputes().isEmpty());
        assertTrue(server.parking().receipts().isEmpty());
    }

    /**
     * Starts from an ended session and opens the pay-ticket screen from the expanded row.
     */
    private PayTicketActivity payTicket() {
        endedSession("pat@example.com");
        tap(Strings.get(R.string.lbl_pay_ticket));
        return screen(PayTicketActivity.class);
    }

    /**
     * Types the number and taps the find button; callers check the dialog or toast that follows.
     */
    private void findTicket(PayTicketActivity screen, String number) {
        type(screen, R.id.citationNumberTextBox, number);
        tap(Strings.get(R.string.lbl_find_ticket));
    }

    @Test
    public void payATicket() {
        PayTicketActivity screen = payTicket();
        findTicket(screen, "T1001");
        // T1001 shows its amount of 3500 cents, formatted by ViewUtils.getDollarsFromCents, after
        // the amount label and one space.
        shows(Strings.get(R.string.pt_ticket_amount) + " " + ViewUtils.getDollarsFromCents(3500));
        tap(Strings.get(R.string.pt_ok_confirmation));
        answer(Strings.get(R.string.pt_success_message), Strings.get(R.string.ok));
        // After the confirmation and the success dialog, the server marks T1001 paid and the app
        // returns to the history.
        assertEquals("paid", server.citations().citationStatus("T1001"));
        screen(ParkerHistoryActivity.class);
    }

    @Test
    public void unpayableTicketsGiveTheirMessages() {
        PayTicketActivity screen = payTicket();
        // An empty number gives only a toast and leaves PayTicketActivity open, so the loop can
        // start from it.
        findTicket(screen, "");
        toast(Strings.get(R.string.pt_empty_message));
        String[][] cases = {{"T9999", Strings.get(R.string.pt_not_found_message)}, {"T1003", Strings.get(R.string.pt_not_payable_message)},
                {"T1004", Strings.get(R.string.pt_expired_message)}, {"T1002", Strings.get(R.string.pt_already_paid_message)}};
        // Each number gives its own dialog. OK returns to the history, and the pay button there
        // reopens the ticket screen for the next case, which is why each pass calls screen again.
        for (String[] c : cases) {
            findTicket(screen(PayTicketActivity.class), c[0]);
            answer(c[1], Strings.get(R.string.ok));
            screen(ParkerHistoryActivity.class);
            tap(Strings.get(R.string.lbl_pay_ticket));
        }
        // Refusing an expired ticket does not change it: T1004 is still open on the server.
        assertEquals("open", server.citations().citationStatus("T1004"));
    }

    /** The citation portal's page the web view shows after a search lists the citation. */
    private void resultsPageLists(PayCitationActivity screen, String number) throws Exception {
        WebView web = screen.findViewById(R.id.pay_citation_webview);
        // The form gives way to the page 800 ms after the search answers.
        assertTrue(host.describe(), host.waitFor(() -> {
            // The main looper is idled by 100 ms on each poll, so the 800 ms delay passes after
            // about eight polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return web.isShown();
        }, WAIT));
        String url = shadowOf(web).getLastLoadedUrl();
        // The web view must have loaded an https page on the portal domain named by the
        // prod_rmc_domain resource.
        assertTrue(url, url.startsWith("https://" + screen.getString(R.string.prod_rmc_domain) + "/"));
        // The portal's site page moves to results?<query after #results?>, as its script does (here read from the
        // stand-in's plain listener: the test's own default TLS set-up is not the app's).
        String results = "http://127.0.0.1:" + server.port() + "/results?" + url.substring(url.indexOf("#results?") + 9);
        try (InputStream in = new URL(results).openStream()) {
            // The "\A" delimiter matches only at the start of the input, so next() returns the
            // whole response as one string.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("<b>" + number + "</b>"));
        }
        // The results URL is added to the shadow's history so the back button has a page to leave;
        // after back, the form's search button must be visible again.
        shadowOf(web).pushEntryToHistory(url);
        screen.findViewById(R.id.backButton).performClick();
        host.settle();
        assertTrue(host.describe(), screen.findViewById(R.id.searchButton).isShown());
        // The page now last loaded is recorded as well, so the next search starts with the history
        // in step with what the web view shows.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    }

    /** Conscrypt (Robolectric's default TLS provider) trusts no key store; the JDK's trusts the stand-in's. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void payACitationFoundByNumberPlateVinOrScan() throws Exception {
        BackendServer.trustStandIn();
        // The HTTPS listener on 8791 and the two operator settings are in place before logIn
        // launches the app. The settings turn on citation payments and list four query fields.
        server.startHttps(8791);
        server.state().setOperatorSetting("parking_app_citation_payments_enabled", "1");
        server.state().setOperatorSetting("rmc_citation_app_query_fields", "number,scan,lpn,vin");
        logIn("pat@example.com");
        menu(Strings.get(R.string.menu_pay_citation));
        PayCitationActivity screen = screen(PayCitationActivity.class);
        Spinner states = screen.findViewById(R.id.state_spinner);
        // The state spinner fills after the screen opens, so the wait holds until it has four
        // entries.
        assertTrue(host.describe(), host.waitFor(() -> states.getCount() == 4, WAIT));
        WebView web = screen.findViewById(R.id.pay_citation_webview);
        // Robolectric's web view keeps no history of its own: the test adds each page it loads.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        String search = screen.<android.widget.Button>findViewById(R.id.searchButton).getText().toString();
        assertEquals("Search", search);

        tap(search);
        // A search with every field empty is refused with the invalid-form dialog.
        answer(Strings.get("citpay_invalid_form_message"), Strings.get(R.string.ok));

        type(screen, R.id.citation_number, "T1001");
        tap(search);
        resultsPageLists(screen, "T1001");

        // Each search clears the previous field first, so only one query field is filled at a
        // time: the number, the plate with state index 2, the VIN, and then the scan. Each is
        // expected to find a different citation.
        type(screen, R.id.citation_number, "");
        type(screen, R.id.lpn_text, "XYZ987");
        states.setSelection(2);
        tap(search);
        resultsPageLists(screen, "T1002");

        type(screen, R.id.lpn_text, "");
        type(screen, R.id.vin_text, "3VWFE21C04M000001");
        tap(search);
        resultsPageLists(screen, "T1003");

        type(screen, R.id.vin_text, "");
        // The scan result is set only for this click and reset in finally, so even a failing click
        // can't leave it for later tests. The scanned number must land in the citation field.
        CaptureActivity.setScanResult("T1004");
        try {
            screen.findViewById(R.id.scanButtonLayout).performClick();
            host.settle();
        } finally {
            CaptureActivity.setScanResult(null);
        }
        assertEquals("T1004", ((EditText) screen.findViewById(R.id.citation_number)).getText().toString());
        resultsPageLists(screen, "T1004");
    }

    /** A portal that lists no states: a plate search is answered, and the screen stays. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void plateSearchWithNoStateListed() throws Exception {
        BackendServer.trustStandIn();
        server.startHttps(8791);
        // Clearing the server's list of states and allowing only plate searches leaves the portal
        // with no state to offer.
        server.citations().states().clear();
        server.state().setOperatorSetting("parking_app_citation_payments_enabled", "1");
        server.state().setOperatorSetting("rmc_citation_app_query_fields", "lpn");
        logIn("pat@example.com");
        menu(Strings.get(R.string.menu_pay_citation));
        PayCitationActivity screen = screen(PayCitationActivity.class);
        // The wait requires the search button to show and the loading text to be gone, so the
        // search isn't tapped while the form is still loading.
        assertTrue(host.describe(), host.waitFor(() -> screen.findViewById(R.id.searchButton).isShown() && !host.describe().contains(Strings.get(R.string.loading)), WAIT));
        type(screen, R.id.lpn_text, "XYZ987");
        tap(screen.<android.widget.Button>findViewById(R.id.searchButton).getText().toString());
        // The plate search is still answered, with the no-citations dialog, and after OK the
        // citation screen remains.
        answer("No citations were found for your search.", Strings.get(R.string.ok));
        screen(PayCitationActivity.class);
    }
}
