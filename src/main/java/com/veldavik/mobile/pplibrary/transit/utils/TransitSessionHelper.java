package com.veldavik.mobile.pplibrary.transit.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PaypalLoginActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transit counterpart of SessionHelper. startTransit turns the chosen payment (Session billing
 * type and validation code, plus the card, zone cash and offer ids set here) into the payment
 * options of the chosen tickets, and opens TransitSessionActivity, which buys the tickets with
 * startriding. It holds the Activity it was built with until setParams replaces it.
 */
public class TransitSessionHelper {

    private Context context;
    private Activity activity;

    private String cardId = null;
    private String zoneCashId = null;
    private String offerId = null;

    private View disabledButton;

    public TransitSessionHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setParams(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setZoneCashId(String zoneCashId) {
        this.zoneCashId = zoneCashId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    /**
     * A button the caller disabled while the purchase starts; it is enabled again if the purchase
     * cannot start.
     */
    public void setDisabledButton(View button) {
        this.disabledButton = button;
    }

    /**
     * True when the parker's PayPal account is linked. Otherwise the linking starts (the server
     * issues a token and PaypalLoginActivity opens for request SessionHelper.ADD_PAYPAL on the
     * activity) and false is returned.
     */
    public boolean checkForPaypal() {
        if (AppData.getBoolean("PAYPAL_APPROVED")) {
            return true;
        }
        final ProgressDialog dialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.loading));
        dialog.show();
        new Thread(() -> {
            PResponse response = PRestService.addPaypal();
            activity.runOnUiThread(() -> {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parseAddPaypalResponse(response);
            });
        }).start();
        return false;
    }

    private void parseAddPaypalResponse(PResponse response) {
        try {
            if (response.response != null && response.response.getInt("status") == 200) {
                String token = response.response.getJSONObject("data").getString("token");
                Intent intent = new Intent(activity, PaypalLoginActivity.class);
                intent.putExtra("token", token);
                activity.startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
            } else {
                ViewUtils.showApiErrorMessage(response.response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * Stores the payment options in Session, flags the start and opens TransitSessionActivity
     * (CLEAR_TOP, no extras), which sends startriding; the current activity is finished. Without
     * a billing type nothing starts and the disabled button is enabled again.
     */
    public void startTransit() {
        String billingTypeId = Session.getBillingTypeId();
        if (billingTypeId == null) {
            PLog.i("startTransit without a billing type");
            if (disabledButton != null) {
                disabledButton.setEnabled(true);
            }
            return;
        }
        String amount = Integer.toString(getTicketsAmountInCents());
        JSONArray paymentOptions = new JSONArray();
        switch (billingTypeId) {
            case "1":
                paymentOptions.put(getPaymentJSON(billingTypeId, amount, "0", null, cardId));
                break;
            case "2":
                paymentOptions.put(getPaymentJSON(billingTypeId, amount, offerId, zoneCashId, null));
                break;
            case "3":
            case "4":
            case "5":
                paymentOptions.put(getPaymentJSON(billingTypeId, amount, "0", null, null));
                break;
        }
        PLog.i("transit payment options = " + paymentOptions.toString());
        Session.setPaymentOptions(paymentOptions.toString());
        Session.setStartParking(true);

        Intent intent = new Intent(context, TransitSessionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * One payment option; the validation code (billing type "3") is read from Session.
     */
    private JSONObject getPaymentJSON(String billingTypeId, String amount, String offer, String zoneCash, String card) {
        JSONObject json = new JSONObject();
        try {
            json.put("billingtypeid", billingTypeId);
            json.put("amountincents", amount);
            json.put("offerid", offer != null ? offer : "0");
            if ("3".equals(billingTypeId) && Session.getValidationCode() != null) {
                json.put("validationcode", Session.getValidationCode());
            }
            if (zoneCash != null) {
                json.put("zonecashid", zoneCash);
            }
            if (card != null) {
                json.put("cardid", card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The sum over the chosen tickets (Session tickets bundle, {"id", "number"} items) of number
     * times the ticket type's fee in the chosen fare. Unknown ticket types or unreadable fees add
     * nothing; without a fare or tickets the amount is 0.
     */
    private static int getTicketsAmountInCents() {
        int amount = 0;
        PTFare fare = Session.getFare();
        if (fare == null || Session.getJsonFares() == null) {
            return amount;
        }
        try {
            JSONArray chosen = new JSONObject("{" + Session.getJsonFares() + "}").getJSONArray("tickets");
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject row = chosen.getJSONObject(i);
                for (PTTicket ticket : fare.getTickets()) {
                    if (row.optString("id").equals(ticket.getId())) {
                        try {
                            amount += row.optInt("number") * Integer.parseInt(ticket.getTotalFeeInCents());
                        } catch (NumberFormatException e) {
                            PLog.e("unreadable fee for ticket " + ticket.getId());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amount;
    }
}
