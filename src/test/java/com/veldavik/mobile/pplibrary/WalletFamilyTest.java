/*
 * Drives the app's wallet and family-account screens end to end, through the screens a user would
 * open. Each test seeds accounts, cards, wallets and families into the server state. It then signs
 * in through the splash and PIN screens, taps through the UI, and checks both what the screens
 * show and what the server state holds afterwards. The helpers answer, press, found and pick
 * locate views by their visible text and poll through host.waitFor, so that replies landing on the
 * main looper can arrive first; walk is the traversal of visible views that found and pick share.
 * logIn must follow account for the same e-mail, because it reads the parker id and verification
 * key that account created.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.activity.FamilyAccountCreateActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountDetailsActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountEditActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountInviteActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountManageActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountManageMemberActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.pplibrary.activity.JoinFamilyAccountActivity;
import com.veldavik.mobile.pplibrary.activity.JoinFamilyAccountSuccessActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashOfferListActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.standin.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Wallets (zone cash) and family accounts, reached from the launcher as a user reaches them. */
public class WalletFamilyTest extends AppTest {

    @After
    public void clearSession() {
        Session.clear();
    }

    /**
     * Builds expected texts from the same string resources the app uses, with format arguments,
     * e.g. s(R.string.zch_current_balance_label, "$8.15").
     */
    private static String s(int id, Object... args) {
        return Strings.get(id, args);
    }

    /** Waits for a dialog showing the message, then taps its button. */
    private void answer(String message, String button) {
        // Both conditions sit inside the polled lambda because the dialog may not exist yet when
        // answer is called. The message must equal one whole trimmed text, since contains on the
        // list compares full strings, not substrings. On timeout the assertion prints
        // host.describe(), so the failure shows the actual screen.
        assertTrue(host.describe(), host.waitFor(() -> AppHost.showingDialog() != null
                && AppHost.visibleTexts(AppHost.showingDialog().getWindow().getDecorView()).contains(message), WAIT));
        tap(button);
    }

    /** Clicks the button showing the text (where a title shows the same text). */
    private void press(String text) {
        // Only the first match is clicked. Requiring isClickable keeps a title or label with the
        // same text from being taken for the button.
        found(text).performClick();
        host.settle();
    }

    /** Waits for a clickable view on the screen showing the text. */
    private View found(String text) {
        // The list is cleared at each poll, so a poll that runs after the screen has changed never
        // keeps views from an earlier activity.
        List<View> found = new ArrayList<>();
        host.waitFor(() -> {
            found.clear();
            // current() is null before any activity has started; the poll then reports nothing
            // found and keeps waiting.
            if (host.current() != null) {
                walk(host.current().getWindow().getDecorView(), v -> {
                    // Matching compares the whole trimmed text, ignoring case, so "Next" matches
                    // "NEXT " but not "Next step".
                    if (v instanceof TextView && v.isClickable() && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
                        found.add(v);
                    }
                });
            }
            return !found.isEmpty();
        }, WAIT);
        // waitFor's result is ignored here; this check supplies the failure message with the
        // screen dump instead.
        assertFalse("No \"" + text + "\":\n" + host.describe(), found.isEmpty());
        return found.get(0);
    }

