/*
 * Presents the payment options in a fragment. onCreateView inflates the layout and stores every
 * button and text view in fields, and showPaymentMethods later reads those fields, so it must run
 * only after the view exists. From the operator settings, restriction flags and account counts, it
 * either triggers the single valid option through its button's click handler or makes each
 * eligible option and its description visible. It only ever sets views to VISIBLE and never hides
 * any.
 */
package com.veldavik.mobile.pplibrary.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class PaymentMethodFragment extends Fragment {

    /**
     * Filled by onCreateView and null until the view is created.
     */
    private Button zoneCashButton, familyAccountsButton, ccButton, validationButton;
    private ImageButton paypalButton;
    private TextView zoneCashDescriptionText, familyPaymentMessage, ccDescriptionText,
                     paypalDescriptionText, validationDescriptionText, zoneCashAsteriskText, ccAsteriskText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_payment_method, container, false);

        zoneCashButton = (Button) myView.findViewById(R.id.zoneCashButton);
        familyAccountsButton = (Button) myView.findViewById(R.id.faButton);
        ccButton = (Button) myView.findViewById(R.id.ccButton);
        paypalButton = (ImageButton) myView.findViewById(R.id.paypalButton);
        validationButton = (Button) myView.findViewById(R.id.validationButton);

        zoneCashDescriptionText = (TextView) myView.findViewById(R.id.zoneCashDescriptionText);
        familyPaymentMessage = (TextView) myView.findViewById(R.id.familyDescriptionText);
        ccDescriptionText = (TextView) myView.findViewById(R.id.ccDescriptionText);
        paypalDescriptionText = (TextView) myView.findViewById(R.id.paypalDescriptionText);
        validationDescriptionText = (TextView) myView.findViewById(R.id.validationDescriptionText);
        zoneCashAsteriskText = (TextView) myView.findViewById(R.id.zoneCashAsteriskText);
        ccAsteriskText = (TextView) myView.findViewById(R.id.ccAsteriskText);

        return myView;
    }

    /**
     * callOnClick needs API 15, which the TargetApi annotation reflects. In each condition &&
     * binds tighter than ||, so it reads as (no restriction and the operator flag is 1) or (some
     * restriction and the matching commercial flag). For example, restrictCash true with
     * commercialCreditCard true picks the card even when card billing is disabled.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void showPaymentMethods(final POperatorSettings opSettings, boolean restrictCash, boolean restrictCommercial,
                                   boolean commercialCreditCard, boolean commercialPayPal, int zoneCashCount, int familyAccountCount)
    {
        // Check if only one is valid payment method
        if (opSettings.isOnlyOneValidPaymentMethod(zoneCashCount, restrictCash, restrictCommercial, commercialCreditCard, commercialPayPal)) {
            // Checked in the order zone cash, card, PayPal, validation, and only the first match
            // is clicked; family accounts are not among them. If none matches, nothing is clicked.
            if (!restrictCash && !restrictCommercial && opSettings.getZonecashEnabled() == 1 && zoneCashCount > 0) {
                zoneCashButton.callOnClick();
            } else if (!restrictCash && !restrictCommercial && opSettings.getCardBillingEnabled() == 1 ||
                    ((restrictCash || restrictCommercial) && commercialCreditCard)) {
                ccButton.callOnClick();
            } else if (!restrictCash && !restrictCommercial && opSettings.getPaypalEnabled() == 1 ||
                    ((restrictCash || restrictCommercial) && commercialPayPal)) {
                paypalButton.callOnClick();
            } else if (!restrictCash && !restrictCommercial && opSettings.getValidationBillingEnabled() == 1) {
                validationButton.callOnClick();
            }
        } else {
            // Each option is tested on its own, so any number of them may become visible. Zone
            // cash also needs a positive zoneCashCount.
            if (!restrictCash && !restrictCommercial && opSettings.getZonecashEnabled() == 1 && zoneCashCount > 0) {
                zoneCashButton.setVisibility(View.VISIBLE);
                zoneCashDescriptionText.setVisibility(View.VISIBLE);
                // The asterisk note shows only when its string resource is not blank after
                // trimming.
                if (!Strings.get(R.string.pma_zonecash_asterisk_text).trim().isEmpty()) {
                    zoneCashAsteriskText.setVisibility(View.VISIBLE);
                }
            }

            // Family accounts need at least one account and no restriction of either kind.
            if (opSettings.getFamilyAccountEnabled() == 1 && familyAccountCount > 0 && !restrictCash && !restrictCommercial) {
                familyAccountsButton.setVisibility(View.VISIBLE);
                familyPaymentMessage.setVisibility(View.VISIBLE);
            }

            if (!restrictCash && !restrictCommercial && opSettings.getCardBillingEnabled() == 1 ||
                    ((restrictCash || restrictCommercial) && commercialCreditCard)) {
                ccButton.setVisibility(View.VISIBLE);
                ccDescriptionText.setVisibility(View.VISIBLE);
                if (!Strings.get(R.string.pma_credit_asterisk_text).trim().isEmpty()) {
                    ccAsteriskText.setVisibility(View.VISIBLE);
                }
            }

            if (!restrictCash && !restrictCommercial && opSettings.getPaypalEnabled() == 1 ||
                    ((restrictCash || restrictCommercial) && commercialPayPal)) {
                paypalButton.setVisibility(View.VISIBLE);
                paypalDescriptionText.setVisibility(View.VISIBLE);
            }

            // Validation billing has no commercial alternative, so any restriction keeps it from
            // being shown.
            if (!restrictCash && !restrictCommercial && opSettings.getValidationBillingEnabled() == 1) {
                validationButton.setVisibility(View.VISIBLE);
                validationDescriptionText.setVisibility(View.VISIBLE);
            }
        }
    }
}
