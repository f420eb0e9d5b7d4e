/*
 * Shows the parker's fast-pass setup: on every resume it fetches the parker status, keeps the
 * first zone-cash payment method as the wallet, and lists only the vehicles enrolled in fast pass.
 * loadUserData fills the wallet field, the hasVehicles flag and the adapter, then calls
 * refreshFastPassSetUpStatus. That method derives the setup status, register hint, wallet text,
 * button labels and vehicle text from the wallet field and from whether the adapter is empty. The
 * click handlers read the same fields to pick a destination. Adapter changes and view updates are
 * made through runOnUiThread.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PVehicleListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastPassActivity extends PActivity {
    /**
     * Null when the parker has no zone-cash payment method. It decides both the setup status and
     * which wallet screen the wallet button opens.
     */
    private PParkerZoneCash fastPassZoneCashAccount;
    /**
     * True when the parker has any vehicle at all, enrolled or not. So the vehicles button can
     * open the list even when this screen shows no vehicle.
     */
    private boolean hasVehicles;
    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_pass);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up wallets or vehicles added on the screens this
        // activity routes to.
        loadUserData();
    }

    private void initComponents() {
        setMenuEnabled(true);

        final AutoSizeListView vehicleList = (AutoSizeListView) findViewById(R.id.vehicleList);

        // The adapter starts empty and is filled only by loadUserData.
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.fast_pass_vehicle_list_item);
        vehicleList.setAdapter(vehicleListAdapter);

        showHelpOverlay();
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(res -> {
            hideSpinner();

            // The clear is queued before any parsing, so the list is emptied even if the response
            // later fails to parse.
            runOnUiThread(() ->
                    vehicleListAdapter.clear()
            );

            try {
                // Only the first zone-cash entry is used. An empty array sets the field back to
                // null, so a wallet from an earlier load is not kept.
                JSONArray zonecashes = res.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                if (zonecashes.length() > 0) {
                    fastPassZoneCashAccount = new PParkerZoneCash(zonecashes.getJSONObject(0));
                } else {
                    fastPassZoneCashAccount = null;
                }

                JSONArray vehicles = res.getJSONObject("data").getJSONArray("vehicles");
                hasVehicles = vehicles.length() > 0;
                final List<PVehicle> fastPassVehicles = new ArrayList<>();

                // For example, with three vehicles of which only the second is enrolled, the list
                // gets one vehicle and hasVehicles is true.
                for (int i = 0; i < vehicles.length(); i++) {
                    PVehicle vehicle = new PVehicle(vehicles.getJSONObject(i));
                    if (vehicle.isEnrolledInFastPass()) {
                        fastPassVehicles.add(vehicle);
                    }
                }

                // This is queued after the clear and before the refresh runnable, so the refresh
                // reads isEmpty on the new list.
                runOnUiThread(() ->
                        vehicleListAdapter.addAll(fastPassVehicles)
                );

                refreshFastPassSetUpStatus();

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, errorMsg -> {
            // The spinner is hidden on both the success and the error path.
            hideSpinner();
            ViewUtils.showApiErrorMessage(errorMsg);
        });
    }

    private void refreshFastPassSetUpStatus() {
        runOnUiThread(() -> {
            // The register hint shows only when there is neither a wallet nor an enrolled vehicle.
            setViewVisibility(findViewById(R.id.fastPassRegisterText), fastPassZoneCashAccount == null && vehicleListAdapter.isEmpty());

            // Wallet and enrolled vehicle gives complete, exactly one of them gives incomplete,
            // and neither keeps the start text.
            String fastPassEnrollStatus = Strings.get(R.string.fpa_set_up_start_text);
            if (fastPassZoneCashAccount != null && !vehicleListAdapter.isEmpty()) {
                fastPassEnrollStatus = Strings.get(R.string.fpa_set_up_complete_text);
            } else if (fastPassZoneCashAccount != null || !vehicleListAdapter.isEmpty()) {
                fastPassEnrollStatus = Strings.get(R.string.fpa_set_up_incomplete_text);
            }
            setViewText(findViewById(R.id.fastPassRegistrationStatus), fastPassEnrollStatus);

            if (fastPassZoneCashAccount != null) {
                // Funded text needs a funding source. An offer card takes precedence over PayPal,
                // and with neither the not-funded text stays regardless of the balance.
                String walletStatus = Strings.get(R.string.fpa_wallet_not_funded_text);
                if (fastPassZoneCashAccount.getOfferCard() != null) {
                    String cardType = fastPassZoneCashAccount.getOfferCard().getCardType();
                    String cardTail = fastPassZoneCashAccount.getOfferCard().getCardTail();
                    // The card type and tail fill the card placeholder text, and the balance in
                    // cents is converted to dollars for display.
                    walletStatus = Strings.get(
                            R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.ph_card_info, cardType, cardTail),
                            ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents())
                    );
                } else if (fastPassZoneCashAccount.getPaypalId() != null) {
                    walletStatus = Strings.get(
                            R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.payment_method_paypal),
                            ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents())
                    );
                }
                setViewText(findViewById(R.id.fastPassWalletStatus), walletStatus);

                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_manage_wallet_button));
            } else {
                setViewText(findViewById(R.id.fastPassWalletStatus), Strings.get(R.string.fpa_set_up_wallet_text));

                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_set_up_wallet_button));
            }

            // This reflects enrolled vehicles only, not hasVehicles.
            if (!vehicleListAdapter.isEmpty()) {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_registered_vehicles_text));
            } else {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_no_registered_vehicles_text));
            }
        });
    }

    public void onFastPassWalletButtonClick(View v) {
        // With a wallet, the detail screen opens and gets the account id. Without one, the
        // purchase screen opens. Both get fastPassFlow set to true.
        Router.go(
                fastPassZoneCashAccount != null ? ZoneCashDetailActivity.class : ZoneCashPurchaseActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                    if (fastPassZoneCashAccount != null) {
                        put("zoneCashAccountId", fastPassZoneCashAccount.getId());
                    }
                }}
        );
    }

    public void onFastPassVehiclesButtonClick(View v) {
        // This uses hasVehicles rather than the adapter, so a parker whose vehicles are all
        // unenrolled goes to the list, not the add screen.
        Router.go(
                hasVehicles ? VehicleListActivity.class : VehicleAddActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                }}
        );
    }

    public void onFaqClick(View v) {
        Router.go(FAQActivity.class);
    }

    public void onTermsClick(View v) {
        Router.go(TermsActivity.class);
    }

    public void onPolicyClick(View v) {
        Router.go(PrivacyActivity.class);
    }
}
