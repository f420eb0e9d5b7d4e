/*
 * Lets the user choose how to pay (zone cash, card, family account, PayPal or validation), either
 * to start a parking session or, depending on intent extras, to buy a zone cash offer or change a
 * zone cash account's funding source. getIntentData turns extras into flow flags, and
 * initComponents hands those flags and the operator settings to the fragment that shows the
 * buttons. Each button handler records paymentMethod and opens a picker activity. onActivityResult
 * then dispatches on the request code: it starts parking through SessionHelper, asks the user to
 * confirm an offer purchase, or reopens a picker. PayPal takes two passes. The first tap fetches a
 * token and opens the login screen, and a successful login sets a stored flag and re-enters the
 * same handler.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.fragments.PaymentMethodFragment;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends PFragmentActivity {

    private static final String TAG = "PaymentMethodActivity";

    /**
     * Values kept in paymentMethod; the request-112 branch of onActivityResult reopens a picker
     * only for ZONE_CASH and CARD.
     */
    private static final int ZONE_CASH = 1;
    private static final int CARD = 2;
    private static final int PAYPAL = 3;

    private SessionHelper sessionHelper;

    /**
     * Last picker the user opened, remembered so the card list's RESULT_OK in the funding-source
     * flow can reopen it.
     */
    private int paymentMethod;

    /**
     * At most one of zcPurchaseFlow and zcFundingSourceFlow is set, because getIntentData checks
     * them with else-if; together they drive back navigation, card picker extras and cancel
     * handling.
     */
    private boolean zcPurchaseFlow = false;
    private boolean zcFundingSourceFlow = false;
    private boolean skipZoneCashList = false;
    private boolean declinedCardTransaction = false;
    /**
     * Computed once in initComponents and reused by the cancel checks in onActivityResult, so both
     * see the same option set.
     */
    private boolean walletFundingCCEnabled = false;
    private boolean walletFundingPaypalEnabled = false;

    private PZone currentlySelectedZone;
    private String currentOfferId;
    /**
     * Parsed from the "zoneCashData" JSON extra; it stays null when that extra is missing or
     * malformed, yet the funding-source card and PayPal paths call methods on it.
     */
    private PParkerZoneCash zoneCashAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(TAG, "onCreate Called");

        setContentView(R.layout.activity_payment_method);
        setupUI(findViewById(R.id.parent));

        // Must run before initComponents, which reads the flags and zoneCashAccount it sets.
        getIntentData();
        sessionHelper = new SessionHelper(this, this);
        // May be null; initComponents then uses an offer count of 0 and the first cancel check in
        // onActivityResult is skipped.
        currentlySelectedZone = Session.getZone();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        sessionHelper.setParams(this, this);
    }

    @Override
    public void navigateBack() {
        // Purchase and funding flows hand RESULT_CANCELED back to the caller, a declined-card
        // retry restarts at the landing screen, and a normal parking flow cancels the pending
        // transaction.
        if (zcPurchaseFlow || zcFundingSourceFlow) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (declinedCardTransaction) {
            Router.goFromRoot(ViewUtils.getLandingScreenIntent(this));
        }
        else {
            ParkingSessionUtils.cancelTransaction(null);
        }
    }

    private void getIntentData() {

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Only the presence of the key matters, so an extra sent as false still turns the
            // purchase flow on.
            if (extras.containsKey("zcPurchaseFlow")) {
                this.zcPurchaseFlow = true;
                this.currentOfferId = extras.getString("offerId");
            }
            else if (extras.containsKey("zcFundingSourceFlow")) {
                this.zcFundingSourceFlow = true;
                this.currentOfferId = extras.getString("offerId");
                // skipZoneCashList is read only in the funding-source flow and is passed on to the
                // card list and the zone cash detail screen.
                if (extras.containsKey("skipZoneCashList")) {
                    this.skipZoneCashList = extras.getBoolean("skipZoneCashList");
                }
            }
            if (extras.containsKey("zoneCashData")) {
                try {
                    String zoneCashDataString = extras.getString("zoneCashData");
                    JSONObject zoneCashJson = new JSONObject(zoneCashDataString);
                    zoneCashAccount = new PParkerZoneCash(zoneCashJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (extras.containsKey("declinedCardTransaction")) {
                this.declinedCardTransaction = extras.getBoolean("declinedCardTransaction");
            }
        }
    }

    private void initComponents() {

        //initialize payment method options based on operator settings and zone offer count
        int offerCount = (currentlySelectedZone != null) ? currentlySelectedZone.getZoneCashOffers().size() : 0;
        // In the funding-source flow with a parsed account the offer's own settings win; otherwise
        // the operator settings apply. For example, an account whose offer disables card funding
        // hides that option even when the operator enables it.
        walletFundingCCEnabled = (zcFundingSourceFlow && (zoneCashAccount != null)) ? zoneCashAccount.isOfferWalletFundingCCEnabled() : ParkingSessionUtils.getOperatorSettings().isWalletFundingCCEnabled();
        walletFundingPaypalEnabled = (zcFundingSourceFlow && (zoneCashAccount != null)) ? zoneCashAccount.isOfferWalletFundingPaypalEnabled() : ParkingSessionUtils.getOperatorSettings().isWalletFundingPaypalEnabled();
        PaymentMethodFragment fragmentPaymentMethod = (PaymentMethodFragment)getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        // The purchase-style flag is true for either the zone cash purchase flow or a fastPassFlow
        // activity parameter.
        fragmentPaymentMethod.showPaymentMethods(ParkingSessionUtils.getOperatorSettings(), zcPurchaseFlow || activityParams.getBoolean("fastPassFlow", false), zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled, offerCount, Session.getCurrentMemberFamilyCount());
    }

    public void onZoneCashButtonClick(View view) {
        paymentMethod = ZONE_CASH;

        // Clears any stored validation code before a zone cash pick, matching the card and family
        // paths that also clear it.
        Session.setValidationCode(null);

        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, SessionHelper.PICK_ZONE_CASH);
    }

    public void onCCButtonClick(View view) {
        launchCardPickActivity();
    }

    private void launchCardPickActivity() {
        paymentMethod = CARD;

        Intent intent = new Intent(this, CardListActivity.class);

        // In the purchase flow the card list is not a payment flow; its PICK_CARD result leads to
        // confirmSelection rather than starting parking.
        if (zcPurchaseFlow) {
            intent.putExtra("zcPurchaseFlow", true);
            intent.putExtra("paymentFlow", false);

            startActivityForResult(intent, SessionHelper.PICK_CARD);
        }
        else if (zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            intent.putExtra("newOfferCardFlow", true);
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
            startActivityForResult(intent, 112);
        }
        else if (activityParams.getBoolean("fastPassFlow", false)) {
            Router.go(Session.parkerHasSetCard() ? CardListActivity.class : CardUpdateActivity.class, new HashMap<String, Object>() {{
                this.put("fastPassFlow", PaymentMethodActivity.this.activityParams.getBoolean("fastPassFlow", false));
                this.put("offerid", PaymentMethodActivity.this.activityParams.getString("offerid"));
                this.put("buyamountincents", PaymentMethodActivity.this.activityParams.getString("buyamountincents"));
                this.put("rechargeamountincents", PaymentMethodActivity.this.activityParams.getString("rechargeamountincents"));
            }});
        }
        else {
            // Ordinary parking payment; the card list is told when no card is on file yet.
            intent.putExtra("paymentFlow", true);

            if (!Session.parkerHasSetCard()) {
                intent.putExtra("missingCardOnFile", true);
            }
            startActivityForResult(intent, SessionHelper.PICK_CARD);
        }
    }

    public void onFAButtonClick(View view) {
        // The family account path also records ZONE_CASH, since it ends in a zone cash id just
        // like the zone cash picker.
        paymentMethod = ZONE_CASH;

        Session.setValidationCode(null);

        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, SessionHelper.PICK_FAMILY);
    }

    public void onPayUsingPaypalButtonClick(View view) {
        // A stored PAYPAL_APPROVED flag decides whether to pay now or start the PayPal login
        // first.
        if (AppData.getBoolean("PAYPAL_APPROVED")) {
            ///// THIS IS WHERE WE FINISH THE PAYPAL LOGIN PROCESS AFTER IT IS VALIDATED
            if (zcPurchaseFlow) {
                // "5" is the billing type id this activity uses for PayPal, as "1" is for card,
                // "2" for zone cash and "3" for validation.
                confirmSelection("5", null);
            }
            else if (zcFundingSourceFlow) {
                setWalletFundingSourceToPayPal();
            }
            else if (activityParams.getBoolean("fastPassFlow", false)) {
                purchaseZoneCashOffer(null);
            }
            else {
                paymentMethod = PAYPAL;

                Session.setBillingTypeId("5");
                sessionHelper.startParking();
            }
        } else {
            //////// THIS IS WHERE WE START THE PAYPAL LOGIN PROCESS /////////
            addPaypal();
        }
    }

    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));

        // The network call runs on a new thread, and its result goes straight to
        // parseAddPaypalResponse.
        new Thread(() -> parseAddPaypalResponse(PRestService.addPaypal())).start();
    }

    private void parseAddPaypalResponse(final PResponse response) {
        hideSpinner();

        try {
            // Success requires a body status of 200; the token from data is passed to the PayPal
            // login screen, and any other response shows the API error from the body.
            if (response.response != null && response.response.getInt("status") == 200) {
                JSONObject json = response.response.getJSONObject("data");
                String token = json.getString("token");

                Intent intent = new Intent(this, PaypalLoginActivity.class);
                intent.putExtra("token", token);
                startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
            } else {
                ViewUtils.showApiErrorMessage(response.response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    public void onValidationButtonClick(View view) {
        // Finishing here means leaving the validation screen does not return to this chooser.
        Session.setBillingTypeId("3");

        startActivity(new Intent(this, ValidationPaymentActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i(TAG, "REQUEST CODE " + requestCode);
        PLog.i(TAG, "RESULT CODE " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // When only one payment option was valid, cancelling a picker would leave nothing else to
        // choose, so the screen navigates back instead of staying.
        if (resultCode == RESULT_CANCELED) {
            PLog.i(TAG, "Cancelled!");

            //if original payment method selection screen requested and only 1 payment option, we cant stay here to select again so we exit to nav menu
            if (currentlySelectedZone != null && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(currentlySelectedZone.getZoneCashOffers().size(), zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) {
                navigateBack();
            }
            //else if alternate payment method selections screen requested and only 1 payment option, we cant stay here to select again so we exit to prev screen
            else if ((zcPurchaseFlow || zcFundingSourceFlow) && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(0, zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) {
                navigateBack();
            }
            return;
        }

        // RESULT_OK reopens whichever picker paymentMethod names, a result code equal to PICK_CARD
        // reopens the card list, and every other result ends here.
        if (requestCode == 112) { //return from card list in the wallet funding source flow
            if (resultCode == RESULT_OK) { //re-open the previously chosen payment method
                switch (paymentMethod) {
                    case ZONE_CASH:
                        onZoneCashButtonClick(null);
                        break;
                    case CARD:
                        launchCardPickActivity();
                        break;
                }
            }
            else if (resultCode == SessionHelper.PICK_CARD){
                launchCardPickActivity();
            }
            return;
        }

        if (requestCode == SessionHelper.ADD_PAYPAL) { //this means we returned from the PayPal login page
            if (resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) { //this means we approved the PayPal login
                // Setting the flag before calling the click handler again makes it take the
                // approved branch instead of starting another login.
                AppData.setBoolean("PAYPAL_APPROVED", true);
                onPayUsingPaypalButtonClick(null);
            } else if (resultCode == SessionHelper.ADD_PAYPAL_ERROR && data != null) { //this means we declined the PayPal login
                // Falls back to the generic access-denied text when the login screen sends no
                // error message.
                String error = (data.getStringExtra("error") == null) ? Strings.get(R.string.paypal_add_access_denied) : data.getStringExtra("error");
                ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), error);
            }
        } else if (requestCode == SessionHelper.PICK_CARD) {
            // data is assumed present here because RESULT_CANCELED has already returned above.
            PCard card = data.getParcelableExtra("card");

            if (zcPurchaseFlow) {
                confirmSelection("1", card);
            } else if (!"".equals(card.getId())) {
                Session.setBillingTypeId("1");
                Session.setValidationCode(null);

                sessionHelper.setCardId(card.getId());
                sessionHelper.startParking();
            }
        } else if (requestCode == SessionHelper.PICK_ZONE_CASH) {
            String zoneCashId = data.getExtras().getString("zoneCashId");
            String offerId = data.getExtras().getString("offerId");
            // A zone cash id is required to start parking; the offer id is optional and is set
            // only when present.
            if (zoneCashId != null) {
                Session.setBillingTypeId("2");
                Session.setValidationCode(null);

                sessionHelper.setZoneCashId(zoneCashId);
                if (offerId != null) {
                    sessionHelper.setOfferId(offerId);
                }
                sessionHelper.startParking();
            }
        } else if (requestCode == SessionHelper.PICK_FAMILY) {
            String zoneCashId = data.getExtras().getString("zoneCashId");
            String offerId = data.getExtras().getString("offerId");
            String currentFamilyId = data.getExtras().getString("currentFamilyId");
            if (zoneCashId != null) {
                Session.setBillingTypeId("2");
                Session.setValidationCode(null);

                sessionHelper.setZoneCashId(zoneCashId);
                if (offerId != null) {
                    sessionHelper.setOfferId(offerId);
                }
                //pay with the family account returned from the family account list
                Session.setPayingWithFamily(true);
                Session.setCurrentFamilyId(currentFamilyId);
                sessionHelper.startParking();
            }
        }
    }

    //no confirmation is needed here
    private void setWalletFundingSourceToPayPal() {
        showSpinner(Strings.get(R.string.loading));
        // Switches the account's funding source to PayPal (billing type "5"); on success it opens
        // the account's detail screen and closes this one, and on failure it shows the error and
        // stays.
        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {{
            this.put("zoneCashId", PaymentMethodActivity.this.zoneCashAccount.getId());
            this.put("billingTypeId", "5");
        }}, (o) -> {
            hideSpinner();
            Intent intent = new Intent(this, ZoneCashDetailActivity.class);
            intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            if (this.skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
            startActivity(intent);
            finish();
        }, (response) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * Title and message depend on whether the type is PayPal ("5") or card; the amounts come from
     * the cent values in the activity parameters. Yes buys the offer, and No cancels the
     * transaction.
     */
    private void confirmSelection(String paymentTypeId, final PCard card) {
        PDialog dialog = new PDialog(this,
                Strings.get("5".equals(paymentTypeId) ? R.string.zcp_zone_cash_paypal_confirmation_title : R.string.zcp_zone_cash_confirmation_title),
                Strings.get("5".equals(paymentTypeId) ? R.string.zco_paypal_buy_confirm : R.string.zco_buy_confirm,
                        ViewUtils.getDollarsFromCents(activityParams.getString("offerBuyAmount")),
                        ViewUtils.getDollarsFromCents(activityParams.getString("offerValue"))),
                () -> purchaseZoneCashOffer(card),
                () -> ParkingSessionUtils.cancelTransaction(null));

        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void purchaseZoneCashOffer(final PCard card) {
        // FastPass takes the offer id from the "offerid" parameter and every other flow uses
        // currentOfferId. A null card sends billing type "5" with no card id; for example, a card
        // with id "42" sends "1" and "42".
        Utils.purchaseZoneCashOffer((activityParams.getBoolean("fastPassFlow", false)) ? activityParams.getString("offerid") : currentOfferId, ((card == null) ? "5" : "1"), (card != null) ? card.getId() : null, activityParams.getString("buyamountincents"), activityParams.getString("rechargeamountincents"), (o) -> {

            if (activityParams.getBoolean("fastPassFlow", false)) {
                //////// gets list of offers from the response and checks to see if the new zoneCash offer that was just bought is there in order to show the alert dialog
                try {
                    // Reads data.paymentmethods.zonecash and shows the purchased alert only when
                    // an entry's offer id matches the bought offer, stopping at the first match;
                    // with no match nothing is shown.
                    JSONArray zoneCash = o.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");

                    for (int i = 0; i < zoneCash.length(); i++) {
                        if (zoneCash.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                            // confirm the purchase, then go to the FastPass screen
                            ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title), Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))), () -> Router.goFromRoot(FastPassActivity.class));                             break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }

            } else {
                // Outside FastPass, the caller learns of the purchase through RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

}
