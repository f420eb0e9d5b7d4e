/*
 * Shows and edits one zone cash wallet taken from the parker status reply. onResume reloads the
 * status each time and picks the wallet. showZoneCashAccount then fills the views and rebuilds the
 * refill amount options. It also stores the account in zoneCashAccount, which every click handler
 * needs before it acts. Saving settings posts on a worker thread and, on success, updates that
 * account object and the Session copy. Changing the funding source hands the account to
 * PaymentMethodActivity and closes this screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PRechargeOption;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zone cash wallet: balance, funding source and auto-refill settings. The wallet is the
 * "zoneCashAccountId" extra, or the parker's first wallet without it. "fastPassFlow" returns to
 * FastPass on back; "skipZoneCashList" means the wallet list was skipped, so this screen carries
 * the side menu.
 */
public class ZoneCashDetailActivity extends PActivity {

    /**
     * Null means the first wallet in the reply. showZoneCashAccount replaces it with the shown
     * wallet's id, so later resumes reload the same wallet.
     */
    private String zoneCashAccountId;
    private boolean fastPassFlow;
    private boolean skipZoneCashList;
    /**
     * Null until the first successful load; the click handlers return early while it is null.
     */
    private PParkerZoneCash zoneCashAccount;
    private ToggleSwitch autoRefillToggleSwitch;
    private Spinner refillAmountSpinner;
    /**
     * Backing list of the spinner's adapter; it is cleared and refilled in place, then the adapter
     * is notified.
     */
    private final ArrayList<PRechargeOption> refillOptions = new ArrayList<>();
    private CustomArrayAdapter<PRechargeOption> refillOptionsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so balance and funding source are current.
        loadZoneCashAccount();
    }

    @Override
    public void navigateBack() {
        // In the FastPass flow, back goes to FastPassActivity through Router.goFromRoot instead of
        // the normal back step.
        if (fastPassFlow) {
            Router.goFromRoot(FastPassActivity.class);
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {
        zoneCashAccountId = activityParams.getString("zoneCashAccountId");
        fastPassFlow = activityParams.getBoolean("fastPassFlow", false);
        skipZoneCashList = activityParams.getBoolean("skipZoneCashList", false);
        // The side menu appears only when the wallet list was skipped outside FastPass; every
        // other case gets a back button.
        setMenuEnabled(skipZoneCashList && !fastPassFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        // The switch is taken from inside the ToggleSetting view.
        autoRefillToggleSwitch = ((ToggleSetting) findViewById(R.id.autoRefillToggleSetting)).getToggleSwitch();
        // The amount only matters while auto-refill is on.
        autoRefillToggleSwitch.setOnToggleCallback(on -> setViewVisibility(findViewById(R.id.refillAmountView), on));

        refillAmountSpinner = findViewById(R.id.refillAmountSpinner);
        refillOptionsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, refillOptions);
        refillAmountSpinner.setAdapter(refillOptionsAdapter);
    }

    private void loadZoneCashAccount() {
        showSpinner(Strings.get(R.string.loading));
        // Both callbacks run on the main thread.
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            try {
                // Wallets are read from data.paymentmethods.zonecash; a missing key throws and
                // shows the generic error.
                JSONArray zoneCashArray = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                PParkerZoneCash account = null;
                // The loop stops at the first match: the first wallet when there is no id,
                // otherwise the one with an equal id.
                for (int i = 0; i < zoneCashArray.length() && account == null; i++) {
                    PParkerZoneCash zoneCash = new PParkerZoneCash(zoneCashArray.getJSONObject(i));
                    if (zoneCashAccountId == null || zoneCashAccountId.equals(zoneCash.getId())) {
                        account = zoneCash;
                    }
                }
                // No match, including an empty array, shows a not-found alert whose callback
                // leaves the screen.
                if (account == null) {
                    ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.zcd_not_found), this::navigateBack);
                } else {
                    showZoneCashAccount(account);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void showZoneCashAccount(PParkerZoneCash account) {
        zoneCashAccount = account;
        zoneCashAccountId = account.getId();

        ((TextView) findViewById(R.id.zoneCashName)).setText(account.getName());
        TextView description = findViewById(R.id.zoneCashDescription);
        description.setText(account.getDescription());
        // An empty description hides its view.
        setViewVisibility(description, !account.getDescription().isEmpty());
        ((TextView) findViewById(R.id.zoneCashBalance)).setText(Strings.get(R.string.zcb_current_balance) + " " + ViewUtils.getDollarsFromCents(account.getBalanceInCents()));

        ImageView fundingSourceImage = findViewById(R.id.fundingSourceImage);
        TextView fundingSourceText = findViewById(R.id.fundingSourceText);
        // A PayPal id wins over an offer card. With neither, the image is cleared and a no-source
        // text is shown.
        if (account.getPaypalId() != null) {
            fundingSourceImage.setImageResource(R.drawable.paypal_logo_white);
            fundingSourceText.setText(Strings.get(R.string.zcd_funding_paypal));
        } else if (account.getOfferCard() != null) {
            fundingSourceImage.setImageResource(PCard.getResourceForCardType(account.getOfferCard()));
            fundingSourceText.setText(Strings.getCardFriendlyName(account.getOfferCard().getCardType(), account.getOfferCard().getCardTail()));
        } else {
            fundingSourceImage.setImageDrawable(null);
            fundingSourceText.setText(Strings.get(R.string.zcd_no_funding_source));
        }

        // A forced auto-recharge cannot be switched off; only its threshold is shown.
        setViewVisibility(findViewById(R.id.autoRefillToggleSetting), !account.isForcedAutoRecharge());
        setViewVisibility(findViewById(R.id.autoRechargeText), account.isForcedAutoRecharge());
        // The threshold text is set in every case, though it is only visible for a forced
        // recharge.
        setViewText(findViewById(R.id.autoRechargeText), Strings.get(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(account.getRechargeThreshold())));
        autoRefillToggleSwitch.toggle(account.getAutoRefill(), true);
        // Visibility is set here directly, so the amount view also shows for a forced recharge
        // whose toggle is hidden.
        setViewVisibility(findViewById(R.id.refillAmountView), account.isForcedAutoRecharge() || account.getAutoRefill());

        // One option per step from the offer's minimum to its maximum amount.
        refillOptions.clear();
        // Example: min 1000, max 5000 and increment 1000 give five options of 1000, 2000, 3000,
        // 4000 and 5000 cents. A min above max gives an empty list.
        int min = Utils.stringToInt(account.getMinAmtInCents());
        int max = Utils.stringToInt(account.getMaxAmtInCents());
        int increment = Utils.stringToInt(account.getIncrementAmtInCents());
        for (int amount = min; amount <= max; amount += increment) {
            refillOptions.add(new PRechargeOption(ViewUtils.getDollarsFromCents(amount), amount));
            // An increment of zero or less would never pass max, so only the min option is kept.
            if (increment <= 0) {
                break;
            }
        }
        refillOptionsAdapter.notifyDataSetChanged();
        // Selects the option equal to the stored refill amount; with no equal option, this loop
        // does not change the selection.
        for (int i = 0; i < refillOptions.size(); i++) {
            if (refillOptions.get(i).getValueInCents() == account.getRefillAmtInCents()) {
                refillAmountSpinner.setSelection(i);
            }
        }
    }

    public void onSaveSettingsClick(View view) {
        if (zoneCashAccount == null) {
            return;
        }
        // A forced recharge is always sent as on, whatever the hidden switch shows.
        final boolean autoRefill = zoneCashAccount.isForcedAutoRecharge() || autoRefillToggleSwitch.isEnabled();
        PRechargeOption selected = (PRechargeOption) refillAmountSpinner.getSelectedItem();
        // When nothing is selected, as with an empty option list, the stored amount is sent.
        final int refillAmount = selected != null ? selected.getValueInCents() : zoneCashAccount.getRefillAmtInCents();
        // Captured so the thread updates the account the request was for, even if a resume loads a
        // new one meanwhile.
        final PParkerZoneCash account = zoneCashAccount;
        showSpinner(Strings.get(R.string.saving));
        // Auto-refill goes as "1" or "0" and the amount in cents as a string. The blocking call
        // runs on a new thread, which also runs parseSaveSettingsResponse.
        new Thread(() -> parseSaveSettingsResponse(PRestService.updateZoneCashSettings(account.getId(), autoRefill ? "1" : "0", String.valueOf(refillAmount)),
                account, autoRefill, refillAmount)).start();
    }

    private void parseSaveSettingsResponse(PResponse response, PParkerZoneCash account, boolean autoRefill, int refillAmount) {
        hideSpinner();
        JSONObject json = response.response;
        // A null body, or a missing or non-200 status, shows the error and leaves the account
        // unchanged.
        if (json == null || json.optInt("status") != 200) {
            ViewUtils.showApiErrorMessage(json);
            return;
        }
        // The captured account object is updated; it is the shown one unless a reload has replaced
        // it.
        account.setAutoRefill(autoRefill);
        account.setRefillAmtInCents(refillAmount);
        // The locally kept zone-cash-only wallet follows the change.
        if (Session.getWhitelabelZoneCashAccount() != null && Session.getWhitelabelZoneCashAccount().getId().equals(account.getId())) {
            Session.setWhitelabelZoneCashAccount(account);
        }
        // The alert has no callback, so the screen stays open.
        ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.zcd_settings_saved));
    }

    public void onChangeFundingSourceClick(View view) {
        if (zoneCashAccount == null) {
            return;
        }
        // The funding flow gets the whole account as its toString() text plus the offer id; the
        // FastPass flag travels as fastPassFundingFlow.
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra("zoneCashData", zoneCashAccount.toString());
        intent.putExtra("offerId", zoneCashAccount.getOfferId());
        intent.putExtra("fastPassFundingFlow", fastPassFlow);
        // The skip flag is passed only when it is set.
        if (skipZoneCashList) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        // The funding flow opens a fresh detail screen when it is done, so this one closes.
        finish();
    }

    public void onZoneCashHistoryClick(View view) {
        if (zoneCashAccount == null) {
            return;
        }
        // The history screen gets the wallet's id, its name and its balance in cents.
        Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
        intent.putExtra("zoneCashId", zoneCashAccount.getId());
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getBalanceInCents());
        startActivity(intent);
    }
}
