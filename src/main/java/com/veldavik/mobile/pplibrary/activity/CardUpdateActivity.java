/*
 * Collects a new payment card's number, expiry, optional ZIP and CVV, nickname and save/default
 * choices, and checks them locally. It then stores the card through three chained server calls:
 * fetch a PCI token, store the card with that token to get a card hash and type, then save the
 * card record to the parker's account. Field visibility and accepted card types come from a zone
 * cash offer when "zoneCashData" is passed in, otherwise from operator settings (zone first, app
 * as fallback). Activity params pick what happens after a successful save. The save button is
 * disabled on tap and re-enabled when validation fails or any of the three requests fails.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.TransitPaymentMethodActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.CardType;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a scren that lets a parker enter payment info for new payment card
 */
public class CardUpdateActivity extends PActivity {

    /**
     * Chosen once in onCreate by getOperatorSettings. It is read by the is*Enabled fallbacks, the
     * header choice, openPaymentMethodActivity and the multipleCardSupport flag in saveCard.
     */
    private POperatorSettings operatorSettings;

    /**
     * Month spinner entries run 1 through 12, built by buildNumberList.
     */
    private static final int MONTH_COUNT = 12;
    /**
     * The year spinner spans the current year Y through Y+11 inclusive, which is 12 entries, so no
     * past year can be picked.
     */
    private static final int YEARS_AHEAD = 11;

    /**
     * Both adapters are kept so onActivityResult can turn a scanned expiry month and year into
     * spinner positions with getPosition.
     */
    private CustomArrayAdapter<Integer> yearsAdapter;
    private CustomArrayAdapter<Integer> monthsAdapter;
    /**
     * Set to false only while afterTextChanged rewrites the number box itself, so the nested
     * text-change callback from that setText returns early instead of reformatting again.
     */
    private boolean textChangeGuard = true;

    private EditText cardNumberTextBox;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText billingZipTextBox;
    private EditText cvvTextBox;
    private EditText cardNameField;
    private ToggleSwitch saveCardToggleSwitch;
    private ToggleSwitch makeDefaultToggleSwitch;
    private Button saveCardButton;
    /**
     * Non-null only when "zoneCashData" was passed and parsed as JSON; it then switches every
     * is*Enabled check and the accepted-types lookup to the offer's values. setWalletFundingSource
     * and openZoneCashDetailActivity dereference it.
     */
    private PParkerZoneCash zoneCashAccount;

    /**
     * Filled by the saveCard success handler by matching the returned cardid in the cards list,
     * and used afterwards for the offer purchase or the funding-source change; it stays null if no
     * card matches.
     */
    private PCard newCard;

    /**
     * Reformats the card number as the user types and keeps the nickname field in step with the
     * detected card type and last four digits.
     */
    private final TextWatcher onCardTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns on an empty box, and on the nested callback caused by this watcher's own
            // setText while the guard is down.
            if ((s.length() <= 0) || !textChangeGuard) {
                return;
            }
            // Detection from the leading digits: when a type is recognised, the box is rewritten
            // in that type's format with the guard lowered around setText.
            CardType cardFromBin = CardType.fromBin(cardNumberTextBox.getText().toString());
            if (cardFromBin.isValid()) {
                textChangeGuard = false;
                cardNumberTextBox.setText(cardFromBin.format());
                textChangeGuard = true;
                // setText moves the cursor, so it is put back at the end of the formatted text to
                // let typing continue.
                cardNumberTextBox.setSelection(cardFromBin.format().length());
            }
            // Detection runs again on the possibly reformatted text, this time on the whole
            // number. A valid number ending in 1234 yields a friendly name built from its type and
            // "1234"; any invalid number clears the name.
            CardType cardFromNumber = CardType.fromNumber(cardNumberTextBox.getText().toString());
            if (cardFromNumber.isValid()) {
                String lastFour = cardFromNumber.getCardNumber().substring(cardFromNumber.getCardNumber().length() - 4);
                cardNameField.setText(Strings.getCardFriendlyName(cardFromNumber.getType(), lastFour));
            } else {
                cardNameField.getText().clear();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_update);
        // setupUI receives the root view before fields are looked up.
        this.setupUI(findViewById(R.id.parent));
        // Must run before initComponents, because the visibility checks there fall back to
        // operatorSettings.
        this.getOperatorSettings();

