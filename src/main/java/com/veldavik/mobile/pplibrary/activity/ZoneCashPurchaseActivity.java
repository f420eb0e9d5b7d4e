/*
 * Lets the user choose a one-time buy amount and an auto-recharge amount for a zone cash offer,
 * then opens a payment screen. On creation, both spinners are bound to adapters backed by the two
 * option lists, and one offer is fetched from the REST service. The success callback clears both
 * lists, builds amount options from the offer's limits and posts every adapter change to the UI
 * thread. Spinner listeners store the chosen amounts in fields that the click handler later
 * forwards with the offer id.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PRechargeOption;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashPurchaseActivity extends PActivity {
    /**
     * Cent amounts are kept as decimal strings and written only by the spinner listeners. Each
     * stays null until its spinner reports a selection, and is forwarded to the next screen
     * unchanged.
     */
    private String              rechargeAmountInCents, buyAmountInCents;
    private PZoneCashOffer offer;
    /**
     * Backing lists owned by the adapters built in initComponents, which add and clear items
     * through the adapter rather than directly.
     */
    private final ArrayList<PRechargeOption> buyAmountOptions       = new ArrayList<>();
    private final ArrayList<PRechargeOption> rechargeAmountOptions  = new ArrayList<>();
    private CustomArrayAdapter<PRechargeOption> rechargeAmountListAdapter;
    /**
     * Declared as a plain ArrayAdapter but assigned a CustomArrayAdapter, built the same way as
     * the recharge adapter.
     */
    private ArrayAdapter<PRechargeOption>       buyAmountListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_purchase);

        setupUI(findViewById(R.id.parent));

        this.initComponents();
    }

    private void initComponents() {
        ((TextView)findViewById(R.id.purchaseheadertext)).setText(Strings.get(R.string.zcp_top_description, Strings.get(R.string.company_name)));
        final Spinner buyAmountsSpinner = (Spinner) findViewById(R.id.purchaseAmountSpinner);
        buyAmountListAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, buyAmountOptions);
        buyAmountsSpinner.setAdapter(buyAmountListAdapter);
        buyAmountsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the option's cents to a string, so an option worth 2500 cents is stored
                // as "2500".
                ZoneCashPurchaseActivity.this.buyAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected buy option = " + ZoneCashPurchaseActivity.this.buyAmountInCents);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final Spinner rechargeAmountSpinner = (Spinner) findViewById(R.id.rechargeAmountSpinner);
        rechargeAmountListAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, rechargeAmountOptions);
        rechargeAmountSpinner.setAdapter(rechargeAmountListAdapter);
        rechargeAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the "Off" entry stores "0", because that option is created with a value
                // of zero cents.
                ZoneCashPurchaseActivity.this.rechargeAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected recharge option = " + ZoneCashPurchaseActivity.this.rechargeAmountInCents);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        loadOperatorZoneCashOffers();
    }

    private void loadOperatorZoneCashOffers() {
        showSpinner(Strings.get(R.string.loading));
        // Sends an empty parameter map. Both callbacks hide the loading indicator first, so it is
        // dismissed on success and on error alike.
        PRestService.getZoneCashOffers(new HashMap<>(), (JSONObject response) -> {
            hideSpinner();
            // The clear is queued before the adds below, so reloading replaces the options instead
            // of appending duplicates.
            this.clearAmountOptions();
            try {
                // Only the first element of "data" is used. A missing key or an empty array throws
                // JSONException and ends in the generic error message.
                this.offer = new PZoneCashOffer(response.getJSONArray("data").getJSONObject(0));
                if(!this.offer.isForcedAutoRecharge()){
                    // The zero-cent "Off" entry is added before the amount loop, so it sits at
                    // position 0 of the recharge list.
                    runOnUiThread(() -> rechargeAmountListAdapter.add(new PRechargeOption(Strings.get(R.string.off), 0)));
                    setViewVisibility(findViewById(R.id.rechargeView), true);
                    setViewVisibility(findViewById(R.id.accountauto_recharge), false);
                }else{
                    // With forced auto-recharge there is no "Off" entry, and the label shows the
                    // offer's recharge threshold converted from cents to dollars.
                    runOnUiThread(() ->
                        ((TextView)findViewById(R.id.accountauto_recharge))
                            .setText(Strings.get(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(this.offer.getRechargeThresholdInCents())))
                    );
                }
                // One option per step between the offer's minimum and maximum amount
                for(int amount = this.offer.getMinAmountInCents(); amount <= this.offer.getMaxAmountInCents(); amount += this.offer.getIncrementAmountInCents())
                    this.addAmountOption(new PRechargeOption(ViewUtils.getDollarsFromCents(amount), amount));
                // Queued after every add, so both spinners redraw once the full list is in place.
                this.refreshAmountOptions();
            } catch (JSONException e) {
                e.printStackTrace();
                // A parsing failure has no server error object, so the no-argument error message
                // is used.
                ViewUtils.showApiErrorMessage();
            }
        }, (JSONObject error) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void addAmountOption(final PRechargeOption amountOption){
        // The same option object goes into both adapters, so the buy and recharge spinners list
        // the same amounts in the same order (the recharge list may start with "Off").
        runOnUiThread(() -> buyAmountListAdapter.add(amountOption));
        runOnUiThread(() -> rechargeAmountListAdapter.add(amountOption));
    }

    /**
     * Clearing and notifying run together in one UI-thread task, so the spinners never show a
     * stale list after the data is removed.
     */
    private void clearAmountOptions(){
        runOnUiThread(() -> {
            buyAmountListAdapter.clear();
            rechargeAmountListAdapter.clear();
            refreshAmountOptions();
        });
    }

    private void refreshAmountOptions(){
        runOnUiThread(() -> {
            buyAmountListAdapter.notifyDataSetChanged();
            rechargeAmountListAdapter.notifyDataSetChanged();
        });
    }

    public void onOfferRechargeClick(View view) {
        // Does nothing until an offer has loaded successfully.
        if (this.offer == null) return;
        // PayPal wallet funding takes precedence and leads to PaymentMethodActivity. Otherwise a
        // parker with a saved card goes to CardListActivity, unless this is the white-label signup
        // flow. Every remaining case goes to CardUpdateActivity.
        Class nextActivity = MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled() ? PaymentMethodActivity.class : ((Session.parkerHasSetCard() && !this.activityParams.getBoolean("whitelabelsignupzonecash", false)) ? CardListActivity.class : CardUpdateActivity.class);
        // Both flags default to false when absent. The amounts are passed as the stored strings
        // and may be null if no selection was reported.
        Router.go(nextActivity, new HashMap<String, Object>(){{
            this.put("whitelabelsignupzonecash", ZoneCashPurchaseActivity.this.activityParams.getBoolean("whitelabelsignupzonecash", false));
            this.put("fastPassFlow", ZoneCashPurchaseActivity.this.activityParams.getBoolean("fastPassFlow", false));
            this.put("offerid", ZoneCashPurchaseActivity.this.offer.getId());
            this.put("buyamountincents", ZoneCashPurchaseActivity.this.buyAmountInCents);
            this.put("rechargeamountincents", ZoneCashPurchaseActivity.this.rechargeAmountInCents);
        }});
    }
}
