/*
 * Lists the parker's zone cash accounts fetched from the server and sends a tapped account to one
 * of three places, chosen by intent flags: in the payment flow it returns the account as a result,
 * in the family flow it forwards to family account creation, and otherwise it opens the account's
 * detail screen. The intent extras are read in onCreate before the components are set up, because
 * the header controls depend on the payment flag. Data is reloaded on every resume. Each load
 * clears the adapter and the per-offer counts, keeps only current-zone accounts in the payment
 * flow, and then uses those counts to decide whether the add-offer button appears and which offer
 * ids count as unbuyable when buyNewOffer is used.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerZoneCashListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashAccountListActivity extends PActivity {

    private boolean paymentFlow = false;
    private boolean familyFlow = false;
    private String familyName; // used when flow is family account creation
    private String familyEmail; // used when flow is family account creation
    /**
     * Number of listed accounts the user holds per offer id, rebuilt on each load; for example,
     * two accounts on offer "A" give A mapped to 2.
     */
    private final Map<String,Integer> offerCounts = new HashMap<>();
    /**
     * Offer ids whose purchase limit is reached, filled by offersBuyable and handed to the offer
     * list screen.
     */
    private final ArrayList<String> unbuyableOffers = new ArrayList<>();
    private ParkerZoneCashListAdapter zoneCashAdapter;
    private TextView noBalancesLabel;
    private TextView offerListLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_account_list);
        setupUI(findViewById(R.id.parent));
        // Must run before initComponents, since setMenuEnabled reads paymentFlow and the click
        // listener reads both flags.
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means balances are current after returning from detail,
        // purchase or family screens.
        loadUserData();
    }

    // fill data from intent
    private void getIntentData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("paymentFlow")) {
                paymentFlow = data.getBoolean("paymentFlow");
            }
            if (data.containsKey("familyName")) {
                familyName = data.getString("familyName");
            }
            if (data.containsKey("familyEmail")) {
                familyEmail = data.getString("familyEmail");
            }
            // The header switches to the family title whenever the key is present, even if its
            // value is false.
            if (data.containsKey("familyFlow")) {
                setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zcl_fund_family_account_title));
                familyFlow = data.getBoolean("familyFlow");
            }
        }
    }

    @Override
    public void navigateBack() {
        // In the payment flow, back finishes with RESULT_CANCELED so the caller knows no account
        // was picked.
        if (paymentFlow) {
            Intent paymentIntent = new Intent(this, PaymentMethodActivity.class);
            setResult(RESULT_CANCELED, paymentIntent);
            finish();

        } else super.navigateBack();
    }

    // create UI objects
    private void initComponents() {
        // The menu appears only outside the payment flow, and the back button shows exactly when
        // the menu is hidden.
        setMenuEnabled(!paymentFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        noBalancesLabel = (TextView)findViewById(R.id.zoneCashNoBalances);
        offerListLabel = (TextView)findViewById(R.id.zonecashListLabel);
        AutoSizeListView accountsList = (AutoSizeListView)findViewById(R.id.parker_zonecash_list);
        zoneCashAdapter = new ParkerZoneCashListAdapter(this);
        accountsList.setAdapter(zoneCashAdapter);
        accountsList.setOnItemClickListener((adapterView, view, position, id) -> {
            PParkerZoneCash account = zoneCashAdapter.getItem(position);
            // familyFlow is checked first, so it wins if both flags are set.
            if (familyFlow) {
                navigateToFamilyCreate(account);

            } else if (paymentFlow) {
                // The picked account is stored in the session before the ids are returned to the
                // caller.
                SessionHelper.setPickedOffer(account);
                selectZoneCashAccount(account.getId(), account.getOfferId());

            } else launchZoneCashDetailActivity(account, false);
        });
    }

    // retrieve user data from server
    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            // Both the clear and the later addAll go through runOnUiThread, so the old rows are
            // removed before the new ones are added.
            runOnUiThread(() -> zoneCashAdapter.clear());
            offerCounts.clear();
            unbuyableOffers.clear();

            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray zoneCashArray = data.getJSONObject("paymentmethods").getJSONArray("zonecash");
                if (zoneCashArray.length() > 0) {
                    // A single account outside the payment and family flows skips the list and
                    // opens its detail directly; the return also skips the add-offer button logic.
                    if (zoneCashArray.length() == 1 && !paymentFlow && !familyFlow) {
                        launchZoneCashDetailActivity(new PParkerZoneCash(zoneCashArray.getJSONObject(0)), true);
                        return;

                    } else {
                        ArrayList<PParkerZoneCash> zoneCashOffers = new ArrayList<>();
                        for (int i=0; i<zoneCashArray.length(); i++) {
                            PParkerZoneCash zoneCash = new PParkerZoneCash(zoneCashArray.getJSONObject(i));

                            // in the payment flow we only want zone cash accounts corresponding to the current zone
                            if (!paymentFlow || offerBelongsToZone(zoneCash.getOfferId())) {
                                zoneCashOffers.add(zoneCash);
                                // Only kept accounts are counted, so in the payment flow the
                                // counts cover current-zone offers alone.
                                int offerCount = offerCounts.containsKey(zoneCash.getOfferId()) ? offerCounts.get(zoneCash.getOfferId()) : 0;
                                offerCounts.put(zoneCash.getOfferId(), offerCount + 1);
                            }
                        }
                        runOnUiThread (() -> zoneCashAdapter.addAll(zoneCashOffers));
                        setViewVisibility(offerListLabel, paymentFlow);
                        setViewText(offerListLabel, Strings.get(R.string.zcl_choose_offer));
                    }

                } else showNoOffersView();
                // The add-offer button is shown only in the payment flow, and only when some offer
                // can still be bought.
                setViewVisibility(findViewById(R.id.addOfferBtn), paymentFlow && offersBuyable());

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response is handled the same way as an empty account list, plus an
                // error message.
                showNoOffersView();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            showNoOffersView();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void navigateToFamilyCreate(PParkerZoneCash zoneCashAccount) {
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        intent.putExtra("wallet", zoneCashAccount.toString());
        if (zoneCashAccount.getOfferCard() != null) {
            intent.putExtra("cardType", zoneCashAccount.getOfferCard().getCardType());
        }
        if (familyName != null) {
            intent.putExtra("familyName", familyName);
        }
        if (familyEmail != null) {
            intent.putExtra("familyEmail", familyEmail);
        }
        startActivity(intent);
        finish();
    }

    // returns true if the current zone has an open-ended offer or an offer the user holds no account for
    private Boolean moreOffersAvailable() {
        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            // A maxBuyable of 0 means the offer has no limit; a zone offer with no held account
            // can also still be bought.
            if (offer.getMaxBuyable() == 0 || !offerCounts.containsKey(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    // returns false if current zone only offers close-ended offers and user has hit the limit on all close-ended offers in that zone
    private Boolean offersBuyable() {
        boolean offersAvailable = false;
        for (PParkerZoneCash zoneCashOffer : zoneCashAdapter.getObjects()) {
            // For example, with a limit of 2, holding 1 account leaves the offer buyable, while
            // holding 2 records its id as unbuyable; the id is recorded once per account that
            // reaches the check.
            if (zoneCashOffer.getMaxBuyable() == 0 || (offerCounts.get(zoneCashOffer.getOfferId()) < zoneCashOffer.getMaxBuyable())) {
                offersAvailable = true;
            } else unbuyableOffers.add(zoneCashOffer.getOfferId());
        }

        // Buying is possible if either the zone has an open or unheld offer or some held offer is
        // below its limit.
        return moreOffersAvailable() || offersAvailable;
    }

    // returns true if offerId matches one of the zone cash offers associated with the current zone
    private boolean offerBelongsToZone(String offerId) {
        for (PZoneCashOffer zoneCashOffer : Session.getCurrentZoneCashOffers()) {
            if (zoneCashOffer.getId().equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    private void showNoOffersView() {
        // In the payment flow the label is reused to say no offers are on file; the no-balances
        // text shows only in the plain flow.
        setViewVisibility(offerListLabel, paymentFlow);
        setViewText(offerListLabel, Strings.get(R.string.zcl_no_offers_on_file));
        setViewVisibility(noBalancesLabel, !paymentFlow && !familyFlow);
    }

    private void selectZoneCashAccount(String zoneCashId, String offerId) {
        Intent intent = new Intent();
        intent.putExtra("zoneCashId", zoneCashId);
        intent.putExtra("offerId", offerId);
        // The caller receives the custom result code PICK_ZONE_CASH together with the account and
        // offer ids.
        setResult(SessionHelper.PICK_ZONE_CASH, intent);
        finish();
    }

    private void launchZoneCashDetailActivity(PParkerZoneCash zoneCashAccount, boolean isOnlyCashAccount) {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        // When the list was skipped, this screen finishes so that back from the detail screen does
        // not land on an empty list.
        if (isOnlyCashAccount) intent.putExtra("skipZoneCashList", true);
        startActivity(intent);
        if (isOnlyCashAccount) finish();
    }

    public void buyNewOffer(View view) {
        Intent intent = new Intent(this, ZoneCashOfferListActivity.class);
        // The unbuyable ids are only present after a load has reached offersBuyable; otherwise an
        // empty list is passed.
        intent.putStringArrayListExtra("unbuyableOffers", unbuyableOffers);
        startActivity(intent);
    }
}