        initComponents();
        // The activity reports canceled unless the saveCard success path later replaces this with
        // RESULT_OK or PICK_CARD.
        this.setResult(RESULT_CANCELED);
    }

    private void getOperatorSettings() {
        // If we have a zone we can get operator settings for that zone
        // otherwise we fallback to the MobileApp operator settings
        if ((Session.getZone() != null) && (Session.getZone().getOperatorSettings() != null)) {
            this.operatorSettings = Session.getZone().getOperatorSettings();
        } else {
            this.operatorSettings = MobileApp.getOperatorSettings();
        }
    }

    private void initiateCardScan() {
        // Starts the card.io scanner. Expiry is required, while CVV and postal code are not, and
        // the result comes back in onActivityResult under SCAN_CARD.
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, SessionHelper.SCAN_CARD);
    }

    @Override
    public void navigateBack() {
        // When the screen was opened because no card was on file, back goes to the payment method
        // routing instead of just closing.
        if (this.activityParams.getBoolean("missingCardOnFile", false)) {
            this.openPaymentMethodActivity();
        } else {
            finish();
        }
    }

    /**
     * Entry point of the save chain. The button is disabled first and re-enabled when validation
     * fails, when the confirmation dialog is declined, or when a request fails.
     */
    public void onSaveButtonClick(View view) {
        runOnUiThread(() -> saveCardButton.setEnabled(false));

        if (cardIsValid()) {
            // In the white-label zone cash signup flow, the card will be charged, so a
            // confirmation dialog is shown first; only its positive button starts the token
            // request.
            if (this.activityParams.getBoolean("whitelabelsignupzonecash", false)) {

                // The same "buyamountincents" value, converted to dollars, fills both placeholders
                // of the confirmation message.
                String dialogMessage = Strings.get(R.string.zcp_zone_cash_confirmation_message,
                    ViewUtils.getDollarsFromCents(this.activityParams.getString("buyamountincents")),
                    ViewUtils.getDollarsFromCents(this.activityParams.getString("buyamountincents")));

                PDialog dialog = new PDialog(this, Strings.get(R.string.zcp_zone_cash_confirmation_title), dialogMessage, () -> getPCITokens(), () -> runOnUiThread(() -> saveCardButton.setEnabled(true)));
                dialog.setPositiveButtonText(Strings.get(R.string.yes));
                dialog.setNegativeButtonText(Strings.get(R.string.no));
                dialog.show();
            } else {
                getPCITokens();
            }
        } else {
            runOnUiThread(() -> saveCardButton.setEnabled(true));
        }

    }

    private void initComponents() {

        // If the offer JSON fails to parse, zoneCashAccount stays null and every setting falls
        // back to operator settings.
        if (this.activityParams.getString("zoneCashData", null) != null) {
            try {
                zoneCashAccount = new PParkerZoneCash(new JSONObject(this.activityParams.getString("zoneCashData")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cardNumberTextBox = (EditText) findViewById(R.id.cardNumberTextBox);
        // The watcher is attached before anything can set text, so scanned numbers are formatted
        // too.
        cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);
        View scanButton = findViewById(R.id.scanButtonLayout);
        scanButton.setOnClickListener(view -> initiateCardScan());
        // The scan button is hidden when scanning is not enabled for the offer or operator.
        setViewVisibility(scanButton, isCardScanEnabled());

        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        populateMonthSpinner();

        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        populateYearSpinner();

        this.billingZipTextBox = (EditText) findViewById(R.id.zipCodeTextBox);
        // The ZIP box and its label are shown or hidden together, as are the CVV box and its label
        // below.
        setViewVisibility(billingZipTextBox, isZipEnabled());
        setViewVisibility(findViewById(R.id.zipCodeTextView), isZipEnabled());

        this.cvvTextBox = (EditText) findViewById(R.id.cvvTextBox);
        setViewVisibility(cvvTextBox, isCvvEnabled());
        setViewVisibility(findViewById(R.id.cvvTextLabel), isCvvEnabled());

        // When only one of ZIP or CVV is visible, it gets weight 1 so it fills the row alone; the
        // spacers are shown only when both are visible.
        if (isZipEnabled() && !isCvvEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) billingZipTextBox.getLayoutParams();
            params.weight = 1.0f;
            billingZipTextBox.setLayoutParams(params);
        } else if (isCvvEnabled() && !isZipEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cvvTextBox.getLayoutParams();
            params.weight = 1.0f;
            cvvTextBox.setLayoutParams(params);
        }

        setViewVisibility(findViewById(R.id.spacer), isZipEnabled() && isCvvEnabled());
        setViewVisibility(findViewById(R.id.label_spacer), isZipEnabled() && isCvvEnabled());

        ToggleSetting saveCardToggleSetting = (ToggleSetting) findViewById(R.id.saveCardToggleSetting);
        // The save-card toggle is also hidden while a PIN reset is in progress.
        setViewVisibility(saveCardToggleSetting, isSaveCardEnabled() && !Session.getIsPinResetInProgress());
        saveCardToggleSwitch = saveCardToggleSetting.getToggleSwitch();
        // saveCard derives "useOnce" from this switch's isEnabled() and "makeDefault" from the
        // default switch's isEnabled().
        saveCardToggleSwitch.setEnabled(true);

        this.cardNameField = (EditText) findViewById(R.id.cardNameTextBox);
        // The nickname field stays in the layout even when its container is hidden, so the watcher
        // and scan result can still fill it.
        setViewVisibility(findViewById(R.id.friendlyCardNameView), isCardNameEnabled());

        ToggleSetting makeDefaultToggleSetting = (ToggleSetting) findViewById(R.id.makeDefaultToggleSetting);
        setViewVisibility(makeDefaultToggleSetting, Whitelabel.getOperatorSettings().isEnabled("use_default_card"));
        makeDefaultToggleSwitch = makeDefaultToggleSetting.getToggleSwitch();
        // If the stored PAYMENT_METHODS value can't be parsed as JSON with a "cards" array, the
        // exception is printed and the default switch keeps its layout state.
        try { //if this will be a user's first and only card, set it to the default and disable the switch
            JSONObject object = new JSONObject(AppData.getString("PAYMENT_METHODS"));
            JSONArray arr = object.getJSONArray("cards");
            if (arr.length() == 0) {
                makeDefaultToggleSwitch.toggle(true);
                makeDefaultToggleSwitch.setInputEnabled(false);
            } else {
                makeDefaultToggleSwitch.toggle(false);
                makeDefaultToggleSwitch.setInputEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveCardButton = (Button) findViewById(R.id.saveCardButton);

        // During a PIN reset, unless "newCardOK" is set, the screen asks the parker to re-enter
        // the card ending in "confirmCardTail": the header and button text change and the normal
        // number label is hidden. Otherwise the zone-cash-only funding flow gets the plain title
        // and every other case gets the add-card title.
        if (Session.getIsPinResetInProgress() && !this.activityParams.getBoolean("newCardOK", false)) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_confirm_window_title));
            ((TextView) findViewById(R.id.pinResetText)).setText(Strings.get(R.string.cau_pinreset_text, this.activityParams.getString("confirmCardTail", "")));
            findViewById(R.id.pinResetText).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumberTextView).setVisibility(View.GONE);
            this.saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        } else if (this.activityParams.getBoolean("zcFundingSourceFlow", false) && this.operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_window_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_add_window_title));
        }

        // The signup zone cash flow also relabels the button, since saving is followed by a
        // charge.
        if (this.activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            this.saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        }

        ((LinearLayout) findViewById(R.id.ccIcons)).removeAllViews();

        // Adds one square icon per accepted type, each an eighth of the screen width. On a 1080 px
        // wide screen the icons are 135 px, and every icon but the last gets a right margin. A
        // name other than the four matched below gets an ImageView with no image that still takes
        // up space.
        for (int i = 0; i < this.getAcceptedCardTypes().length; i++) {
            ImageView iv = new ImageView(getApplicationContext());

            int metrics = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics / 8, metrics / 8);

            if (i < this.getAcceptedCardTypes().length - 1) {
                params.rightMargin = (int) getResources().getDimension(R.dimen.accepted_card_type_images_margin_right);
            }

            iv.setLayoutParams(params);

            if (this.getAcceptedCardTypes()[i].equalsIgnoreCase("Visa")) {
                iv.setImageResource(R.drawable.card_visa);
            } else if (this.getAcceptedCardTypes()[i].equalsIgnoreCase("Discover")) {
                iv.setImageResource(R.drawable.card_discover);
            } else if (this.getAcceptedCardTypes()[i].equalsIgnoreCase("Mastercard")) {
                iv.setImageResource(R.drawable.card_mastercard);
            } else if (this.getAcceptedCardTypes()[i].equalsIgnoreCase("AmericanExpress")) {
                iv.setImageResource(R.drawable.card_amex);
            }

            ((LinearLayout) findViewById(R.id.ccIcons)).addView(iv);
        }
    }

    private void populateMonthSpinner() {
        List<Integer> months = buildNumberList(1, MONTH_COUNT);
        monthsAdapter = new CustomArrayAdapter<Integer>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, months);
        monthSpinner.setAdapter(monthsAdapter);
    }

    private void populateYearSpinner() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        List<Integer> years = buildNumberList(currentYear, currentYear + YEARS_AHEAD);
        yearsAdapter = new CustomArrayAdapter<Integer>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, years);
        yearSpinner.setAdapter(yearsAdapter);
    }

    /**
     * Inclusive on both ends; buildNumberList(1, 12) gives 1..12, and a first number greater than
     * the last gives an empty list.
     */
    private List<Integer> buildNumberList(int firstNumber, int lastNumber) {
        List<Integer> numList = new ArrayList<>();
        for (int i = firstNumber; i <= lastNumber; i++) {
            numList.add(i);
        }
        return numList;
    }

    /**
     * The checks run in order, and the first failing one shows its alert and leaves the result
     * false, so at most one alert appears per tap.
     */
    private boolean cardIsValid() {
        boolean isValid = false;
        String cardNumber = cardNumberTextBox.getText().toString();
        String cardMonth = monthSpinner.getSelectedItem().toString();
        String cardYear = yearSpinner.getSelectedItem().toString();
        String zipCode = billingZipTextBox.getText().toString();
        String cvv = cvvTextBox.getText().toString();

        if (!CardType.fromNumber(cardNumber).isValid()) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_message));
        } else if (!Arrays.asList(getAcceptedCardTypes()).contains(CardType.fromNumber(cardNumber).getOperatorSetting())) {
            ViewUtils.alert(this, Strings.get(R.string.cpa_card_not_accepted_title), Strings.get(R.string.cpa_card_not_accepted, StringUtils.join((Object[]) getAcceptedCardTypes(), ", ")));
        } else if ((Integer.parseInt(cardYear) <= Calendar.getInstance().get(Calendar.YEAR)) && (Integer.parseInt(cardMonth) < (Calendar.getInstance().get(Calendar.MONTH) + 1))) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_expiration_off));
        } else if (isZipEnabled() && ((zipCode.length() < 2) || (zipCode.length() > 16))) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_zip_title), Strings.get(R.string.pa_invalid_zip));
        } else if (isCvvEnabled() && !validateCvv(cardNumber, cvv)) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_cvv_title), Strings.get(R.string.pa_invalid_cvv));
        } else {
            isValid = true;
        }
        return isValid;
    }

    private boolean validateCvv(String cardNumber, String cvv) {
        // Matcher.find() succeeds if the type's CVV pattern matches any part of the input, so
        // whether extra characters are allowed depends on the pattern itself.
        return Pattern.compile(CardType.fromNumber(cardNumber).getCvvRegex()).matcher(cvv).find();
    }

    /**
     * First step of the chain. The spinner text says the card is being charged in the signup zone
     * cash flow and "saving" otherwise.
     */
    final void getPCITokens() {
        if (this.activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            showSpinner(Strings.get(R.string.cau_charging_card));
        } else {
            showSpinner(Strings.get(R.string.saving));
        }

        PRestService.getPCITokens(object -> {
            try {
                // The first entry of data.tokens is the access token handed to storeCard; a
                // malformed response restores the button and shows a generic API error.
                String accessToken = object.getJSONObject("data").getJSONArray("tokens").get(0).toString();
                this.storeCard(accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                runOnUiThread(() -> saveCardButton.setEnabled(true));
                ViewUtils.showApiErrorMessage();
            }
        }, object -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(object);
        });
    }

    /**
     * Second step. It sends the digits-only number with the token, the parker id and the expiry.
     * CVV and ZIP are included only when those fields are enabled.
     */
    private void storeCard(String token) {
        PRestService.storeCard(new HashMap<String, String>() {{
            put("accessToken", token);
            put("cardNumber", CardType.deformat(cardNumberTextBox.getText().toString()));
            put("customerId", AppData.getString("PARKER_ID"));
            if (isCvvEnabled()) {
                put("cvv", cvvTextBox.getText().toString());
            }
            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());
            if (isZipEnabled()) {
                put("zipCode", billingZipTextBox.getText().toString());
            }
        }}, object -> {
            try {
                // "data" arrives as a JSON string rather than an object, so it is parsed again to
                // read cardhash and cardtype for saveCard.
                JSONObject resp = new JSONObject(object.getString("data"));
                saveCard(resp.getString("cardhash"), resp.getString("cardtype"));
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                runOnUiThread(() -> saveCardButton.setEnabled(true));
                ViewUtils.showApiErrorMessage();
            }
        }, object -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(object, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
        }, object -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(object);
        });
    }

    /**
     * Third step. It saves the stored card to the account using the hash and type returned by
     * storeCard, then routes on success.
     */
    private void saveCard(String cardHash, String cardType) {

        final String cardNumber = CardType.deformat(cardNumberTextBox.getText().toString());

        PRestService.saveCard(new HashMap<String, String>() {{
            put("cardHash", cardHash);
            put("cardName", cardNameField.getText().toString());
            // The tail is the last four digits of the deformatted number, matching the last four
            // the watcher uses for the nickname.
            put("cardTail", cardNumber.substring(cardNumber.length() - 4));
            put("cardType", cardType);
            put("cvv", cvvTextBox.getText().toString());
            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());
            // Multiple cards are requested unless the operator's zone-cash-only payment method
            // flag is 1.
            put("multipleCardSupport", operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() != 1 ? "1" : "0");
            put("resetPin", Session.getIsPinResetInProgress() ? "1" : "0");
            put("useOnce", saveCardToggleSwitch.isEnabled() ? "0" : "1");
            put("makeDefault", makeDefaultToggleSwitch.isEnabled() ? "1" : "0");
            put("zipCode", billingZipTextBox.getText().toString());
        }}, object -> {
            // The spinner is hidden before parsing, so the follow-up steps below can show their
            // own.
            hideSpinner();
            try {
                JSONObject data = object.getJSONObject("data");
                JSONArray cardsObject = data.getJSONObject("paymentmethods").getJSONArray("cards");
                for (int i = 0; i < cardsObject.length(); i++) {
                    // The new card is found in the returned payment methods by comparing each
                    // card's cardid with the top-level cardid.
                    if (cardsObject.getJSONObject(i).getString("cardid").equals(data.getString("cardid"))) {
                        newCard = new PCard(cardsObject.getJSONObject(i));
                    }
                }
                // OK is set before routing, though openPaymentMethodActivity may replace it with
                // PICK_CARD.
                setResult(RESULT_OK);
                Session.setParkerHasSetCard(true);

                // The first matching case wins. Signup zone cash and fast pass buy the offer. A
                // PIN reset shows a success alert and then opens PIN creation. A missing card on
                // file, or a pending redirect to PaymentActivity, goes to payment method routing.
                // The new-offer card flow sets the wallet funding source. Anything else falls
                // through to navigateBack, which just finishes here because "missingCardOnFile" is
                // false by this point.
                if (this.activityParams.getBoolean("whitelabelsignupzonecash", false) || this.activityParams.getBoolean("fastPassFlow", false)) {
                    this.purchaseZoneCashOffer();
                } else if (Session.getIsPinResetInProgress()) {
                    ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.pa_success_message), () -> openCreatePinActivity());
                } else if (this.activityParams.getBoolean("missingCardOnFile", false)) {
                    openPaymentMethodActivity();
                } else if ((Session.getRedirectBackTo() != null) && Session.getRedirectBackTo().equals("PaymentActivity")) {

                    // The redirect marker is cleared so a later save does not route the same way
                    // again.
                    Session.setRedirectBackTo(null);
                    this.openPaymentMethodActivity();
                } else if (this.activityParams.getBoolean("newOfferCardFlow", false)) {
                    this.setWalletFundingSource();
                } else {
                    navigateBack();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                runOnUiThread(() -> saveCardButton.setEnabled(true));
                ViewUtils.showApiErrorMessage();
            }
        }, object -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            try {
                // isNull is checked first so getInt is never tried on a missing or null code.
                // Codes 103, 205 and 104 each map to their own alert message, and any other error
                // shows the server's message.
                if (!object.isNull("errorcode") && (object.getInt("errorcode") == 103)) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
                } else if (!object.isNull("errorcode") && (object.getInt("errorcode") == 205)) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_active_session_error));
                } else if (!object.isNull("errorcode") && (object.getInt("errorcode") == 104)) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_amex_error_message));
                } else {
                    ViewUtils.showApiErrorMessage(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, object -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(object);
        });
    }

    /**
     * Buys the offer with billing type "1" and the new card's id. On success it looks through the
     * returned zone cash accounts for the one whose offer id equals "offerid", stores it in the
     * session and shows the purchase alert. If no account matches, nothing is shown.
     */
    private void purchaseZoneCashOffer() {
        Utils.purchaseZoneCashOffer(this.activityParams.getString("offerid"), "1", newCard.getId(), this.activityParams.getString("buyamountincents"),
            this.activityParams.getString("rechargeamountincents"), object -> {
                try {
                    JSONArray zcObjects = object.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                    for (int i = 0; i < zcObjects.length(); i++) {
                        if (zcObjects.getJSONObject(i).getJSONObject("offer").getString("id").equals(this.activityParams.getString("offerid"))) {
                            Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zcObjects.getJSONObject(i)));

                            ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title),
                                Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(this.activityParams.getString("buyamountincents"))),
                                () -> {
                                    // After the alert, signup marks the user as logged in and
                                    // restarts at zone entry, while fast pass restarts at
                                    // FastPassActivity.
                                    if (this.activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                                        AppData.setBoolean("USER_IS_LOGGED_IN", true);
                                        Router.goFromRoot(ViewUtils.getZoneEntryIntent());
                                    } else if (this.activityParams.getBoolean("fastPassFlow", false)) {
                                        Router.goFromRoot(FastPassActivity.class);
                                    }
                                });
                            // Stops at the first matching account, so only one alert is shown.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            });
    }

    /**
     * Requires zoneCashAccount to be set. The "fastPassFundingFlow" param is passed on under the
     * "fastPassFlow" extra, and the activity finishes so back does not return to this form.
     */
    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);

        intent.putExtra("zoneCashAccountId", this.zoneCashAccount.getId());
        intent.putExtra("fastPassFlow", this.activityParams.getBoolean("fastPassFundingFlow", false));
        if (this.activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Makes the new card, with billing type "1", the funding source of zoneCashAccount. It needs
     * both zoneCashAccount and newCard to be non-null, then opens the account's detail screen.
     */
    private void setWalletFundingSource() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {{
            put("zoneCashId", zoneCashAccount.getId());
            put("billingTypeId", "1");
            put("cardId", newCard.getId());
        }}, object -> {
            hideSpinner();

            if (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                // Maintain the ZoneCash Only payment method locally
                Session.setWhitelabelZoneCashAccount(zoneCashAccount);
            }

            this.openZoneCashDetailActivity();
        }, object -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(object);
        });
    }

    /**
     * With parking enabled and no transit session, a declined-card transaction opens
     * PaymentMethodActivity with that flag. Otherwise PICK_CARD is returned to the caller. Any
     * other case opens the transit payment method screen, and each path finishes this activity.
     */
    private void openPaymentMethodActivity() {
        if (operatorSettings.isParkingEnabled() && !this.activityParams.getBoolean("transitSessionFlow", false)) {
            if (this.activityParams.getBoolean("declinedCardTransaction", false)) {
                Intent intent = new Intent(this, PaymentMethodActivity.class);
                intent.putExtra("declinedCardTransaction", true);
                startActivity(intent);
            } else {
                setResult(SessionHelper.PICK_CARD, new Intent());
            }
        } else {
            Intent intent = new Intent(this, TransitPaymentMethodActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Continues a PIN reset after the card is saved, and finishes so back skips this form.
     */
    final void openCreatePinActivity() {
        Intent intent = new Intent(this, CreatePinActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only card.io results that carry a scan are handled; a cancelled scan returns no data or
        // no extra and changes nothing.
        if ((requestCode == SessionHelper.SCAN_CARD) && (data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            // Setting the formatted number fires the watcher, which formats it again and sets a
            // nickname.
            cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

            if (scanResult.isExpiryValid()) {
                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                // The scanned month and year are mapped to spinner positions through the kept
                // adapters, and only when card.io reports the expiry as valid.
                monthSpinner.setSelection(monthsAdapter.getPosition(scanResult.expiryMonth));
                yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                billingZipTextBox.setText(scanResult.postalCode);
            }

            // The nickname is set after the number so it replaces the one the watcher just
            // produced, using card.io's type name and last four digits.
            cardNameField.setText(Strings.getCardFriendlyName(scanResult.getCardType().name, scanResult.getLastFourDigitsOfCardNumber()));

            // The log holds only the redacted number, the expiry, the postal code and the CVV
            // length.
            PLog.i("SCAN RESULT " + resultDisplayStr);
            PLog.i("CARD TYPE " + scanResult.getCardType());
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    private String[] getAcceptedCardTypes() {
        // The offer's accepted types are used when a zone cash offer was passed in, otherwise the
        // operator's.
        return zoneCashAccount != null ? (zoneCashAccount.getOfferAcceptedCardTypes()) : (operatorSettings.getAcceptedCardTypes());
    }

    private boolean isZipEnabled() {
        // Operator flags are integers where 1 means on.
        return zoneCashAccount != null ? zoneCashAccount.isOfferZipEnabled() : (operatorSettings.isZipEnabled() == 1);
    }

    private boolean isCvvEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCvvEnabled() : (operatorSettings.getCvvEnabled() == 1);
    }

    private boolean isSaveCardEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferSaveCardEnabled() : (operatorSettings.getSaveCardEnabled() == 1);
    }

    private boolean isCardNameEnabled() {
        // The check is inverted here: the nickname is shown unless the operator's disable flag
        // equals 1.
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardNameEnabled() : (operatorSettings.getWhitelabelDisableCardFriendlyName() != 1);
    }

    private boolean isCardScanEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardScaneEnabled() : (operatorSettings.getCardScanEnabled() == 1);
    }
}
