/*
 * Lets the user choose how to pay for transit tickets: zone cash, card, a validation code or
 * PayPal. Zone cash and card first open a picker or card editor for a result. `onActivityResult`
 * then writes a billing type id to `Session`, clears the validation code, passes the chosen ids to
 * `TransitSessionHelper` and calls `startTransit`. In the code, the billing type ids are "1" for
 * card, "2" for zone cash, "3" for a validation code and "5" for PayPal. `paymentMethod` remembers
 * which option opened the add-card flow, so that flow can be resumed once a card exists.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardListActivity;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.fragments.PaymentMethodFragment;
import com.veldavik.mobile.pplibrary.transit.utils.TransitSessionHelper;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class TransitPaymentMethodActivity extends PFragmentActivity {

    /**
     * Values stored in `paymentMethod`. `onActivityResult` switches on them after the card editor
     * returns `RESULT_OK`.
     */
    private static final int ZONE_CASH = 1;
    private static final int CARD = 2;
    private static final int PAYPAL = 3;
    private TransitSessionHelper sessionHelper;
    private int paymentMethod;
    private View payUsingPaypalButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PLog.i("Transit PaymentMethodActivity onCreate Called");
        setContentView(R.layout.activity_payment_method);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebinds the helper, which was built in `onCreate`, to this activity on every resume.
        if(sessionHelper != null)
            sessionHelper.setParams(this,this);
    }

    @Override
    public void navigateBack() {
        // Back goes explicitly to ticket selection, and `finish` removes this screen.
        startActivity(new Intent(this, SelectTicketActivity.class));
        finish();
    }

    public void onHelpClick(View v) {
    }

    private void initComponents() {
        sessionHelper = new TransitSessionHelper(this,this);
        payUsingPaypalButton = findViewById(R.id.paypalButton);

        int titleResId = 1;
        int tagLineId = 0;

        PaymentMethodFragment paymentFragment = (PaymentMethodFragment)getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        paymentFragment.showPaymentMethods(MobileApp.getOperatorSettings(), false, false, false, false, titleResId, tagLineId);
    }

    public void onZoneCashButtonClick(View v){
        paymentMethod = ZONE_CASH;
        Session.setValidationCode(null); //reset the validation code

        Intent zoneCashIntent = new Intent(this,ZoneCashAccountListActivity.class);
        zoneCashIntent.putExtra("paymentFlow", true);
        startActivityForResult(zoneCashIntent, SessionHelper.PICK_ZONE_CASH);
    }

    public void onCCButtonClick(View v){
        // With a card saved, the card list opens straight away. Otherwise the user is warned and
        // the card editor opens with `missingCardOnFile` set. In that branch `paymentMethod` is
        // left unchanged, so the `ADD_PAYMENT_CARD` result resumes whichever option was chosen
        // before, or nothing if none was.
        if (Session.parkerHasSetCard()){
            paymentMethod = CARD;
            launchCardPickActivity();
        }else{
            //toast informing card wasn't set
            ViewUtils.toast(this, Strings.get(R.string.setup_card_before_parking), Toast.LENGTH_SHORT);
            Intent cardIntent = new Intent(this, CardUpdateActivity.class);
            cardIntent.putExtra("missingCardOnFile", true);
            startActivityForResult(cardIntent, SessionHelper.ADD_PAYMENT_CARD);
        }
    }

    private void launchCardPickActivity(){
        Intent cardPickIntent = new Intent(this, CardListActivity.class);
        cardPickIntent.putExtra("paymentFlow", true);
        startActivityForResult(cardPickIntent, SessionHelper.PICK_CARD);
    }

    public void onValidationButtonClick(View v){
        // The validation screen sets billing type "3" again and stores the entered code before
        // starting the transit.
        Session.setBillingTypeId("3");
        Intent validateIntent = new Intent(this, TransitValidationPaymentActivity.class);
        startActivity(validateIntent);
        finish();
    }

    public void onPayUsingPaypalButtonClick(View v){
        // Nothing happens unless `checkForPaypal` returns true. The button is disabled and handed
        // to the helper before `startTransit`, so repeated taps cannot start a second transit.
        if(sessionHelper.checkForPaypal()){
            payUsingPaypalButton.setEnabled(false);
            sessionHelper.setDisabledButton(payUsingPaypalButton);
            paymentMethod = PAYPAL;
            Session.setBillingTypeId("5");
            Session.setValidationCode(null);
            sessionHelper.startTransit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PLog.i("REQUEST CODE " + requestCode);
        PLog.i("RESULT CODE " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from any request is only logged. The branches below run only for
        // other result codes.
        if(resultCode == RESULT_CANCELED)
        {
            PLog.i("Cancelled!");
        }
        else if (requestCode == SessionHelper.ADD_PAYMENT_CARD)
        {
            if(resultCode == RESULT_OK){
                switch (paymentMethod){
                    case ZONE_CASH:
                        onZoneCashButtonClick(null);
                        break;
                    case CARD:
                        launchCardPickActivity();
                        break;
                    default:
                        break;
                }
            }else if(resultCode == SessionHelper.PICK_CARD){
                launchCardPickActivity();
            }
        }
        else if(requestCode == SessionHelper.ADD_PAYPAL)
        {
            if(resultCode == SessionHelper.ADD_PAYPAL_SUCCESS)
            {
                // Records the approval in `AppData`, then reruns the PayPal handler with a null
                // view, which the handler does not read.
                AppData.setBoolean("PAYPAL_APPROVED", true);
                onPayUsingPaypalButtonClick(null);
            }
            else
            {
                ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.paypal_add_error));
            }
        }
        else if(requestCode == SessionHelper.PICK_CARD)
        {
            PCard card = data.getParcelableExtra("card");
            String cardId = card.getId();
            // An empty card id stops here, and no transit is started.
            if(!cardId.equals(""))
            {
                paymentMethod = CARD;
                Session.setBillingTypeId("1");
                Session.setValidationCode(null);
                sessionHelper.setCardId(cardId);
                sessionHelper.startTransit();
            }
        }
        else if(requestCode == SessionHelper.PICK_ZONE_CASH)
        {
            String zoneCashId = data.getExtras().getString("zoneCashId");
            String offerId = data.getExtras().getString("offerId");
            // Both ids must be present. If either is missing, nothing is stored and no transit
            // starts.
            if(zoneCashId != null && offerId != null)
            {
                Session.setBillingTypeId("2");
                Session.setValidationCode(null); //reset the validation code
                sessionHelper.setZoneCashId(zoneCashId);
                sessionHelper.setOfferId(offerId);
                sessionHelper.startTransit();
            }
        }
    }
}
