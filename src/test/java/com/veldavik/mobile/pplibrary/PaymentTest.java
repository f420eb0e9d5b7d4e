/*
 * Drives the app's payment screens end to end under Robolectric, against a server whose state the
 * tests seed and then read back. The helpers build on one another: logIn makes an account and goes
 * through e-mail verification and PIN entry, openPaymentMethods opens the side menu, and
 * openCardList and openAddCard go further to the card screens. press and choose find views by
 * their visible text with a recursive search. The tests check both what the screens show and the
 * account data the server keeps. Session.clear runs after every test, so the next one starts
 * without the previous one's session values.
 */
package com.veldavik.mobile.pplibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.activity.CardListActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.CardPreviewActivity;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.CodeVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.EmailVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.CardDetailActivity;
import com.veldavik.mobile.pplibrary.activity.CreatePinActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.pplibrary.activity.PaymentMethodActivity;
import com.veldavik.mobile.pplibrary.activity.PaypalLoginActivity;
import com.veldavik.mobile.pplibrary.activity.ValidationPaymentActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.standin.host.AppHost;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTest {
    /**
     * Credentials of the account logIn() creates; the tests that read the server through
     * parkerId(EMAIL) depend on that account having this address.
     */
    private static final String EMAIL = "pat@example.com";
    private static final String PIN = "2468";

    /** Taps the clickable view showing this text (where a title shows the same text). */
    private void press(String text) {
        // The search starts at the current activity's decor view, which does not hold a dialog's
        // window. Requiring a clickable view skips a title TextView that shows the same text.
        View view = find(host.current().getWindow().getDecorView(), text, true);
        assertNotNull("No button shows \"" + text + "\":\n" + host.describe(), view);
        // host.settle() follows every simulated click here, and callers look at the screen only
        // after it.
        view.performClick();
        host.settle();
    }

    /** Taps the row of a list (on the screen or a dialog over it) that shows this text. */
    private void choose(String text) {
        // A showing dialog takes precedence over the activity, so a list in an alert or a menu
        // dialog is searched instead of the screen beneath it.
        View root = AppHost.showingDialog() != null ? AppHost.showingDialog().getWindow().getDecorView()
                : host.current().getWindow().getDecorView();
        // The matched text need not be clickable, because the click goes to the row found below.
        View row = find(root, text, false);
        assertNotNull("No row shows \"" + text + "\":\n" + host.describe(), row);
        // Climbs from the matched text view to the direct child of the enclosing AdapterView,
        // since that child is the row getPositionForView expects.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick reaches the list's item listener the way a tap on the row would,
        // passing the row's position and adapter id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    /**
     * Depth-first search for the first visible TextView whose trimmed text equals text, ignoring
     * case; Buttons match too, because Button extends TextView. A view that is not VISIBLE hides
     * its whole subtree. With clickable set, a matching but unclickable view is passed over and
     * the search goes on.
     */
    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)
                && (!clickable || view.isClickable())) {
            return view;
        }
        // Putting the instanceof test in the loop condition ends the loop at once for a view that
        // is not a group. Children are searched in index order, so the earliest match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void clearSession() {
        // Session is used through static calls, so its values, such as the billing type id, would
        // carry into the next test unless they are cleared here.
        Session.clear();
    }

    /** Set-up: an account with a PIN, logged in through the app's e-mail login. */
    private String logIn() {
        server.state().createAccount(null, null, EMAIL, PIN);
        return logIn(EMAIL, PIN);
    }

    /**
     * Returns the parker id the server holds for email, read after sign-in; it is not compared
     * with the id the app stored.
     */
    private String logIn(String email, String pin) {
        logInUpToPin(email);
        type(R.id.pinTextBox, pin);
        press(Strings.get(R.string.lbl_sign_in));
        return server.state().parkerId(email);
    }

    /** The app's e-mail login up to the PIN screen. */
    private void logInUpToPin(String email) {
        toLoginMethods(SplashActivity.class);
        tap(Strings.get(R.string.lbl_use_email));
        screen(EmailVerificationActivity.class);
        type(R.id.emailTextBox, email);
        tap(Strings.get(R.string.lbl_send_code));
        tap(Strings.get(R.string.yes));
        screen(CodeVerificationActivity.class);
        // The code may not yet be on the server when the code screen opens, so the test waits up
        // to WAIT before reading it.
        assertTrue(host.waitFor(() -> server.state().lastVerificationCode(email) != null, WAIT));
        type(R.id.codeTextBox, server.state().lastVerificationCode(email));
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.cvw_verify_success_title));
        tap(Strings.get(R.string.ok));
        screen(LoginActivity.class);
    }

    private void openPaymentMethods() {
        // Waits until the current screen has a menu button and is no longer LoginActivity, so the
        // click lands on the post-login screen.
        assertTrue(host.describe(), host.waitFor(() -> host.current().findViewById(R.id.menuImageView) != null
                && !(host.current() instanceof LoginActivity), WAIT));
        host.current().findViewById(R.id.menuImageView).performClick();
        host.settle();
        // choose is used because the menu shows its entries as list rows.
        choose(Strings.get(R.string.menu_payment_methods));
        screen(CardPreviewActivity.class);
    }

    /** Types a card into the add-card screen: number, expiry (month index, years from now), ZIP and CVV. */
    private void enterCard(String number, int month, int yearsAhead, String zip, String cvv) {
        // The spinners are set by position, not by value. forgotPinConfirmTheCardOnFile passes
        // 2034 minus the current year, so it treats year position 0 as the current year.
        type(R.id.cardNumberTextBox, number);
        ((Spinner) host.current().findViewById(R.id.monthSpinner)).setSelection(month);
        ((Spinner) host.current().findViewById(R.id.yearSpinner)).setSelection(yearsAhead);
        type(R.id.zipCodeTextBox, zip);
        type(R.id.cvvTextBox, cvv);
    }

    /** Enters the card, saves, and closes the alert titled title that refuses it. */
    private void saveCard(String number, int month, int yearsAhead, String zip, String cvv, String title) {
        // Expects the save to be refused: it waits for the alert title and dismisses the alert,
        // leaving the add-card form open for the next attempt.
        enterCard(number, month, yearsAhead, zip, cvv);
        press(Strings.get(R.string.lbl_save));
        shows(title);
        tap(Strings.get(R.string.ok));
    }

    private void openCardList() {
        openPaymentMethods();
        tap(Strings.get(R.string.pma_list_cards_title));
        screen(CardListActivity.class);
    }

    private void openAddCard() {
        logIn();
        openCardList();
        tap(Strings.get(R.string.cau_add_window_title));
        screen(CardUpdateActivity.class);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> cardsOnFile(String parkerId) {
        // The unchecked casts rely on paymentmethods being a map whose cards entry is a list of
        // card maps.
        return (List<Map<String, Object>>) ((Map<String, Object>) server.state().accountData(parkerId).get("paymentmethods")).get("cards");
    }

    @Test
    public void addACard() {
        openAddCard();
        enterCard("5555555555554444", 5, 2, "28202", "123");
        // The screen groups the number in fours and fills the card name from the card type and the
        // last four digits, as these two checks show.
        assertEquals("5555 5555 5555 4444", text(R.id.cardNumberTextBox));
        assertEquals("Mastercard-4444", text(R.id.cardNameTextBox));
        // Overwrites the generated name, so the saved name field can be told apart from the
        // default.
        type(R.id.cardNameTextBox, "Work");
        press(Strings.get(R.string.lbl_save));

        screen(CardListActivity.class);
        shows("Work");
        // get(0) is the new card, because openAddCard started from a fresh account with no cards.
        Map<String, Object> card = cardsOnFile(server.state().parkerId(EMAIL)).get(0);
        assertEquals("Mastercard", card.get("cardtype"));
        assertEquals("4444", card.get("tail"));
        assertEquals("Work", card.get("name"));
    }

    @Test
    public void addACardRefusesWhatTheCodeChecks() {
        // Limits the accepted card types to two, so a later number of another type gets the
        // not-accepted title instead of the invalid-card one.
        server.state().setOperatorSetting("acceptedcardtypes", "visa,mastercard");
        openAddCard();
        // Eleven digits are refused as an invalid card.
        saveCard("41111111111", 5, 2, "28202", "123", Strings.get(R.string.pa_invalid_card_title));
        saveCard("378282246310005", 5, 2, "28202", "1234", Strings.get(R.string.cpa_card_not_accepted_title));
        // Skipped while Calendar.MONTH is 0, since month position 0 in year position 0 is only in
        // the past after the first month of the year.
        if (Calendar.getInstance().get(Calendar.MONTH) > 0) {
            saveCard("4111111111111111", 0, 0, "28202", "123", Strings.get(R.string.pa_invalid_card_title));
        }
        // An empty ZIP and then an empty CVV each raise their own alert.
        saveCard("4111111111111111", 5, 2, "", "123", Strings.get(R.string.pa_invalid_zip_title));
        saveCard("4111111111111111", 5, 2, "28202", "", Strings.get(R.string.pa_invalid_cvv_title));

        // After every refusal the form stays open and the server holds no card.
        assertTrue(host.current() instanceof CardUpdateActivity);
        assertTrue(cardsOnFile(server.state().parkerId(EMAIL)).isEmpty());
    }

    @Test
    public void scanACard() {
        // The scan result is set before the scan button is tapped, and it is reset in finally so a
        // failing step cannot leave it for later tests.
        CardIOActivity.setScanResult(new CreditCard("4012888888881881", 11, Calendar.getInstance().get(Calendar.YEAR) + 3, null, null, null));
        try {
            openAddCard();
            host.current().findViewById(R.id.scanButtonLayout).performClick();
            host.settle();
        } finally {
            CardIOActivity.setScanResult(null);
        }
        screen(CardUpdateActivity.class);
        assertEquals("4012 8888 8888 1881", text(R.id.cardNumberTextBox));
        // The 11 is boxed to an Integer, so this passes only if the spinner's selected item is the
        // Integer 11 itself, not position 11.
        assertEquals(11, ((Spinner) host.current().findViewById(R.id.monthSpinner)).getSelectedItem());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 3, ((Spinner) host.current().findViewById(R.id.yearSpinner)).getSelectedItem());
    }

    @Test
    public void setTheDefaultCardAndDeleteACard() {
        server.state().createAccount(null, null, EMAIL, PIN);
        String parkerId = server.state().parkerId(EMAIL);
        // Two cards are seeded; the id of the second one is kept, because it is the card made
        // default below.
        server.state().addCard(parkerId, "4111111111111111", "12", "2034");
        String second = server.state().addCard(parkerId, "5555555555554444", "6", "2033");
        logIn(EMAIL, PIN);
        openCardList();
        String row = Strings.get(R.string.ph_card_info, "Mastercard", "4444");
        shows(row);
        // Exactly one row carries the default label before anything is changed.
        assertEquals(1, Collections.frequency(AppHost.visibleTexts(host.current().getWindow().getDecorView()), Strings.get(R.string.lbl_default_card)));
        choose(row);

        screen(CardDetailActivity.class);
        assertEquals(row + " - 6/2033", text(R.id.cdaCardDescription));
        ToggleSetting makeDefault = host.current().findViewById(R.id.cdaMakeDefaultToggleSetting);
        makeDefault.getToggleSwitch().findViewById(R.id.switchContainer).performClick();
        // The new default is confirmed by its id moving to the front of the server's card list.
        assertTrue(host.waitFor(() -> second.equals(cardsOnFile(parkerId).get(0).get("cardid")), WAIT));

        press(Strings.get(R.string.ccd_delete));
        tap(Strings.get(R.string.yes));
        screen(CardListActivity.class);
        // The deletion is checked on the server first, and the last check waits for the deleted
        // row to leave the screen instead of asserting at once.
        assertTrue(host.waitFor(() -> cardsOnFile(parkerId).size() == 1, WAIT));
        assertEquals("1111", cardsOnFile(parkerId).get(0).get("tail"));
        shows(Strings.get(R.string.ph_card_info, "Visa", "1111"));
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains(row), WAIT));
    }

    /** Plays the PayPal web page in the screen's WebView: loads it from the stand-in and follows its redirect. */
    private void browsePaypalPage() throws IOException {
        WebView web = screen(PaypalLoginActivity.class).findViewById(R.id.paypalWebView);
        String page;
        // Fetches, over a URL connection, the page the WebView was last told to load; the \A
        // delimiter makes next() return the whole stream as one string.
        try (Scanner in = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            page = in.useDelimiter("\\A").next();
        }
        // Takes the first url= value up to its closing quote and turns each &amp; back into &, so
        // a=1&amp;b=2 becomes a=1&b=2. The result goes to the screen's WebViewClient as if the
        // WebView were following the redirect.
        Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, redirect.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1).replace("&amp;", "&"));
        host.settle();
    }

    @Test
    public void linkAndUnlinkPaypal() throws IOException {
        String parkerId = logIn();
        openPaymentMethods();
        tap(Strings.get(R.string.payment_method_paypal));
        browsePaypalPage();
        screen(CardPreviewActivity.class);
        shows(Strings.get(R.string.paypal_add_access_denied));
        tap(Strings.get(R.string.ok));
        // In the first pass the server does not approve, so the app reports access denied and the
        // account stays unlinked.
        assertEquals(false, server.state().accountData(parkerId).get("paypalapproved"));

        server.state().setPaypalApproves(true);
        tap(Strings.get(R.string.payment_method_paypal));
        browsePaypalPage();
        shows(Strings.get(R.string.paypal_add_success));
        tap(Strings.get(R.string.ok));
        assertEquals(true, server.state().accountData(parkerId).get("paypalapproved"));

        // While a session paid by PayPal runs, PayPal stays linked.
        server.state().addVehicle(parkerId, "PP100", "NC", "Van", "0");
        menu(Strings.get(R.string.menu_park));
        parkInZone101("PP100 (NC) - Van");
        screen(PaymentMethodActivity.class);
        // Paying this session through PayPal is what makes the unlink attempt below fail with the
        // ongoing-session error.
        host.current().findViewById(R.id.paypalButton).performClick();
        host.settle();
        shows(Strings.get(R.string.csa_please_confirm));
        tap(Strings.get(R.string.yes));
        screen(SessionActivity.class);
        openPaymentMethods();
        tap(Strings.get(R.string.payment_method_paypal));
        tap(Strings.get(R.string.yes));
        shows(Strings.get(R.string.paypal_ongoing_session_error));
        tap(Strings.get(R.string.ok));
        assertEquals(true, server.state().accountData(parkerId).get("paypalapproved"));

        // Moves the server clock by 3700, just over the 3600 seconds in an hour, so the one-hour
        // session is over and the next unlink goes through.
        server.state().advanceClock(3700);
        tap(Strings.get(R.string.payment_method_paypal));
        shows(Strings.get(R.string.cpa_remove_paypal_message));
        tap(Strings.get(R.string.yes));
        // Waits for the app's stored flag to clear before checking that the server agrees.
        assertTrue(host.waitFor(() -> !AppData.getBoolean("PAYPAL_APPROVED"), WAIT));
        assertEquals(false, server.state().accountData(parkerId).get("paypalapproved"));
    }

    /** Logs in the seeded demo parker (a card and a vehicle) and chooses 1 hour in zone 101. */
    private void parkForAnHour() {
        // No account is created here, so this login works only with the account already on the
        // server.
        logIn("demo@example.com", "1234");
        parkInZone101("DEMO123 (NC) - Blue hatchback");
    }

    /** Chooses 1 hour in zone 101 for this vehicle. */
    private void parkInZone101(String vehicle) {
        screen(ZoneActivity.class);
        type(R.id.zoneTextBox, "101");
        press(Strings.get(R.string.lbl_next));
        shows(vehicle);
        choose(vehicle);
        // The price text is matched exactly, so a different rate for zone 101 or a different price
        // format breaks every test that parks.
        shows("1 hr - $2.35");
        press("1 hr - $2.35");
    }

    @Test
    public void chooseHowToPayBeforeParking() throws IOException {
        // use_default_card is 0 here, and the test expects the payment-method screen to open after
        // parking.
        server.state().setOperatorSetting("use_default_card", "0");
        // A second account owns the family and its wallet; the demo parker joins as a member, so
        // the family option has an account to offer.
        String owner = server.state().createAccount("+1", "5555550177", null, "1111");
        server.state().addCard(owner, "4111111111111111", "12", "2034");
        String family = server.state().createFamily(owner, "Home", server.state().addWallet(owner, "1", 2000), "owner@example.com");
        server.state().addFamilyMember(family, server.state().parkerId("demo@example.com"));
        parkForAnHour();

        screen(PaymentMethodActivity.class);
        // Each option is opened and backed out of in turn to check where it leads, and only then
        // is a card chosen.
        press(Strings.get(R.string.lbl_zone_cash));
        screen(ZoneCashAccountListActivity.class);
        host.back();
        press(Strings.get(R.string.menu_family_accounts));
        screen(FamilyAccountSelectActivity.class);
        host.back();
        host.current().findViewById(R.id.paypalButton).performClick();
        host.settle();
        screen(PaypalLoginActivity.class);
        host.back();
        press(Strings.get(R.string.lbl_credit_card));
        screen(CardListActivity.class);
        String card = Strings.get(R.string.ph_card_info, "Visa", "1111");
        shows(card);
        choose(card);
        screen(PaymentMethodActivity.class);
        shows(Strings.get(R.string.csa_please_confirm));
        // Choosing a card leaves billing type id 1 in Session.
        assertEquals("1", Session.getBillingTypeId());
    }

    @Test
    public void theOnlyWayToPayIsPickedByItself() {
        // Turns off the default card and three ways to pay. Parking then goes straight to
        // ValidationPaymentActivity with no choice screen, and billing type id 3 is set.
        for (String setting : new String[]{"use_default_card", "zonecashenabled", "cardbillingenabled", "paypalenabled"}) {
            server.state().setOperatorSetting(setting, "0");
        }
        parkForAnHour();
        screen(ValidationPaymentActivity.class);
        assertEquals("3", Session.getBillingTypeId());
    }

    @Test
    public void forgotPinConfirmTheCardOnFile() {
        server.state().createAccount(null, null, EMAIL, PIN);
        server.state().addCard(server.state().parkerId(EMAIL), "4111111111111111", "12", "2034");
        logInUpToPin(EMAIL);
        // On an account with a card, forgot PIN leads to confirming that card before a new PIN can
        // be made.
        press(Strings.get(R.string.lbl_forgot_pin));
        shows(Strings.get(R.string.lw_reset_pin_title));
        tap(Strings.get(R.string.ok));

        screen(CardUpdateActivity.class);
        // The prompt names the seeded card's last four digits.
        assertEquals(Strings.get(R.string.cau_pinreset_text, "1111"), text(R.id.pinResetText));
        // Month position 11 and year position 2034 minus the current year are meant to reproduce
        // the seeded 12/2034 expiry; with the current year four below 2034, the year position is
        // 4.
        enterCard("4111111111111111", 11, 2034 - Calendar.getInstance().get(Calendar.YEAR), "28202", "123");
        press(Strings.get(R.string.cau_review_and_continue));
        shows(Strings.get(R.string.pa_success_message));
        tap(Strings.get(R.string.ok));

        screen(CreatePinActivity.class);
        type(R.id.pinTextBox, "9753");
        type(R.id.confirmPinTextBox, "9753");
        press(Strings.get(R.string.cpw_reset_pin));
        shows(Strings.get(R.string.cpw_success_title));
        tap(Strings.get(R.string.ok));
        screen(ZoneActivity.class);
    }
}
