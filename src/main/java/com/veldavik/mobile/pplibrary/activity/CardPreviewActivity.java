/*
 * Shows a payment-methods screen where the user can link or unlink PayPal, open the card list or
 * open the privacy page. The stored PAYPAL_APPROVED flag in AppData decides what the PayPal button
 * does. When the flag is not set, a background request asks the server to add PayPal, and a 200
 * reply starts PaypalLoginActivity with the returned token. onActivityResult then either sets the
 * flag or shows an error. When the flag is set, a confirmation dialog leads to a background
 * deactivation request, and a 200 reply removes the flag.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPreviewActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_preview);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        setMenuEnabled(true);
        // The payment-cards button's visibility follows two operator settings: card billing set to
        // 1, or wallet funding by credit card enabled; either one is enough.
        setViewVisibility(findViewById(R.id.paymentCardsButton), MobileApp.getOperatorSettings().getCardBillingEnabled() == 1 || MobileApp.getOperatorSettings().isWalletFundingCCEnabled());
        // The PayPal notes text view's visibility depends on whether the cpa_paypal_notes string
        // is present, so operators without notes see no empty label.
        setViewVisibility(findViewById(R.id.paypalDescriptionTextView), Strings.isPresent(R.string.cpa_paypal_notes));
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

        public void onPaypalButtonClick(View view) {
        // Unless the flag reads true, the button starts linking; once it reads true, the same
        // button offers removal instead.
        if (!AppData.getBoolean("PAYPAL_APPROVED")) {
            addPaypal();
        }
        else {
            // allow the user to remove paypal
            PDialog dialog = new PDialog(this, Strings.get(R.string.cpa_remove_paypal), Strings.get(R.string.cpa_remove_paypal_message), () -> {
                deactivatePaypal();
            }, null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        }
    }

    public void onCardsButtonClick(View view) {
        Router.go(CardListActivity.class, new HashMap<String, Object>() {{
            put("fromCardPreviewActivity", true);
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the ADD_PAYPAL request started in parseAddPaypalResponse are handled,
        // and among those only the success and error result codes.
        if (requestCode == SessionHelper.ADD_PAYPAL) {
            if(resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) {
               ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.paypal_add_success));
               // Setting the flag switches the next PayPal button tap to the removal dialog.
               AppData.setBoolean("PAYPAL_APPROVED", true);
            }
            else if (resultCode == SessionHelper.ADD_PAYPAL_ERROR) {
                // An error result that arrives with no data Intent shows no alert.
                if (data != null) {
                    String error = data.getStringExtra("error");
                    // A missing "error" extra falls back to the access-denied string.
                    String errorMessage = error == null ? Strings.get(R.string.paypal_add_access_denied) : data.getStringExtra("error");
                    ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), errorMessage);
               }
           }
        }
    }

    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));
        // The request and parseAddPaypalResponse both run on this new thread, including
        // hideSpinner and startActivityForResult.
        new Thread(() -> {
            PResponse response = PRestService.addPaypal();
            parseAddPaypalResponse(response);
        }).start();
    }

    /**
     * Removes PayPal as a payment method.
     */
    final void deactivatePaypal() {
        showSpinner(Strings.get(R.string.loading));
        new Thread(() -> {
            PResponse response = PRestService.deactivatePaypal();
            parseDeactivatePaypalResponse(response);
        }).start();
    }

    private void parseDeactivatePaypalResponse(PResponse response) {
        hideSpinner();
        JSONObject json = response.response;
        if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == HttpURLConnection.HTTP_OK) {
                    // Removing the flag returns the PayPal button to the add path.
                    AppData.remove("PAYPAL_APPROVED");
                }
                else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    // For a 404 reply, the ongoing-session message is shown when the body carries
                    // errorcode 853.
                    if (json.has("errorcode") && json.getInt("errorcode") == 853) {
                        ViewUtils.showApiErrorMessage(json, Strings.get(R.string.error), Strings.get(R.string.paypal_ongoing_session_error));
                    }
                }
                else {
                    ViewUtils.showApiErrorMessage(json);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(json);
            }
        }
        else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void parseAddPaypalResponse(PResponse response) {
        hideSpinner();
        JSONObject json = response.response;
        if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == HttpURLConnection.HTTP_OK) {
                    // A 200 reply must contain data.token; if either key is missing, getJSONObject
                    // or getString throws and the catch below handles it.
                    JSONObject data = json.getJSONObject("data");
                    String token = data.getString("token");
                    Intent intent = new Intent(this, PaypalLoginActivity.class);
                    intent.putExtra("token", token);
                    // The outcome of the PayPal login comes back in onActivityResult under the
                    // same ADD_PAYPAL request code.
                    startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
                }
                else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    ViewUtils.showApiErrorMessage(json);
                }
                else {
                    ViewUtils.showApiErrorMessage(json);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(json);
            }
        }
        else {
            // A null response body, with no JSON to read, shows the generic API error.
            ViewUtils.showApiErrorMessage();
        }
    }
}