    /** Taps the row showing the text of a list on the screen or in a dialog (the side menu), scrolled to or not. */
    private void pick(String text) {
        // lists and position are written from inside the lambda. They are a list and a one-element
        // array because a lambda cannot reassign a local variable.
        List<AdapterView<?>> lists = new ArrayList<>();
        int[] position = {-1};
        assertTrue("No row \"" + text + "\":\n" + host.describe(), host.waitFor(() -> {
            Dialog dialog = AppHost.showingDialog();
            lists.clear();
            // When a dialog shows, its window is searched instead of the activity's, so the side
            // menu's list is found while it is open. With no activity at all, walk gets null and
            // visits nothing.
            walk(host.current() == null ? null : (dialog != null ? dialog.getWindow() : host.current().getWindow()).getDecorView(), v -> {
                if (v instanceof AdapterView) {
                    lists.add((AdapterView<?>) v);
                }
            });
            for (AdapterView<?> list : lists) {
                // Each row is built afresh with getView(i, null, list), so rows scrolled out of
                // sight are still found. The null-adapter check skips lists that have no adapter
                // yet.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (AppHost.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                        // The matching list is stored in slot 0 so that the code after the wait
                        // can read it. The first list with a matching row wins.
                        lists.set(0, list);
                        position[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, WAIT));
        // This is reached only after a row was found, because the assertion above fails otherwise.
        // performItemClick gets a freshly built row view, its position and the adapter's id for
        // that position.
        AdapterView<?> list = lists.get(0);
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], list.getItemIdAtPosition(position[0]));
        host.settle();
    }

    /** Visits the visible views under view. */
    private static void walk(View view, Consumer<View> visit) {
        // An invisible or gone view is skipped together with all its children, so texts under a
        // hidden container are never matched.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            visit.accept(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), visit);
            }
        }
    }

    /** An account on the stand-in with PIN 1234 and a Visa card on file; returns its parker id. */
    private String account(String email) {
        // The card number ends in 1111, which is where "Visa ending in 1111" and the Visa tail
        // checked in the tests come from.
        String parkerId = server.state().createAccount(null, null, email, "1234");
        server.state().addCard(parkerId, "4111111111111111", "12", "2034");
        return parkerId;
    }

    /** Signs in with the PIN, the e-mail address verified as the app's code check stores it. */
    private void logIn(String email) {
        String parkerId = server.state().parkerId(email);
        // These values are stored before SplashActivity launches. The app therefore starts with
        // this e-mail, parker id and verification key, and with a PIN marked as set, and the next
        // step expects the PIN screen.
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parkerId));
        AppData.setString("EMAIL_ADDRESS", email);
        AppData.setString("PARKER_ID", parkerId);
        AppData.setBoolean("HAS_PIN", true);
        host.launch(SplashActivity.class);
        screen(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        press(s(R.string.lbl_sign_in));
        // Sign-in counts as done only once USER_IS_LOGGED_IN is set and the top activity is no
        // longer LoginActivity, so the next step never acts on the PIN screen.
        assertTrue(host.describe(), host.waitFor(() -> AppData.getBoolean("USER_IS_LOGGED_IN")
                && host.current() != null && !(host.current() instanceof LoginActivity), WAIT));
    }

    /**
     * Reads the first zone-cash wallet from the account data, following paymentmethods, then
     * zonecash, then index 0. If any level is absent or the list is empty, the test fails with an
     * exception.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> wallet(String parkerId) {
        return ((List<Map<String, Object>>) ((Map<String, Object>) server.state().accountData(parkerId).get("paymentmethods")).get("zonecash")).get(0);
    }

    @Test
    public void buyWalletOfferWithCardShowsBalanceAndHistory() {
        String parkerId = account("buyer@example.com");
        logIn("buyer@example.com");
        // Park in zone 101: the payment step offers zone cash, where an offer can be bought.
        type(R.id.zoneTextBox, "101");
        press(s(R.string.lbl_next));
        press(s(R.string.lbl_add_vehicle));
        type(R.id.lpnBox, "ABC123");
        press(s(R.string.save_and_continue));
        press("1 hr - $2.35");
        answer(s(R.string.csa_change_payment_method), s(R.string.csa_change_payment_method));
        press(s(R.string.lbl_zone_cash));
        screen(ZoneCashAccountListActivity.class);
        press(s(R.string.lbl_buy_zone_cash));
        screen(ZoneCashOfferListActivity.class);
        press(s(R.string.lbl_buy));
        press(s(R.string.lbl_credit_card));
        pick("Visa ending in 1111");
        // The confirmation names two amounts, $10.00 and $10.50. The wallet afterwards holds the
        // second one, as the balance check below shows.
        answer(s(R.string.zco_buy_confirm, "$10.00", "$10.50"), s(R.string.yes));

        screen(ZoneCashAccountListActivity.class);
        shows(s(R.string.zcb_current_balance) + " $10.50");
        // The literal is 1050L because assertEquals(Object, Object) compares boxed values, and a
        // Long is never equal to an Integer 1050.
        assertEquals(1050L, wallet(parkerId).get("balanceincents"));

        // Pay the parking from the new wallet, then look at the wallet from the side menu.
        pick("Parking Wallet");
        // The message waited for is the button's own text, so this waits for any dialog with a Yes
        // button and taps it to pay from the wallet.
        answer(s(R.string.yes), s(R.string.yes));
        screen(SessionActivity.class);
        menu(s(R.string.menu_wallets));
        screen(ZoneCashDetailActivity.class);
        // Paying the one-hour rate leaves 10.50 - 2.35 = 8.15 in the wallet.
        shows(s(R.string.zcb_current_balance) + " $8.15");
        press(s(R.string.zcd_history));
        screen(ZoneCashHistoryActivity.class);
        shows(s(R.string.zch_current_balance_label, "$8.15"));
        View rows = host.current().findViewById(R.id.zone_cash_history_list);
        // The history rows are polled because they may arrive after the screen opens. Each
        // expected text must appear whole: the funding line's $10.00 and $10.50, and the parking
        // line's ($2.35) and $8.15 left.
        assertTrue(host.describe(), host.waitFor(() -> AppHost.visibleTexts(rows).containsAll(Arrays.asList(
                s(R.string.zch_funded), "$10.00", "$10.50", s(R.string.zch_parked), "($2.35)", "$8.15")), WAIT));
    }

    @Test
    public void walletDetailChangesFundingSourceAndRechargeSettings() {
        String parkerId = account("detail@example.com");
        // The Mastercard ending 4444 is the funding source to switch to. The wallet starts funded
        // by the Visa from account(), as the first shows check confirms.
        server.state().addCard(parkerId, "5555555555554444", "11", "2033");
        server.state().addWallet(parkerId, "1", 2000);
        logIn("detail@example.com");
        menu(s(R.string.menu_wallets));
        screen(ZoneCashDetailActivity.class);
        shows(Strings.getCardFriendlyName("Visa", "1111"));

        press(s(R.string.zcd_change_funding_source));
        press(s(R.string.lbl_credit_card));
        pick(s(R.string.ph_card_info, "Mastercard", "4444"));
        screen(ZoneCashDetailActivity.class);
        shows(Strings.getCardFriendlyName("Mastercard", "4444"));

        ToggleSwitch autoRefill = ((ToggleSetting) host.current().findViewById(R.id.autoRefillToggleSetting)).getToggleSwitch();
        // Clicking switchContainer turns auto-refill on. The assertion after it checks that this
        // made the refill amount view visible.
        autoRefill.findViewById(R.id.switchContainer).performClick();
        Spinner amounts = host.current().findViewById(R.id.refillAmountSpinner);
        assertEquals(host.describe(), View.VISIBLE, host.current().findViewById(R.id.refillAmountView).getVisibility());
        // Position 2 of the spinner must give 3000 cents, as the last assertion requires. settle
        // lets the selection take effect before the settings are saved.
        amounts.setSelection(2);
        host.settle();
        press(s(R.string.zcd_save_settings));
        answer(s(R.string.zcd_settings_saved), s(R.string.ok));

        Map<String, Object> wallet = wallet(parkerId);
        // The saved wallet must hold the Mastercard tail, autorefill true and 3000L cents,
        // compared as a Long like the balance above.
        assertEquals("4444", ((Map<?, ?>) wallet.get("card")).get("tail"));
        assertEquals(true, wallet.get("autorefill"));
        assertEquals(3000L, wallet.get("refillamountincents"));
    }

    /** The families the stand-in lists for the account: "owned", or memberships "active", "removed", "deleted". */
    private List<?> families(String parkerId, String which) {
        Map<?, ?> families = (Map<?, ?>) server.state().accountData(parkerId).get("familyaccounts");
        // "owned" is read directly under familyaccounts, and every other value under
        // familyaccounts.member. For example, families(kid, "active") reads
        // familyaccounts.member.active.
        return (List<?>) ("owned".equals(which) ? families : (Map<?, ?>) families.get("member")).get(which);
    }

    /** An owner with a wallet and a family "Smiths" paid by it; returns the family id. */
    private String family(String parkerId, String email) {
        // addWallet's result, a wallet with 1000 cents, becomes the family's funding source. The
        // family id returned is what member and invite calls take.
        return server.state().createFamily(parkerId, "Smiths", server.state().addWallet(parkerId, "1", 1000), email);
    }

    @Test
    public void createFamilyAccount() {
        String parkerId = account("family@example.com");
        // The wallet exists before sign-in, so the wallet list opened from Add wallet has "Parking
        // Wallet" to pick.
        server.state().addWallet(parkerId, "1", 1000);
        logIn("family@example.com");
        menu(s(R.string.menu_family_accounts));
        screen(FamilyAccountSelectActivity.class);
        press(s(R.string.lbl_create_family));
        screen(FamilyAccountCreateActivity.class);
        type(R.id.createFamilyNameTextBox, "Smiths");
        press(s(R.string.lbl_add_wallet));
        screen(ZoneCashAccountListActivity.class);
        pick("Parking Wallet");
        screen(FamilyAccountCreateActivity.class);
        shows("Parking Wallet");
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_account_created_message), s(R.string.ok));

        screen(FamilyAccountSelectActivity.class);
        shows("Smiths");
        // The server's first owned family must carry the name typed into the form.
        assertEquals("Smiths", ((Map<?, ?>) families(parkerId, "owned").get(0)).get("name"));
    }

    @Test
    public void createFamilyAccountRefusesEmptyNameBadEmailNoWalletAndTakenName() {
        String parkerId = account("taken@example.com");
        // A family named Smiths already exists, so the last attempt below reaches the
        // duplicate-name check.
        family(parkerId, "taken@example.com");
        logIn("taken@example.com");
        menu(s(R.string.menu_family_accounts));
        press(s(R.string.lbl_create_family));
        screen(FamilyAccountCreateActivity.class);
        // The form's checks are met one at a time: blank name, blank e-mail, malformed e-mail, no
        // wallet, then the taken name. Each dialog shows which check stopped the form.
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_invalid_group_name_blank_message), s(R.string.ok));
        type(R.id.createFamilyNameTextBox, "Smiths");
        // The e-mail box is emptied so that the blank-e-mail check is reached once the name is
        // filled.
        type(R.id.createFamilyEmailTextBox, "");
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_invalid_email_blank_message), s(R.string.ok));
        // taken@example is no longer blank but is refused as malformed, so the next check is
        // reached only after a well-formed address.
        type(R.id.createFamilyEmailTextBox, "taken@example");
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_invalid_email_message), s(R.string.ok));
        type(R.id.createFamilyEmailTextBox, "taken@example.com");
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_invalid_funding_source_message), s(R.string.ok));

        press(s(R.string.lbl_add_wallet));
        pick("Parking Wallet");
        screen(FamilyAccountCreateActivity.class);
        press(s(R.string.lbl_create_family));
        answer(s(R.string.fac_invalid_group_name_duplicate_message), s(R.string.ok));
        // There is still exactly one owned family, so none of the refused attempts created one.
        assertEquals(1, families(parkerId, "owned").size());
    }

    /** From the side menu to the manage screen of the owner's family "Smiths". */
    private void manageSmiths() {
        menu(s(R.string.menu_family_accounts));
        screen(FamilyAccountSelectActivity.class);
        pick("Smiths");
        screen(FamilyAccountManageActivity.class);
    }

    @Test
    public void inviteMemberByEmailOrPhoneAndCancelInvite() {
        family(account("inviter@example.com"), "inviter@example.com");
        logIn("inviter@example.com");
        manageSmiths();
        press(s(R.string.lbl_invite_member));
        screen(FamilyAccountInviteActivity.class);
        type(R.id.inviteMemberNameBox, "Ann");
        type(R.id.emailBox, "ann@example.com");
        press(s(R.string.lbl_send_invite));
        answer(s(R.string.fai_invite_sent_success_message), s(R.string.ok));
        type(R.id.inviteMemberNameBox, "Bo");
        // A digits-only contact goes into the same box as the e-mail, and it is accepted with the
        // same success message.
        type(R.id.emailBox, "5555550199");
        press(s(R.string.lbl_send_invite));
        answer(s(R.string.fai_invite_sent_success_message), s(R.string.ok));
        shows("ann@example.com");
        shows("5555550199");
        // The phone invite must be stored with a code on the server.
        assertNotNull(server.state().lastFamilyInviteCode("5555550199"));

        // Tapping an invite row asks whether to cancel it. Afterwards neither the screen nor the
        // server keeps it.
        pick("ann@example.com");
        answer(s(R.string.fai_delete_invite_confirm_message), s(R.string.yes));
        // describe covers the activity and any dialog over it, so this also waits until the
        // confirm dialog has closed.
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("ann@example.com"), WAIT));
        assertNull(server.state().lastFamilyInviteCode("ann@example.com"));
    }

    @Test
    public void inviteRefusedWithTheStandInsErrorMessages() {
        String familyId = family(account("owner@example.com"), "owner@example.com");
        // The setup gives each case below its cause: member@ is already a member, pending@ has an
        // open invite, and owner@ owns the family.
        server.state().addFamilyMember(familyId, account("member@example.com"));
        server.state().inviteToFamily(familyId, "Pat", "pending@example.com");
        logIn("owner@example.com");
        manageSmiths();
        press(s(R.string.lbl_invite_member));
        screen(FamilyAccountInviteActivity.class);
        String[][] cases = {
                {"someone", s(R.string.fai_contact_info_invalid_message)},
                {"member@example.com", s(R.string.fai_error_member_already_exists)},
                {"pending@example.com", s(R.string.fai_error_invite_already_exists)},
                {"555555abcd", s(R.string.fai_error_invalid_contact_info)},
                {"owner@example.com", s(R.string.fai_error_group_owner_invite_message)}};
        // Each pair is a typed contact and the message its dialog must show. The screen stays
        // open, and each dialog is acknowledged before the next try.
        for (String[] c : cases) {
            type(R.id.emailBox, c[0]);
            press(s(R.string.lbl_send_invite));
            answer(c[1], s(R.string.ok));
        }
    }

    @Test
    public void joinFamilyWithInviteCodeThenLeaveIt() {
        String familyId = family(account("host@example.com"), "host@example.com");
        // inviteToFamily returns the code that the joiner types below.
        String code = server.state().inviteToFamily(familyId, "Jo", "joiner@example.com");
        String joiner = account("joiner@example.com");
        logIn("joiner@example.com");
        menu(s(R.string.menu_family_accounts));
        press(s(R.string.lbl_join_family));
        screen(JoinFamilyAccountActivity.class);
        type(R.id.joinFamilyTextBox, code);
        press(s(R.string.lbl_join_family));
        screen(JoinFamilyAccountSuccessActivity.class);
        // The help text is formatted with the app name, read from the live activity's resources.
        shows(s(R.string.fajs_secondary_help_label, host.current().getString(R.string.app_name)));
        press(s(R.string.continueword));

        screen(FamilyAccountSelectActivity.class);
        pick("Smiths");
        screen(FamilyAccountDetailsActivity.class);
        shows("host@example.com");
        press(s(R.string.lbl_leave_family));
        answer(s(R.string.fagd_leave_family_confirmation_message), s(R.string.yes));
        screen(FamilyAccountSelectActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("Smiths"), WAIT));
        // Besides vanishing from the list, the family must leave no active membership for the
        // joiner on the server.
        assertEquals(0, families(joiner, "active").size());
    }

    @Test
    public void joinWithCodeOfWrongLengthIsRefused() {
        account("short@example.com");
        logIn("short@example.com");
        menu(s(R.string.menu_family_accounts));
        press(s(R.string.lbl_join_family));
        screen(JoinFamilyAccountActivity.class);
        // ABC123 is refused with a dialog, and the app stays on the join screen, as the last
        // assertion checks.
        type(R.id.joinFamilyTextBox, "ABC123");
        press(s(R.string.lbl_join_family));
        answer(s(R.string.faj_invite_error_invalid_message), s(R.string.ok));
        assertTrue(host.current() instanceof JoinFamilyAccountActivity);
    }

    @Test
    public void manageFamilyRemovesMemberAndDeletesFamily() {
        String owner = account("manager@example.com");
        String familyId = family(owner, "manager@example.com");
        String kid = account("kid@example.com");
        server.state().addFamilyMember(familyId, kid);
        logIn("manager@example.com");
        manageSmiths();
        // The label is followed by the member count: 1 after the single member was added, and 0
        // after the removal below.
        shows(s(R.string.famg_count_plural_label) + " 1");
        pick("kid@example.com");
        screen(FamilyAccountManageMemberActivity.class);
        press(s(R.string.lbl_remove_member));
        // This message is matched as literal English rather than through s(), so a change of
        // wording in the app breaks this line.
        answer("Are you sure you would like to delete this member from your family?", s(R.string.yes));
        screen(FamilyAccountManageActivity.class);
        shows(s(R.string.famg_count_plural_label) + " 0");
        assertEquals(0, families(kid, "active").size());

        press(s(R.string.lbl_edit_family));
        screen(FamilyAccountEditActivity.class);
        // Deleting is reached through the edit screen and takes two dialogs: confirm, then
        // success.
        press(s(R.string.fae_confirm_delete_title));
        answer(s(R.string.fae_confirm_delete_message), s(R.string.yes));
        answer(s(R.string.fae_delete_success_message), s(R.string.ok));
        screen(FamilyAccountSelectActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("Smiths"), WAIT));
        assertEquals(0, families(owner, "owned").size());
    }

    @Test
    public void noticesOfRemovedOrDeletedFamiliesShowOnce() {
        String owner = account("boss@example.com");
        String removedFrom = family(owner, "boss@example.com");
        String deleted = server.state().createFamily(owner, "Joneses", server.state().addWallet(owner, "1", 1000), "boss@example.com");
        String member = account("gone@example.com");
        server.state().addFamilyMember(removedFrom, member);
        server.state().addFamilyMember(deleted, member);
        // One member ends up with three memberships: Smiths is removed and Joneses deleted before
        // sign-in, while Browns stays active, so the list starts with one live row.
        String browns = server.state().createFamily(owner, "Browns", server.state().addWallet(owner, "1", 1000), "boss@example.com");
        server.state().addFamilyMember(browns, member);
        server.state().removeFromFamily(removedFrom, member);
        server.state().deleteFamily(deleted);
        logIn("gone@example.com");
        menu(s(R.string.menu_family_accounts));
        ListView active = screen(FamilyAccountSelectActivity.class).findViewById(R.id.parker_family_account_list);
        // getCount reads the adapter, so this waits until the one live membership, Browns, has
        // loaded.
        assertTrue(host.describe(), host.waitFor(() -> active.getCount() == 1, WAIT));
        // Left while the list showed it: the reload after the next notice empties the list.
        server.state().removeFromFamily(browns, member);
        pick("User Removed (Smiths)");
        answer(s(R.string.fas_family_removed_dialog_message), s(R.string.ok));
        // getChildCount counts the row views on screen, so this sees the reload empty the list
        // even though the Browns notice is still to be shown.
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("Smiths") && active.getChildCount() == 0, WAIT));
        pick("User Removed (Browns)");
        answer(s(R.string.fas_family_removed_dialog_message), s(R.string.ok));
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("Browns"), WAIT));
        pick("Family Deactivated (Joneses)");
        answer(s(R.string.fas_family_deleted_dialog_message), s(R.string.ok));
        assertTrue(host.describe(), host.waitFor(() -> !host.describe().contains("Joneses"), WAIT));

        menu(s(R.string.menu_family_accounts));
        screen(FamilyAccountSelectActivity.class);
        // Reopening the family list must raise no notice dialog.
        assertTrue(host.describe(), host.waitFor(() -> AppHost.showingDialog() == null, WAIT));
        assertFalse(host.describe(), host.describe().contains("Smiths") || host.describe().contains("Joneses"));
        // The server keeps no removed or deleted entry for the member, so each notice was shown
        // once and then cleared.
        assertEquals(0, families(member, "removed").size() + families(member, "deleted").size());
    }
}
