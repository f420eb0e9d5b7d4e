/*
 * Lists the parker's saved payment cards fetched from the server and routes a tapped card by the
 * flow the screen was opened in: returning it to the caller, buying a fast pass offer with it,
 * making it a zone cash account's funding source, or opening its detail screen. onCreate reads
 * intent extras into the flow fields before initComponents uses them to set the header, menu,
 * accepted card types and adapter, and onResume reloads the list on every resume. The flow flags
 * from activityParams and the intent-carried zcFundingSourceFlow are checked again in the click
 * listener, back navigation and result handling, so all of them must agree on which flow is
 * active.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PCardListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends PActivity {

    /**
     * Compared against each card's type lowercased, so the entries are expected in lowercase;
     * chosen once in initComponents from the zone, the zone cash offer or the app settings.
     */
    private String[] acceptedCardTypes;

    /**
     * True only when no selection flow is active, and then the click listener skips the card type
     * check.
     */
    private boolean allowAllCards;
    private PCardListAdapter cardListAdapter;

    /**
     * Read from the intent extras rather than activityParams; stays false when the extra is
     * absent.
     */
    private boolean zcFundingSourceFlow = false;

    /**
     * Parsed from the "zoneCashData" extra; stays null when that extra is absent or its JSON
     * cannot be parsed.
     */
    private PParkerZoneCash zoneCashAccount;

    /**
     * Only passed through to the zone cash detail and card add screens.
     */
    private boolean skipZoneCashList = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);

        setupUI(findViewById(R.id.parent));

        // Must run before initComponents, which reads zcFundingSourceFlow and zoneCashAccount.
        getIntentData();
        initComponents();
    }


   @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the list after returning from the card add or card detail
        // screens.
        loadData();
    }


    /**
     * Gets the data passed from the calling activity.
     */
    private void getIntentData()
    {
        if (this.getIntent().getExtras() != null) {

            Bundle extras = this.getIntent().getExtras();

            if (extras.containsKey("zcFundingSourceFlow")) {
                this.zcFundingSourceFlow = extras.getBoolean("zcFundingSourceFlow");

                // The skip flag and the zone cash data are only read when the zcFundingSourceFlow
                // key is present.
                if (extras.containsKey("skipZoneCashList")) {
                    this.skipZoneCashList = extras.getBoolean("skipZoneCashList");
                }

                if (extras.containsKey("zoneCashData")) {
                    try {
                        this.zoneCashAccount = new PParkerZoneCash(new JSONObject(extras.getString("zoneCashData")));
                    } catch (JSONException e) {
                        // On a parse failure the stack trace is printed and zoneCashAccount keeps
                        // its previous value.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Initialize components specific to this class.
     */
    private void initComponents() {
        // If it's a payment flow, navigate to the new card activity if we don't currently have cards
        if (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || this.zcFundingSourceFlow) {
            if (!Session.parkerHasSetCard()) {
                // With no card on file a selection flow has nothing to offer, so the add screen
                // opens at once; cancelling it is handled in onActivityResult.
                launchCardAddActivity();
            }
        }

        // If it's a payment or fast pass flow, disable the side menu
        setMenuEnabled(!activityParams.getBoolean("fromCardPreviewActivity", false) && !activityParams.getBoolean("paymentFlow", false) &&
                !activityParams.getBoolean("fastPassFlow", false) && !activityParams.getBoolean("zcPurchaseFlow", false) && !zcFundingSourceFlow);

        // Exactly one of the menu icon and the back button is visible.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        // set header translation depending on the flow
        if(activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zonecash_select_funding_page_title));

        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pma_list_cards_title));
        }


        // Take accepted card types from the zone settings, otherwise from the zone cash offer or the app level settings
        if(Session.getZone() != null && Session.getZone().getOperatorSettings() !=null) {
            // Zone settings win even in the zone cash funding flow; the offer's card types are
            // used only when there is no zone or no operator settings.
            acceptedCardTypes = Session.getZone().getOperatorSettings().getAcceptedCardTypes();

        } else if (zcFundingSourceFlow) {
            acceptedCardTypes = zoneCashAccount.getOfferAcceptedCardTypes();

        } else  {
            acceptedCardTypes = MobileApp.getOperatorSettings().getAcceptedCardTypes();
        }

        // fromCardPreviewActivity disables the menu above but is not part of this test, so in that
        // case all cards stay selectable.
        allowAllCards = (!this.activityParams.getBoolean("paymentFlow", false) &&
                        !this.activityParams.getBoolean("zcPurchaseFlow", false) &&
                        !this.activityParams.getBoolean("fastPassFlow", false) &&
                        !this.zcFundingSourceFlow );
        // Create card list adapter
        cardListAdapter = new PCardListAdapter(getApplicationContext(), acceptedCardTypes, allowAllCards);

        // Put adapter into card list and set click event
        final AutoSizeListView cardList = (AutoSizeListView) findViewById(R.id.cardList);
        cardList.setAdapter(cardListAdapter);

        cardList.setOnItemClickListener((parent, view, position, id) -> {
            PCard card = cardListAdapter.getItem(position);

            // Only accepted card types can be picked, unless all cards are allowed
            if (card != null && Arrays.asList(acceptedCardTypes).contains(card.getCardType().toLowerCase()) || allowAllCards) {
                // The flags are tested in this order, so if several are set the payment and
                // purchase flows take precedence.
                if (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false)) {
                    // On click of a card while in the payment flow, send the selected card back to the prior activity
                    selectCard(card);
                } else if (activityParams.getBoolean("fastPassFlow", false)) {
                    // Fast pass flow, purchase the offer with the selected card
                    purchaseZoneCashOffer(card);
                } else if (zcFundingSourceFlow) {
                    // Set the zone cash account card funding
                    setWalletFundingSource(card);
                } else {
                    // On click of a card while just viewing cards, launch into the card detail screen
                    launchCardDetailView(card);
                }
            }
        });
    }

    private void selectCard(PCard card) {
        Intent intent = new Intent();
        intent.putExtra("card", card);
        // The result code is SessionHelper.PICK_CARD rather than RESULT_OK, so the caller has to
        // test for that code to read the "card" extra.
        setResult(SessionHelper.PICK_CARD, intent);
        finish();
    }

    private void setWalletFundingSource(PCard selectedCard) {
        showSpinner(Strings.get(R.string.loading));
        // Sends the account id, billing type "1" and the card id; on success the detail screen
        // opens, on failure an error is shown and this list stays open.
        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {
            {
                put("zoneCashId", zoneCashAccount.getId());
                put("billingTypeId", "1");
                put("cardId", selectedCard.getId());
            }
        }, object -> {
            hideSpinner();
            openZoneCashDetailActivity();
        }, object -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(object);
        });
    }

    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", this.zoneCashAccount.getId());
        // The detail screen's fastPassFlow extra takes its value from this screen's
        // fastPassFundingFlow parameter.
        intent.putExtra("fastPassFlow", this.activityParams.getBoolean("fastPassFundingFlow", false));

        if (this.skipZoneCashList) {
            intent.putExtra("skipZoneCashList", true);
        }

        startActivity(intent);
        // Finishing drops this list from the back stack so back from the detail screen does not
        // return here.
        finish();
    }

    /**
     * Launches into the detail view for the selected card
     */
    private void launchCardDetailView(final PCard picked) {
        Router.go(CardDetailActivity.class, new HashMap<String, Object>() {
            {
                put("card", picked);
            }
        });
    }

    /**
     * Load up all the cards for the user
     */
    private void loadData() {
        // The spinner stays until one of the two callbacks hides it.
        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(object -> {
            hideSpinner();
            // The clear and the later addAll are both posted to the UI thread, so they run in that
            // order and the list is replaced, not appended to.
            runOnUiThread(() -> cardListAdapter.clear());

            try {
                JSONObject paymentMethodsObj = object.getJSONObject("data").getJSONObject("paymentmethods");
                JSONArray cardsArray = paymentMethodsObj.getJSONArray("cards");
                // The label above the list shows only in a selection flow that has at least one
                // card.
                setViewVisibility(findViewById(R.id.cardListLabel), cardsArray.length() > 0 && (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow));

                final ArrayList<PCard> cards = new ArrayList<>();

                for (int i = 0; i < cardsArray.length(); i++) {
                    cards.add(new PCard(cardsArray.getJSONObject(i)));
                }

                runOnUiThread(() -> cardListAdapter.addAll(cards));
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error after the clear leaves the list empty.
                ViewUtils.showApiErrorMessage();
            }
        },
        error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Activates when the button to add a new card is pressed.
     */
    public void onNewCardButtonClick(View view) {
        launchCardAddActivity();
        Log.v("Button Event", "New card button clicked");
    }

    /**
     * Launch the intent to create a new card.
     */
    private void launchCardAddActivity() {
        Intent intent = new Intent(this, CardUpdateActivity.class);

        // The zone cash funding flow is tested first, so its extras win over the fast pass extras
        // when both flows are flagged.
        if (this.zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", this.activityParams.getBoolean("fastPassFundingFlow", false));
            intent.putExtra("newOfferCardFlow", true);
            // The account travels to the add screen as its JSON string form.
            intent.putExtra("zoneCashData",this.zoneCashAccount.toString());

            if (this.skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }

        } else if (this.activityParams.getBoolean("fastPassFlow", false)) { // Create a card from the fastpass flow
            // Set intent data so CardUpdate knows it's fast pass
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            intent.putExtra("offerid", activityParams.getString("offerid"));
            intent.putExtra("buyamountincents", activityParams.getString("buyamountincents"));
            intent.putExtra("rechargeamountincents", activityParams.getString("rechargeamountincents"));
        }

        // onActivityResult does not check this request code; it decides from the flow flags, the
        // session and the result code alone.
        startActivityForResult(intent, SessionHelper.ADD_PAYMENT_CARD);
    }

    /**
     * @param card the card to perform the purchase with
     */
    private void purchaseZoneCashOffer(PCard card) {
        // Billing type "1" is also the value sent when setting a funding source; only a success
        // handler is given here.
        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                "1",
                card.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                object -> {
                    try {
                        JSONArray zoneCashAccounts = object.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");

                        for (int i = 0; i < zoneCashAccounts.length(); i++) {

                            // Success is reported only when a returned zone cash account's offer
                            // id equals the requested offerid; with no match the callback shows
                            // nothing.
                            if (zoneCashAccounts.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {

                                // The alert shows the bought amount converted from cents, and
                                // dismissing it routes to FastPassActivity from the root.
                                ViewUtils.alert(
									this,
									Strings.get(R.string.zcp_zone_cash_purchased_title),
                                    Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
									() -> Router.goFromRoot(FastPassActivity.class)
								);

                                break;
                            }
                        }
                    } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                    }
        });
    }

    @Override
    public void navigateBack() {
        // Outside the zone cash funding flow the caller receives RESULT_CANCELED; in the payment
        // flow an empty cardId is also put on the returned intent.
        if (!this.zcFundingSourceFlow) {
            // Report a cancelled selection back to the previous activity.
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            
            if (activityParams.getBoolean("paymentFlow", false)) {
                intent.putExtra("cardId", "");
            }

            finish();
        } else {
            // The zone cash funding flow was not started for a result, so it uses the base back
            // navigation.
            super.navigateBack();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i("GOT A RESULT");
        PLog.i("REQUEST " + requestCode);
        PLog.i("RESULT " + resultCode);

        // Closes this screen only when a selection flow still has no card after the add screen was
        // cancelled, which avoids leaving the user on an empty list they cannot pick from.
        if((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) && !Session.parkerHasSetCard() && resultCode == Activity.RESULT_CANCELED) {
            // Session does not have any cards, and thus in payment flow the user canceled card add (back button pressed)
            finish();
        }
    }
}
