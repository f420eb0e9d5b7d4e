/*
 * Tests the app's sign-up, login and first-launch screens end to end, each test starting from
 * SplashActivity and checking the screens, dialog texts and values saved in AppData. Most tests
 * verify a phone or e-mail address with the code the server recorded for it. toLogin makes an
 * account with PIN 2468 and verifies its phone, which leaves LoginActivity open. signIn and
 * createPin then type PINs and press their buttons by id. landed confirms the zone-entry screen
 * and the logged-in flag.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.pplibrary.activity.CodeVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.CountrySelectionActivity;
import com.veldavik.mobile.pplibrary.activity.CreatePinActivity;
import com.veldavik.mobile.pplibrary.activity.EmailVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.MobileVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.PrivacyActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.TermsActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.standin.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignUpLoginTest extends AppTest {
    private static final String PHONE = "7045550123";

    /**
     * Calls loadedCountries after the launch, then continues to the welcome screen and returns
     * that screen for tests that reach into its views.
     */
    private WelcomeActivity welcome() {
        host.launch(SplashActivity.class);
        loadedCountries();
        tap(Strings.get(R.string.continueword));
        return screen(WelcomeActivity.class);
    }

    /**
     * Matches a dialog by its formatted message; args fill the resource's placeholders, as with
     * the 1 passed for the wrong-PIN warning.
     */
    private void showsDialog(int message, Object... args) {
        shows(Strings.get(message, args));
    }

    private void textMe(String phone) {
        type(R.id.phoneTextBox, phone);
        tap(Strings.get(R.string.lbl_text_me));
    }

    /** Phone (the method screen already open), text me, the code the stand-in sent. */
    private void verifyPhone() {
        // Ends on whatever follows verification: PIN creation for a new number, or a success
        // dialog for a number that already has an account.
        tap(Strings.get(R.string.lbl_use_phone));
        screen(MobileVerificationActivity.class);
        textMe(PHONE);
        tap(Strings.get(R.string.yes));
        screen(CodeVerificationActivity.class);
        // The code is read as soon as the code screen opens, with no wait for it.
        type(R.id.codeTextBox, server.state().lastVerificationCode(PHONE));
        tap(Strings.get(R.string.lbl_verify));
    }

    private void createPin(String pin, String confirm) {
        type(R.id.pinTextBox, pin);
        type(R.id.confirmPinTextBox, confirm);
        // The button is pressed by id, not by its text.
        host.current().findViewById(R.id.createPinButton).performClick();
        host.settle();
    }

    /** Verified as the returning user of an account with PIN 2468, on LoginActivity. */
    private String toLogin() {
        // The account exists before verification, so verifying PHONE leads to the success dialog
        // and then LoginActivity instead of PIN creation.
        String parkerId = server.state().createAccount("+1", PHONE, null, "2468");
        toLoginMethods(SplashActivity.class);
        verifyPhone();
        showsDialog(R.string.cvw_verify_success);
        tap(Strings.get(R.string.ok));
        screen(LoginActivity.class);
        return parkerId;
    }

    private void signIn(String pin) {
        type(R.id.pinTextBox, pin);
        host.current().findViewById(R.id.signInButton).performClick();
        host.settle();
    }

    private void landed() {
        // The expected landing screen is whatever class ViewUtils.getZoneEntryClass returns.
        screen(ViewUtils.getZoneEntryClass().asSubclass(Activity.class));
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
    }

    @Test
    public void signUpWithPhoneNumber() {
        toLoginMethods(SplashActivity.class);
        // A PIN account verified on this phone before left its flag; the new account still gets a PIN made.
        AppData.setBoolean("HAS_PIN", true);
        verifyPhone();
        screen(CreatePinActivity.class);
        createPin("1357", "1357");
        showsDialog(R.string.cpw_account_created_message);
        tap(Strings.get(R.string.ok));

        landed();
        String parkerId = server.state().parkerId(PHONE);
        assertNotNull(parkerId);
        assertEquals(parkerId, AppData.getString("PARKER_ID"));
    }

    @Test
    public void signUpWithEmailAddress() {
        toLoginMethods(SplashActivity.class);
        tap(Strings.get(R.string.lbl_use_email));
        screen(EmailVerificationActivity.class);
        type(R.id.emailTextBox, "ann@example.com");
        tap(Strings.get(R.string.lbl_send_code));
        tap(Strings.get(R.string.yes));
        screen(CodeVerificationActivity.class);
        type(R.id.codeTextBox, server.state().lastVerificationCode("ann@example.com"));
        tap(Strings.get(R.string.lbl_verify));
        screen(CreatePinActivity.class);
        createPin("1357", "1357");
        showsDialog(R.string.cpw_account_created_message);
        tap(Strings.get(R.string.ok));

        landed();
        assertEquals(server.state().parkerId("ann@example.com"), AppData.getString("PARKER_ID"));
    }

    @Test
    public void signUpRejectsMalformedInput() {
        toLoginMethods(SplashActivity.class);
        tap(Strings.get(R.string.lbl_use_email));
        screen(EmailVerificationActivity.class);
        // Sending with the e-mail box empty raises the empty-email alert.
        tap(Strings.get(R.string.lbl_send_code));
        showsDialog(R.string.evw_empty_email);
        tap(Strings.get(R.string.ok));
        type(R.id.emailTextBox, "ann@example");
        tap(Strings.get(R.string.lbl_send_code));
        showsDialog(R.string.evw_invalid_format);
        tap(Strings.get(R.string.ok));
        host.back();

        tap(Strings.get(R.string.lbl_use_phone));
        screen(MobileVerificationActivity.class);
        // Five digits are refused as a phone number.
        textMe("70455");
        showsDialog(R.string.mvw_invalid_format);
        tap(Strings.get(R.string.ok));
        textMe(PHONE);
        tap(Strings.get(R.string.yes));
        screen(CodeVerificationActivity.class);
        String code = server.state().lastVerificationCode(PHONE);
        // Types a code that surely differs from the real one: 001 if the real code is 000,
        // otherwise 000.
        type(R.id.codeTextBox, code.equals("000") ? "001" : "000");
        tap(Strings.get(R.string.lbl_verify));
        showsDialog(R.string.cvw_invalid_code_message);
        tap(Strings.get(R.string.ok));
        type(R.id.codeTextBox, code);
        tap(Strings.get(R.string.lbl_verify));

        screen(CreatePinActivity.class);
        // Mismatched PINs, and then a three-digit PIN, are each refused.
        createPin("1357", "1358");
        showsDialog(R.string.cpw_try_again_message);
        tap(Strings.get(R.string.ok));
        createPin("135", "135");
        showsDialog(R.string.cpw_no_pin_message);
        tap(Strings.get(R.string.ok));
        assertTrue(host.current() instanceof CreatePinActivity);
        // The server has no parker id for the number, so the refused PINs created no account.
        assertEquals(null, server.state().parkerId(PHONE));
    }

    @Test
    public void returningUserLogsInWithPin() {
        String parkerId = toLogin();
        signIn("2468");

        landed();
        assertEquals(parkerId, AppData.getString("PARKER_ID"));
    }

    @Test
    public void wrongPinWarnsThenLocks() {
        String parkerId = toLogin();
        // Three wrong PINs give an error, then a warning formatted with 1, then the locked
        // message.
        signIn("1111");
        showsDialog(R.string.lw_error_message);
        tap(Strings.get(R.string.ok));
        signIn("1111");
        showsDialog(R.string.lw_warning_message, 1);
        tap(Strings.get(R.string.ok));
        signIn("1111");
        showsDialog(R.string.lw_locked_message);
        tap(Strings.get(R.string.ok));

        // The lock is recorded on the server, so the correct PIN typed afterwards is still refused
        // with the locked message.
        assertTrue(host.waitFor(() -> Boolean.TRUE.equals(server.state().accountData(parkerId).get("pinlocked")), WAIT));
        signIn("2468");
        showsDialog(R.string.lw_locked_message);
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void stayLoggedInLogsInAtNextLaunch() {
        toLogin();
        // Turns on auto-login by clicking the switch container inside the toggle before signing
        // in.
        host.current().findViewById(R.id.autoLoginToggleSetting).findViewById(R.id.switchContainer).performClick();
        signIn("2468");
        landed();

        // With the logged-in flag removed, the next launch has only the saved auto-login state to
        // land on again.
        AppData.remove("USER_IS_LOGGED_IN");
        host.launch(SplashActivity.class);
        landed();

        AppData.setString("PIN", "1111"); // the saved PIN no longer holds
        host.launch(SplashActivity.class);
        screen(LoginActivity.class);
        // A saved PIN that no longer works is removed and auto-login is turned off, so the user
        // must sign in by hand.
        assertFalse(AppData.has("PIN"));
        assertFalse(AppData.getBoolean("LOGIN_AUTOMATICALLY"));
    }

    @Test
    public void forgotPinBypassSetsNewPin() {
        toLogin();
        tap(Strings.get(R.string.lbl_forgot_pin));
        // For this account, which has no card, forgot PIN shows the bypass message and goes
        // straight to PIN creation.
        showsDialog(R.string.pin_reset_bypass_message);
        tap(Strings.get(R.string.continueword));
        screen(CreatePinActivity.class);
        createPin("9753", "9753");
        showsDialog(R.string.cpw_success_message);
        tap(Strings.get(R.string.ok));

        landed();
    }

    @Test
    public void logInWithFacebook() throws Exception {
        // Sets the identity the Facebook login returns; finally logs out and clears it so it
        // cannot reach other tests.
        LoginManager.setLocalIdentity(new JSONObject().put("id", "fb4711").put("first_name", "Ann")
                .put("last_name", "Lee").put("email", "ann@example.com"));
        try {
            toLoginMethods(SplashActivity.class);
            host.current().findViewById(R.id.fbLoginButton).performClick();
            host.settle();

            landed();
            // The server finds the account by the Facebook id fb4711.
            assertEquals(server.state().parkerId("fb4711"), AppData.getString("PARKER_ID"));
            assertTrue(AppData.getBoolean("LOGGED_IN_THROUGH_FB"));
        } finally {
            LoginManager.getInstance().logOut();
            LoginManager.setLocalIdentity(null);
        }
    }

    @Test
    public void termsAndPrivacyOpenFromWelcomeAndDecliningStays() throws Exception {
        welcome();
        tap(Strings.get(R.string.ws_terms));
        // Each page is checked against its title string, and back returns to the welcome screen.
        assertPage(screen(TermsActivity.class).findViewById(R.id.termsWebView), Strings.get(R.string.menu_terms));
        host.back();
        tap(Strings.get(R.string.term_update_privacy_link));
        assertPage(screen(PrivacyActivity.class).findViewById(R.id.privacyWebView), Strings.get(R.string.privacy_window_title));
        host.back();

        // Trying to sign up before accepting the terms raises the decline alert, which names the
        // company.
        tap(Strings.get(R.string.lbl_sign_up_log_in));
        showsDialog(R.string.ta_decline_alert, Strings.get(R.string.company_name));
        tap(Strings.get(R.string.tw_decline_title));
        assertTrue(host.current() instanceof WelcomeActivity);
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
    }

    @Test
    public void hiddenServerModeSwitchStoresModeAndRestarts() {
        View parent = welcome().findViewById(R.id.parent);
        // Two long presses on the root layout reveal the server mode spinner.
        parent.performLongClick();
        parent.performLongClick();
        Spinner modes = host.current().findViewById(R.id.serverModeSpinner);
        assertEquals(View.VISIBLE, modes.getVisibility());
        // TERMS_ACCEPTED is set first, so the last check shows that switching mode clears it.
        AppData.setBoolean("TERMS_ACCEPTED", true);
        // Selecting position 2 opens a dialog whose text field is given the local server's host
        // and port.
        modes.setSelection(2);
        host.settle();
        ((TextView) AppHost.showingDialog().findViewById(R.id.textField)).setText("127.0.0.1:" + server.port());
        tap(Strings.get(R.string.ok));

        screen(CountrySelectionActivity.class);
        // Spinner position 2 is stored as mode 3, one above the position.
        assertEquals(3, AppData.getInt("SERVER_MODE"));
        assertEquals("127.0.0.1:" + server.port(), AppData.getString("VIRTUAL_BOX_URL"));
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
    }
}
