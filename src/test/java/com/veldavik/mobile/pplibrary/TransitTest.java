/*
 * Exercises the transit flow end to end against server state prepared in transitOperator:
 * phone-and-PIN login, choosing a fare and ticket counts, paying by card, wallet or validation
 * code, tickets bought for later, moving a ticket between installs, eligibility deals and emailed
 * receipts. The helpers form a chain: logIn leaves the app ready for the method screen, chooseFare
 * leads to ticket selection, payByCard ends on the session screen and riding checks its countdown
 * and QR code. Static app state is reset after each test because statics outlive a single test
 * method.
 */
package com.veldavik.mobile.pplibrary;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.pplibrary.activity.CardListActivity;
import com.veldavik.mobile.pplibrary.activity.CodeVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.EligibilityAvailableDealActivity;
import com.veldavik.mobile.pplibrary.activity.EligibilitySystemActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.MobileVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.ProfilePreviewActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.transit.MethodActivity;
import com.veldavik.mobile.pplibrary.transit.SelectFareActivity;
import com.veldavik.mobile.pplibrary.transit.SelectTicketActivity;
import com.veldavik.mobile.pplibrary.transit.TransitApp;
import com.veldavik.mobile.pplibrary.transit.TransitPaymentMethodActivity;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.transit.TransitValidationPaymentActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.standin.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TransitTest extends AppTest {
    /**
     * Phone the account is created with; logIn types it and reads back the verification code the
     * server recorded for it.
     */
    private static final String PHONE = "7045550188";
    /**
     * Id of the account created in transitOperator, used for server-side wallets and for reading
     * account data back.
     */
    private String parkerId;

    @After
    public void resetStatics() {
        // Statics survive between tests in the same JVM, so each is reset here; the null scan
        // result removes any code a test queued for the scanner.
        Whitelabel.setId(0);
        CaptureActivity.setScanResult(null);
        Session.clear();
    }

    /** A transit-only operator (card types as the card list compares them, tickets used at once), a rider with a card. */
    @Before
    public void transitOperator() {
        server.state().setOperatorSetting("transit_enabled", "1");
        server.state().setOperatorSetting("parking_enabled", "0");
        server.state().setOperatorSetting("acceptedcardtypes", "visa,mastercard");
        server.state().setOperatorSetting("transit_delayed_session_default_value", "1");
        // The PIN 2468 given here is the one logIn types on the sign-in screen; the returned id is
        // kept for later setup and checks.
        parkerId = server.state().createAccount("+1", PHONE, "rider@example.com", "2468");
        // This card is the first entry that payByCard picks from the card list.
        server.state().addCard(parkerId, "4111111111111111", "12", "2034");
    }

    /** Set-up: logs the rider in through the app from the transit launcher. */
    private void logIn() {
        // Walks phone verification and then PIN sign-in; each screen() call checks the expected
        // activity, so a wrong step fails where it happens.
        toLoginMethods(TransitApp.class);
        tap(Strings.get(R.string.lbl_use_phone));
        screen(MobileVerificationActivity.class);
        type(R.id.phoneTextBox, PHONE);
        tap(Strings.get(R.string.lbl_text_me));
        tap(Strings.get(R.string.yes));
        screen(CodeVerificationActivity.class);
        // The code is read from the server state for PHONE instead of being known in advance.
        type(R.id.codeTextBox, server.state().lastVerificationCode(PHONE));
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.cvw_verify_success));
        tap(Strings.get(R.string.ok));
        screen(LoginActivity.class);
        type(R.id.pinTextBox, "2468");
        // The sign-in button is clicked directly by id, and host.settle() runs before the caller
        // inspects the next screen.
        host.current().findViewById(R.id.signInButton).performClick();
        host.settle();
    }

    /**
     * Clicks the view with the given id inside row number ticket of ticketsView; in the tests
     * index 0 is the Adult row and index 1 the Youth row.
     */
    private void step(int ticket, int id) {
        ((ViewGroup) host.current().findViewById(R.id.ticketsView)).getChildAt(ticket).findViewById(id).performClick();
    }

    /** From the method screen: skip scan, then the fare; one Adult ticket is chosen to begin with. */
    private void chooseFare(String fare) {
        screen(MethodActivity.class);
        // Skipping the scan leads to the fare list, where the given fare must be visible before it
        // is tapped.
        tap(Strings.get(R.string.lbl_skip_scan));
        screen(SelectFareActivity.class);
        shows(fare);
        tap(fare);
        screen(SelectTicketActivity.class);
    }

    /**
     * Waits until the adapter holds more than position entries (position 0 needs at least one),
     * then fires the item click with a row view built by the adapter itself, because the list may
     * not have laid out that row yet.
     */
    private void choose(AdapterView<?> list, int position) {
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() > position, WAIT));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        host.settle();
    }

    /** The text the ticket's QR code shows, decoded from its bitmap (the placeholder until the code is drawn). */
    private String qrText(TransitSessionActivity screen) {
        // The container must be visible before it is clicked; the click opens a popup, and the
        // qrCode image is taken from the latest popup window.
        assertTrue(host.describe(), host.waitFor(() -> screen.findViewById(R.id.qrCodeContainer).isShown(), WAIT));
        screen.findViewById(R.id.qrCodeContainer).performClick();
        ImageView qr = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qrCode);
        // A one-element array lets the lambda hand the decoded text out, since a lambda can only
        // capture effectively final locals.
        String[] text = new String[1];
        assertTrue(host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next tick redraws it
            // decode returns null while the image holds no readable code, which keeps the wait
            // retrying.
            return (text[0] = decode(((BitmapDrawable) qr.getDrawable()).getBitmap())) != null;
        }, WAIT));
        return text[0];
    }

    /**
     * Copies every pixel row by row (stride equal to the width) into an int array, binarises it
     * and runs the QR reader; a ReaderException, such as no code found, becomes null instead of
     * failing the test.
     */
    private static String decode(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * From the payment method screen chooses credit card, then the first card in the list, and
     * returns the session screen the payment leads to.
     */
    private TransitSessionActivity payByCard() {
        screen(TransitPaymentMethodActivity.class);
        tap(Strings.get(R.string.lbl_credit_card));
        choose(screen(CardListActivity.class).findViewById(R.id.cardList), 0);
        return screen(TransitSessionActivity.class);
    }

    /** The countdown shows 1 h 29 min left of a 90-minute ticket, and its QR code is one the stand-in signed. */
    private void riding(TransitSessionActivity session) {
        TextView minutes = session.findViewById(R.id.durationTimerMinutes);
        // The main looper is idled one second per check so the countdown ticks; a 90-minute ticket
        // starts at 01:30 and shows 29 minutes once its first minute has passed.
        assertTrue(host.describe(), host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "29".equals(minutes.getText().toString());
        }, WAIT));
        assertEquals("01", ((TextView) session.findViewById(R.id.durationTimerHours)).getText().toString());
        String qr = qrText(session);
        // verifyQr must accept the decoded text, and the text itself is used as the failure
        // message.
        assertNotNull(qr, server.transit().verifyQr(qr));
    }

    @Test
    public void chooseFareAndTicketsThenPayByCard() {
        logIn();
        chooseFare("Local Bus");
        // Decrementing the initially chosen Adult ticket leaves none, so buying shows the
        // select-ticket error; then one Adult and one Youth are chosen.
        step(0, R.id.decrementButton);
        tap(Strings.get(R.string.lbl_buy));
        shows(Strings.get(R.string.transit_select_ticket_error));
        tap(Strings.get(R.string.ok));
        step(0, R.id.incrementButton);
        step(1, R.id.incrementButton);
        tap(Strings.get(R.string.lbl_buy));

        TransitSessionActivity session = payByCard();
        // The session summary must list both ticket types chosen above.
        shows("1x Adult, 1x Youth");
        shows("1Y");
        riding(session);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void payWithWalletAndWithValidationCode() {
        // The wallet starts with 1000 cents for the charge checked below.
        server.state().addWallet(parkerId, "1", 1000);
        logIn();
        chooseFare("Local Bus");
        tap(Strings.get(R.string.lbl_buy));
        screen(TransitPaymentMethodActivity.class);
        tap(Strings.get(R.string.lbl_zone_cash));
        choose(screen(ZoneCashAccountListActivity.class).findViewById(R.id.parker_zonecash_list), 0);
        riding(screen(TransitSessionActivity.class));
        // Reads the first wallet under paymentmethods.zonecash in the server's account data; the
        // casts follow that nested map and list shape, hence the unchecked suppression.
        Map<String, Object> wallet = ((List<Map<String, Object>>) ((Map<String, Object>) server.state().accountData(parkerId)
                .get("paymentmethods")).get("zonecash")).get(0);
        // From 1000 cents down to 830 means the single Adult Local Bus ticket was charged 170
        // cents.
        assertEquals("830", String.valueOf(wallet.get("balanceincents")));

        // Moving the server clock 91 minutes puts it past the first 90-minute ticket, and refresh
        // then leads back to the method screen for a second purchase.
        server.state().advanceClock(91 * 60);
        tap(Strings.get(R.string.lbl_refresh));
        chooseFare("Local Bus");
        tap(Strings.get(R.string.lbl_buy));
        screen(TransitPaymentMethodActivity.class);
        tap(Strings.get(R.string.vw_validate_payment));
        screen(TransitValidationPaymentActivity.class);
        // Validating with an empty box must first show the input error; only then is the FULL500
        // code typed.
        tap(Strings.get(R.string.vw_validate_payment));
        shows(Strings.get(R.string.vw_input_error_message));
        tap(Strings.get(R.string.ok));
        type(R.id.validationTextBox, "FULL500");
        tap(Strings.get(R.string.vw_validate_payment));
        TransitSessionActivity session = screen(TransitSessionActivity.class);
        riding(session);
        // The session details popup must name the validation code and where it was issued.
        tap(Strings.get(R.string.lbl_session_details));
        List<String> details = AppHost.visibleTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertTrue(details.toString(), details.contains("Validation FULL500 (Arena Box Office)"));
    }

    @Test
    public void buyTicketsForLaterThenActivateOne() {
        // Delayed sessions are enabled with a default of 0, so the bought ticket starts inactive;
        // the queued scan result lets the scan button go straight to ticket selection.
        server.state().setOperatorSetting("transit_delayed_session_enabled", "1");
        server.state().setOperatorSetting("transit_delayed_session_default_value", "0");
        CaptureActivity.setScanResult("1"); // the code at the stop: the Local Bus fare
        logIn();
        screen(MethodActivity.class);
        tap(Strings.get(R.string.lbl_scan_code));
        screen(SelectTicketActivity.class);
        tap(Strings.get(R.string.lbl_buy));
        TransitSessionActivity session = payByCard();
        shows(Strings.get(R.string.transit_sm_inactive_session) + " 1");
        // While inactive the session has no countdown, so the timer view is gone.
        assertEquals(View.GONE, session.findViewById(R.id.timerView).getVisibility());

        // Using the ticket asks for confirmation; after yes the same session becomes active and
        // its countdown runs.
        tap(Strings.get(R.string.lbl_use_ticket));
        shows(Strings.get(R.string.transit_sta_use_ticket_confirmation_message));
        tap(Strings.get(R.string.yes));
        shows(Strings.get(R.string.transit_sm_active_session) + " 1");
        riding(session);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void ticketBoughtOnAnotherInstallMovesHereOrIsDeclined() {
        // With the app-uuid check on, the ticket is tied to the installation id it was bought
        // under, here set to other-phone.
        server.state().setOperatorSetting("transit_security_app_uuid_enabled", "1");
        AppData.setString("INSTALLATION_ID", "other-phone");
        logIn();
        chooseFare("Local Bus");
        tap(Strings.get(R.string.lbl_buy));
        payByCard();

        // AppData.clear() also drops the server address, so it is set again to the local server
        // port before logging in as the new install.
        AppData.clear(); // this phone: a fresh install
        AppData.setString("VIRTUAL_BOX_URL", "127.0.0.1:" + server.port());
        Session.clear();
        logIn();
        screen(TransitSessionActivity.class);
        // Opening the active session on the new install shows the security update prompt;
        // declining leaves the session with its buttons hidden and only the transfer option.
        menu(Strings.get(R.string.transit_sm_active_session) + " 1");
        shows(Strings.get(R.string.transit_session_security_update_message));
        tap(Strings.get(R.string.tw_decline_title));
        TransitSessionActivity session = (TransitSessionActivity) host.current();
        shows(Strings.get(R.string.lbl_transfer_ticket));
        assertEquals(View.GONE, session.findViewById(R.id.buttonContainer).getVisibility());

        // Transferring and accepting moves the ticket here: the server's first transit record then
        // carries this install's id.
        tap(Strings.get(R.string.lbl_transfer_ticket));
        tap(Strings.get(R.string.tw_accept_title));
        riding(session);
        Map<String, Object> ride = ((List<Map<String, Object>>) server.state().accountData(parkerId).get("transit")).get(0);
        assertEquals(Utils.getInstallationId(), ride.get("app_uuid"));
    }

    @Test
    public void eligibilityDealsViewEnrolAndActivate() {
        logIn();
        screen(MethodActivity.class);
        menu(Strings.get(R.string.menu_profile));
        screen(ProfilePreviewActivity.class);
        tap(Strings.get(R.string.eligibility_available_deals));
        screen(EligibilitySystemActivity.class);
        shows("City College");
        shows("Discount: 50%");
        tap("ENROLL");
        screen(EligibilityAvailableDealActivity.class);
        shows("Enter your student ID number.");
        // Enrolment is tried three times: an empty id shows the input error, S9999 is refused and
        // S1001 is accepted.
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.eligibility_input_error_message));
        tap(Strings.get(R.string.ok));
        type(R.id.eligibilityIdentificationTextBox, "S9999");
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.eligibility_enrollment_failure_message));
        tap(Strings.get(R.string.ok));
        type(R.id.eligibilityIdentificationTextBox, "S1001");
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.eligibility_enroll_success_message));
        tap(Strings.get(R.string.no));

        // Two back presses return to the profile screen, so the deals list is opened again and now
        // offers ACTIVATE for the enrolled deal.
        host.back();
        host.back();
        tap(Strings.get(R.string.eligibility_available_deals));
        screen(EligibilitySystemActivity.class);
        shows("ACTIVATE");
        tap("ACTIVATE");
        tap(Strings.get(R.string.ok));
        // After activation the enrolled list is empty while the no-active-deals text is absent, so
        // the deal is listed as active.
        shows(Strings.get(R.string.eligibility_no_enrolled_deals));
        assertFalse(host.describe().contains(Strings.get(R.string.eligibility_no_active_deals)));
    }

    @Test
    public void emailRidingReceiptFromHistory() {
        logIn();
        chooseFare("Local Bus");
        tap(Strings.get(R.string.lbl_buy));
        riding(payByCard());
        // The clock moves past the ticket's 90 minutes so the ride has ended before history is
        // opened.
        server.state().advanceClock(91 * 60);
        tap(Strings.get(R.string.lbl_refresh));
        screen(MethodActivity.class);
        menu(Strings.get(R.string.transit_rider_history));
        ListView list = screen(ParkerHistoryActivity.class).findViewById(R.id.parker_history_list);
        assertTrue(host.describe(), host.waitFor(() -> list.getChildCount() > 0, WAIT));
        // Clicks the first history row directly; the wait above makes sure a row has been laid
        // out.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        tap(Strings.get(R.string.lbl_email_receipt));
        // The confirmation is formatted with the account email and the company name, and the
        // server's first receipt must be of kind transit.
        shows(Strings.get(R.string.ph_receipt_sent_message, "rider@example.com", Strings.get(R.string.company_name)));
        assertEquals("transit", server.parking().receipts().get(0).get("kind"));
    }
}
