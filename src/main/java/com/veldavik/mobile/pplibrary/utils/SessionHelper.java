/*
 * Runs the two parking payment flows: starting a session and extending an existing one. Each flow
 * first asks the server for a rate on a background thread. It then returns to the UI thread
 * through runOnUiThread, closes the progress dialog and shows a yes/no PDialog; a yes either opens
 * SessionActivity or sends the extend request. Values for a new session are read from the static
 * Session store, while card, zone-cash and offer ids come from setters that must be called before
 * startParking. The extension calls must run before extendParkingConfirmed, since they set
 * currentSession, extendSecs and exitTime, which it reads.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PaymentMethodActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one flow at a time per instance: fields such as zone, exitTime, extendSecs and
 * paymentOptionsArray are overwritten by each new call, so starting a second flow on the same
 * object replaces the state of the first.
 */
@SuppressLint("SimpleDateFormat")
public class SessionHelper {
    public static final int ADD_PAYMENT_CARD = 112;
    public static final int PICK_CARD = 114;
    public static final int PICK_ZONE_CASH = 115;
    public static final int SCAN_CARD = 117;
    public static final int UPDATE_VEHICLE = 121;
    public static final int ADD_PAYPAL = 123;
    public static final int ADD_PAYPAL_SUCCESS = 124;
    public static final int ADD_PAYPAL_CANCELED = 125;
    public static final int ADD_PAYPAL_ERROR = 126;
    public static final int SESSION_FLOW_QUESTIONS = 127;
    public static final int PICK_FAMILY = 129;

    /**
     * Static, so it is shared by every SessionHelper; the only write in this class is clearing it
     * to null after an extension succeeds.
     */
    private static String transactionUuid;
    /**
     * Static and shared across instances; showConfirmationMessage reads it to pick zone-cash
     * billing type "5" when the offer carries a PayPal id, otherwise "1".
     */
    private static PParkerZoneCash pickedOffer;

    /**
     * Used to build progress dialogs and the SessionActivity Intent, while activity is used for
     * runOnUiThread, PDialog windows, startActivity and finish; both can be swapped by setParams.
     */
    private Context context;
    private Activity activity;

    /**
     * Copied from Session in startParking and sent as billingtype_id by both start-rate requests;
     * createPaymentJSON reads Session.getBillingTypeId() again instead of this field.
     */
    private String billingtypeid;

    /**
     * A nonzero value makes startParking price by duration, and it is also stored as the session
     * duration on confirm, so it is 0 on the date-time path.
     */
    private int logOffSeconds;
    /**
     * Written by startParking and by calculateExtensionRateByDateTime; extendParkingConfirmed
     * formats it when extendSecs is 0, so it must be non-null by then.
     */
    private Date exitTime;
    /**
     * Snapshot of the Session zone taken in startParking; parseResponse uses its mobile-use fee as
     * the default fee added to a nonzero rate.
     */
    private PZone zone;

    /**
     * calculateFeeDialog is recreated before every rate request so it is bound to the current
     * context; extendParkingDialog is created only once, in init.
     */
    private ProgressDialog calculateFeeDialog;
    private ProgressDialog extendParkingDialog;

    private String zoneIdToCalculateRate;

    /**
     * Only calculateExtensionRate writes this; extendParkingConfirmed treats any value above 0 as
     * "extend by seconds" and 0 as "extend to exitTime".
     */
    private int extendSecs;

    /**
     * Reset at the start of startParking; each createPaymentJSON call appends at most one object,
     * and the serialized array goes to Session and to the extend-by-date request.
     */
    private JSONArray paymentOptionsArray = new JSONArray();

    /**
     * A null id is left out of the rate request parameters entirely.
     */
    private String cardId = null;
    private String zoneCashId = null;
    private String offerId = null;

    /**
     * Checked when the start confirmation is built: true adds a neutral "change payment method"
     * button.
     */
    private boolean usingDefaultCard = false;  // used when showing the confirmation to decide whether the user may change the payment method

    /**
     * Set only by the two extension calls; the start flow passes whatever value is present,
     * possibly null, to cancelTransaction and to openSessionActivity.
     */
    private PSession currentSession;

    /**
     * init runs here so both progress dialogs exist before any flow method can call show on them.
     */
    public SessionHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        init();
    }

    /**
     * Replaces context and activity without rebuilding dialogs, so extendParkingDialog stays bound
     * to the context that was given to the constructor.
     */
    public void setParams(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    private void init() {
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        extendParkingDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.sa_extending_session));
    }

    public void startParking() {
        paymentOptionsArray = new JSONArray();

        // Each value is read from Session at call time, so changes to Session after this point do
        // not affect the request.
        logOffSeconds = Session.getLogOffTimeInSeconds();
        exitTime = Session.getExitTime();
        zone = Session.getZone();

        // pull the values from the session
        billingtypeid = Session.getBillingTypeId();
        String validationCode = Session.getValidationCode();

        // zone is dereferenced here, so Session must already hold a zone.
        zoneIdToCalculateRate = zone.getZoneId();

        // Picks the endpoint, for example: logOffSeconds 3600 calls calculateRate(3600, code),
        // while 0 calls calculateRateByDateTime with the stored exit time.
        if (logOffSeconds != 0) {
            Log.v("Morgan", "logoffseconds");
            calculateRate(logOffSeconds, validationCode);
        } else {
            Log.v("Morgan", "datetime");
            calculateRateByDateTime(exitTime, validationCode);
        }
    }

    private void calculateRate(final int durationSecs, final String validationCode) {
        // Built again here rather than reusing init's dialog, so a context given through setParams
        // is used.
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();
        // The REST call blocks, so it runs off the main thread; parseResponse moves the result
        // back to the UI thread.
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("zoneid", zoneIdToCalculateRate);
            params.put("durationinsecs", Integer.toString(durationSecs));
            params.put("licenseplatenumber", Session.getLicensePlateNumber());
            params.put("stateabbreviation", Session.getLicensePlateState());
            params.put("spacenumber", Session.getSpaceNumber());
            // Fixed pattern with Locale.US gives stable digits, e.g. "2024-01-05 14:30:00";
            // SimpleDateFormat uses the device's default time zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            params.put("entrytime", df.format(Session.getEntryTime()));

            params.put("billingtype_id", billingtypeid);
            // An empty or null validation code is not sent at all.
            if (validationCode != null && !"".equals(validationCode)) {
                params.put("validationcode", validationCode);
            }

            // The getters are read on the worker thread at send time, so a setter called after the
            // dialog opens can still change the request.
            if (getCardId() != null) {
                params.put("cardid", getCardId());
            }

            if (getZoneCashId() != null) {
                params.put("zonecashid", getZoneCashId());
            }

            // calculaterate with entrytime and duration
            PResponse resp = PRestService.calculateRate(params);
            parseResponse(resp);
        }).start();
    }

    /**
     * Same request as calculateRate, except it sends an absolute exittime in place of
     * durationinsecs.
     */
    @SuppressLint("SimpleDateFormat")
    /* Start Parking */
    private void calculateRateByDateTime(final Date exitTime, final String validationCode) {
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("zoneid", zoneIdToCalculateRate);

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // formatter.format needs a non-null exitTime, which startParking reads from
            // Session.getExitTime().
            params.put("exittime", formatter.format(exitTime));
            params.put("entrytime", formatter.format(Session.getEntryTime()));

            params.put("licenseplatenumber", Session.getLicensePlateNumber());
            params.put("stateabbreviation", Session.getLicensePlateState());
            params.put("spacenumber", Session.getSpaceNumber());

            params.put("billingtype_id", billingtypeid);

            if (getCardId() != null) {
                params.put("cardid", getCardId());
            }

            if (getZoneCashId() != null) {
                params.put("zonecashid", getZoneCashId());
            }

            // verify valcode is set
            if (validationCode != null && !"".equals(validationCode)) {
                params.put("validationcode", validationCode);
            }

            parseResponse(PRestService.calculateRateByDateTime(params));
        }).start();
    }

    /**
     * Shared completion for both start-rate requests: closes the progress dialog, works out the
     * charge, stores the payment options and shows the confirmation.
     */
    private void parseResponse(PResponse response) {
        activity.runOnUiThread(() -> {
            boolean zoneCashRechargeRequired = false;
            try {
                // Dismiss is wrapped in a try because the dialog's window may already be gone when
                // the response arrives late.
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
                    calculateFeeDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject resp = response.response;
            // With no parsed body the flow stops quietly once the progress dialog is closed; no
            // dialog follows.
            if (resp == null) {
                // Do not need to show error here.
            } else {
                // optString returns "null" for a JSON null, so this rules out both a missing and a
                // null data member before the cast below.
                if (resp.has("data") && !resp.optString("data").equals("null")) {
                    JSONObject data = (JSONObject) resp.opt("data");

                    // Check for error
                    if (data.has("insufficientvalidationfunds") && "1".equals(data.optString("insufficientvalidationfunds"))) {
                        showInsufficientFundsMessage();
                    } else {
                        try {
                            // If parsing fails the previous Session entry time is kept.
                            Date d = Utils.parseDateTime(data.optString("entrytime"));
                            Session.setEntryTime(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String message = "";
                        if (Strings.isPresent(R.string.csa_confirm_header)) {
                            message = Strings.get(R.string.csa_confirm_header) + "\n\n";
                        }
                        message += PConfirmationItem.messageBuilder(data.optJSONArray("confirmationitems"));

                        // Worked example: rateincents 250 with conveniencefeeincents 35 gives 285,
                        // and without that member a zone fee of 25 gives 275; a rate of 0 leaves
                        // amount 0, so no fee is added.
                        int amount = 0;
                        if (data.optInt("rateincents") > 0) {
                            amount = zone.getMobileUseFeeInCents();
                            if (data.has("conveniencefeeincents")) {
                                amount = data.optInt("conveniencefeeincents");
                            }
                            amount += data.optInt("rateincents");
                        }
                        createPaymentJSON("" + amount);

                        // Any positive value turns on the second recharge confirmation after the
                        // user says yes.
                        if (data.optInt("zonecashrechargerequired") > 0) {
                            zoneCashRechargeRequired = true;
                        }
                        showConfirmationMessage(message, zoneCashRechargeRequired);
                    }
                }
            }
        });
    }

    private void showInsufficientFundsMessage() {
        // Skipped while the activity is finishing, because an alert cannot be attached to a
        // closing window.
        if (!activity.isFinishing()) {
            ViewUtils.alert(activity, Strings.get(R.string.vw_code_insufficient_funds_title), Strings.get(R.string.vw_code_insufficient_funds_message));
        }
    }

    /**
     * Builds the start confirmation: yes goes to confirmRecharge, while no or dismiss cancels the
     * transaction.
     */
    private void showConfirmationMessage(String message, final boolean zoneCashRechargeRequired) {
        // default the zone cash billing type to CC or PayPal,
        // based on whether the user picked a PayPal offer
        if (getPickedOffer() != null && getPickedOffer().getPaypalId() != null) {
            Session.setZCBillingType("5");
        } else {
            Session.setZCBillingType("1");
        }

        if (!activity.isFinishing()) {
            PDialog confirmDialog;

            if (usingDefaultCard) {
                confirmDialog = new PDialog(activity, Strings.get(R.string.csa_please_confirm), message,
                        () -> confirmRecharge(zoneCashRechargeRequired),
                        () -> ParkingSessionUtils.cancelTransaction(currentSession),
                        () -> {
                            // The flag is cleared before routing, so the next confirmation does
                            // not offer the button again unless a caller sets it.
                            usingDefaultCard = false;
                            Router.go(PaymentMethodActivity.class);
                        });
                confirmDialog.setNeutralButtonText(Strings.get(R.string.csa_change_payment_method));
            } else {
                confirmDialog = new PDialog(activity, Strings.get(R.string.csa_please_confirm), message,
                        () -> confirmRecharge(zoneCashRechargeRequired),
                        () -> ParkingSessionUtils.cancelTransaction(currentSession));
            }

            confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
            confirmDialog.setNegativeButtonText(Strings.get(R.string.no));

            // Closing the dialog without choosing is treated like answering no.
            confirmDialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));

            // Re-reads the zone from Session instead of the zone field, for the non-standard zone
            // styling only.
            PZone zone = Session.getZone();
            if (zone != null && zone.getNonstandardAttributes() != null) {
                // For non-standard zones both title and message use the category name, and the
                // notice is added after the rate text.
                confirmDialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zone.getNonstandardAttributes().getCategoryName()));

                // append the nonstandard zone notice to the message
                confirmDialog.setMessage(confirmDialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message, zone.getNonstandardAttributes().getCategoryName()));
                // A color of 0 keeps the dialog's default title color.
                if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                    confirmDialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                }
            }

            confirmDialog.show();
        }
    }

    /**
     * Last step before starting: when a recharge is needed it asks one more time, otherwise it
     * starts at once.
     */
    private void confirmRecharge(boolean zoneCashRechargeRequired) {
        if (zoneCashRechargeRequired) {
            String confirmTitle = Strings.get(R.string.zcp_zone_cash_confirmation_title);
            String confirmMessage = Strings.get(R.string.zcp_zone_cash_confirmation_message);
            // A null billing type is handled as "1".
            switch (Session.getZCBillingType() != null ? Session.getZCBillingType() : "1") {
                case "5":
                    confirmTitle = Strings.get(R.string.zcp_confirm_paypal_charge_title);
                    confirmMessage = Strings.get(R.string.zcp_confirm_paypal_charge_message);
                    break;
                // Case "1" switches to the parking-specific message and then reaches default,
                // which only breaks.
                case "1":
                    confirmTitle = Strings.get(R.string.zcp_zone_cash_confirmation_title);
                    confirmMessage = Strings.get(R.string.zcp_zone_cash_parking_confirmation_message);
                default:
                    break;
            }
            PDialog confirmRecharge = new PDialog(activity, confirmTitle,
                    confirmMessage,
                    () -> {
                        // Duration and the start flag are written to Session before
                        // SessionActivity opens so that screen can read them.
                        Session.setDurationInSeconds(logOffSeconds);
                        Session.setStartParking(true);
                        openSessionActivity();
                    },
                    // same as any NO response
                    () -> ParkingSessionUtils.cancelTransaction(currentSession));

            confirmRecharge.setPositiveButtonText(Strings.get(R.string.yes));
            confirmRecharge.setNegativeButtonText(Strings.get(R.string.no));
            confirmRecharge.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));
            confirmRecharge.show();
        } else {
            Session.setDurationInSeconds(logOffSeconds);
            Session.setStartParking(true);
            openSessionActivity();
        }
    }

    /**
     * Builds the payment option for the billing type in Session, e.g. type "1" with amount "285"
     * adds {billingtypeid:"1", amountincents:"285", offerid:"0", cardid:<cardId>}; a type not
     * listed adds nothing, yet the array is still stored.
     */
    private void createPaymentJSON(final String amount) {
        switch (Session.getBillingTypeId()) {
            case "2":
                // The family flag is used once and cleared, so a later payment goes back to the
                // personal wallet unless it is set again.
                if (Session.getPayingWithFamily()) {
                    getPaymentJSONFamily(Session.getBillingTypeId(), amount, getOfferId(), getZoneCashId());
                    Session.setPayingWithFamily(false);
                } else {
                    getPaymentJSON(Session.getBillingTypeId(), amount, getOfferId(), null, getZoneCashId(), null);
                }
                break;
            case "1":
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null, getCardId());
                break;
            case "4":
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null, null);
                break;
            case "3":
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", Session.getValidationCode(), null, null);
                break;
            case "5":
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null, null);
                break;
        }
        PLog.i("payment options = " + paymentOptionsArray.toString());
        // Stored as a JSON string; this is the same array extendParkingConfirmed later sends as
        // paymentoptions.
        Session.setPaymentOptions(paymentOptionsArray.toString());
    }

    // Create paymentoptions for family account payments.
    private void getPaymentJSONFamily(String billingtype, String amount, String offer, String zonecash) {

        // Marks the option as paid from the family wallet of Session.getCurrentFamilyId(); both
        // values are the strings stored in the JSON.
        JSONObject json = new JSONObject();

        try {
            json.put("billingtypeid", billingtype);
            json.put("amountincents", amount);
            json.put("offerid", offer);
            json.put("familywallet", "true"); //flag to indicate paying with family wallet
            json.put("familyaccountid", Session.getCurrentFamilyId()); //id of account whose wallet is being used

            if (zonecash != null) {
                json.put("zonecashid", zonecash);
            }

            // Exceptions are swallowed, so a failing put leaves the array without this option and
            // nothing is reported.
            paymentOptionsArray.put(json);
        } catch (Exception ex) {

        }
    }

    /**
     * Adds one payment option; a null value for validation code, zone cash or card leaves that key
     * out.
     */
    private void getPaymentJSON(String billingtype, String amount, String offer, String valcode, String zonecash, String cardid) {

        JSONObject json = new JSONObject();

        try {
            json.put("billingtypeid", billingtype);
            json.put("amountincents", amount);
            json.put("offerid", offer);

            // valcode only signals that a code should be present; the value written is re-read
            // from Session.
            if (valcode != null) {
                json.put("validationcode", Session.getValidationCode());
            }
            if (zonecash != null) {
                json.put("zonecashid", zonecash);
            }
            if (cardid != null) {
                json.put("cardid", cardid);
            }
            paymentOptionsArray.put(json);
        } catch (Exception ex) {

        }
    }

    /**
     * Ends the current screen and opens the session screen.
     */
    private void openSessionActivity() {
        PLog.i("openSessionActivity");
        Intent i = new Intent(context, SessionActivity.class);
        // CLEAR_TOP removes activities above an existing SessionActivity instead of stacking a
        // second one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The entry id is added only when a session is known, which in this class means after an
        // extension call.
        if (currentSession != null) {
            i.putExtra("parkerentryid", currentSession.getEntryId());
        }
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Asks for the price of adding extendTimeSeconds to session; the saved extendSecs later makes
     * extendParkingConfirmed use the by-seconds endpoint.
     */
    public void calculateExtensionRate(final int extendTimeSeconds, PSession session) {
        extendSecs = extendTimeSeconds;
        currentSession = session;
        PLog.i("calculateExtensionRate", Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parkerentryid", "" + session.getEntryId());
            params.put("durationinseconds", "" + extendSecs);

            // Plate number and state are sent only when they are non-empty.
            if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
                params.put("licenseplatenumber", Session.getLicensePlateNumber());
            }
            if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
                params.put("stateabbreviation", Session.getLicensePlateState());
            }

            PResponse resp = PRestService.calculateExtensionRate(params);
            parseCalculateRateResponse(resp);
        }).start();
    }

    /**
     * Date-based extension quote: it stores exitDate for extendParkingConfirmed and sends it
     * formatted like the start requests.
     */
    @SuppressLint("SimpleDateFormat")
    void calculateExtensionRateByDateTime(final Date exitDate, PSession session) {
        exitTime = exitDate;
        currentSession = session;
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parkerentryid", "" + session.getEntryId());
            params.put("exittime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(exitDate));
            if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
                params.put("licenseplatenumber", Session.getLicensePlateNumber());
            }
            if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
                params.put("stateabbreviation", Session.getLicensePlateState());
            }
            PResponse resp = PRestService.calculateExtensionRateByDateTime(params);
            parseCalculateRateResponse(resp);
        }).start();
    }

    /**
     * Turns an extension quote into a confirmation dialog or an error message on the UI thread.
     */
    private void parseCalculateRateResponse(PResponse response) {
        activity.runOnUiThread(() -> {
            try {
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing())
                    calculateFeeDialog.dismiss();
            } catch (Exception e) {
            }

            JSONObject resp = response.response;
            if (resp == null) {
                ViewUtils.showApiErrorMessage();
            } else {
                try {
                    // Error code 700 gets its own titled message, and cancelQuote runs for
                    // currentSession once the user acknowledges it.
                    if (resp.has("errorcode") && resp.getInt("errorcode") == 700) {
                        ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sw_extend_parking_time_error_message_title), Strings.get(R.string.sw_extend_parking_max_time_error_message),
                                () -> ParkingSessionUtils.cancelQuote(currentSession));
                    } else if (resp.getInt("status") == 200) {
                        boolean zoneCashRechargeRequired = false;
                        String message = "";
                        if (Strings.isPresent(R.string.csa_confirm_header)) {
                            message = Strings.get(R.string.csa_confirm_header) + "\n\n";
                        }
                        // Unlike the start response, confirmationitems and
                        // zonecashrechargerequired are read from the top level, not from data.
                        message += PConfirmationItem.messageBuilder(resp.optJSONArray("confirmationitems"));

                        if (resp.optInt("zonecashrechargerequired") > 0) {
                            zoneCashRechargeRequired = true;
                        }
                        confirmExtension(message, zoneCashRechargeRequired);
                    } else {
                        ViewUtils.showApiErrorMessage(resp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }
        });
    }

    /**
     * Second confirmation for extensions that need a zone-cash recharge; yes extends, while no or
     * dismiss cancels.
     */
    private void confirmExtensionCharge() {
        PDialog confirmRecharge = new PDialog(activity, Strings.get(R.string.zcp_zone_cash_confirmation_title),
                Strings.get(R.string.zcp_zone_cash_parking_confirmation_message),
                () -> extendParkingConfirmed(),
                // same as any NO answer at confirm extension
                () -> ParkingSessionUtils.cancelTransaction(currentSession));
        confirmRecharge.setPositiveButtonText(Strings.get(R.string.yes));
        confirmRecharge.setNegativeButtonText(Strings.get(R.string.no));
        confirmRecharge.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));
        confirmRecharge.show();
    }

    /**
     * Yes goes through confirmExtensionCharge when a recharge is needed and straight to
     * extendParkingConfirmed otherwise.
     */
    private void confirmExtension(String confirmation, final boolean zoneCashRechargeRequired) {
        PLog.i("confirmExtensionWithCharge", "confirm extension with charge");
        PDialog confirmExtensionDialog = new PDialog(activity, Strings.get(R.string.sw_extend_parking_confirmation), confirmation,
                () -> {
                    if (zoneCashRechargeRequired) {
                        confirmExtensionCharge();
                    } else {
                        extendParkingConfirmed();
                    }
                },
                // a no response is the same as a dismiss touch outside popup
                () -> ParkingSessionUtils.cancelTransaction(currentSession)
        );
        confirmExtensionDialog.setPositiveButtonText(Strings.get(R.string.yes));
        confirmExtensionDialog.setNegativeButtonText(Strings.get(R.string.no));
        confirmExtensionDialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));

        // Used for NonStandard Info Dialogs
        PZone zone = currentSession.getZoneInfo();
        if (zone != null && zone.getNonstandardAttributes() != null) {
            confirmExtensionDialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zone.getNonstandardAttributes().getCategoryName()));
            confirmExtensionDialog.setMessage(confirmExtensionDialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message, zone.getNonstandardAttributes().getCategoryName())); //Update message
            if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                confirmExtensionDialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
            }
        }
        confirmExtensionDialog.show();
    }

    /**
     * Sends the extension: by seconds when extendSecs is above 0, otherwise to the stored exitTime
     * together with the current payment options.
     */
    @SuppressLint("SimpleDateFormat")
    final void extendParkingConfirmed() {
        PLog.i("extend parking confirmed");
        // Uses the dialog created in init, bound to the constructor's context.
        extendParkingDialog.show();
        new Thread(() -> {
            PResponse resp = null;
            // check to see if extending by timeInSeconds or by exitTime
            // 'extendSecs' is the amount to add or 0 if using 'exitTime'
            if (extendSecs > 0) {
                resp = PRestService.extendTime(Integer.toString(currentSession.getEntryId()), extendSecs);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("parkerentryid", "" + currentSession.getEntryId());
                // Sends whatever paymentOptionsArray holds at this moment; only startParking and
                // createPaymentJSON write to it.
                params.put("paymentoptions", paymentOptionsArray.toString());
                params.put("licenseplatenumber", Session.getLicensePlateNumber());
                params.put("stateabbreviation", Session.getLicensePlateState());
                params.put("exittime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(exitTime));

                resp = PRestService.extendTimeByDateTime(params);
            }
            parseExtendParkingResponse(resp);
        }).start();
    }

    /**
     * Called straight from the worker thread in extendParkingConfirmed, not through runOnUiThread.
     */
    private void parseExtendParkingResponse(PResponse response) {
        PLog.i("parseextendparkingresponse");
        try {
            if (extendParkingDialog != null && extendParkingDialog.isShowing()) {
                extendParkingDialog.dismiss();
            }
        } catch (Exception e) {
        }
        JSONObject resp = response.response;
        if (resp == null) {
            ViewUtils.showApiErrorMessage();
        } else {
            try {
                if (resp.has("status")) {
                    // On success the session screen opens and the transaction uuid is cleared.
                    if (resp.get("status").equals(200)) {
                        openSessionActivity();
                        setTransactionUuid(null);
                        activity.finish();
                    } else {
                        // Every non-200 status is mapped by its numeric errorcode to a
                        // resource-titled message; a missing errorcode throws JSONException and
                        // goes to the catch.
                        switch (Integer.parseInt(resp.get("errorcode").toString())) {
                            case 307:
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sw_extend_parking_time_error_message_title),
                                        Strings.get(R.string.sw_extend_parking_time_error_message));
                                break;
                            case 812:  // insufficient funds on zonecash
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sw_not_enough_balance_error_title),
                                        Strings.get(R.string.sw_not_enough_balance_error_message));
                                break;
                            case 308:
                                // The repark message needs reparktimeinmins in data; without it
                                // nothing is shown for this code.
                                if (((JSONObject) resp.get("data")).has("reparktimeinmins")) {
                                    String mins = ((JSONObject) resp.get("data")).get("reparktimeinmins").toString();
                                    ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, mins));
                                }
                                break;
                            case 313:
                                if (((JSONObject) resp.get("data")).has("reparktimeinmins")) {
                                    String mins = ((JSONObject) resp.get("data")).get("reparktimeinmins").toString();
                                    ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, mins));
                                }
                                break;
                            case 303:
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sa_invalid_session_error_title),
                                        Strings.get(R.string.sw_no_session_error_message));
                                break;
                            case 311:
                                // "Space was locked"
                                if (((JSONObject) resp.get("data")).has("entrytime") && ((JSONObject) resp.get("data")).has("exittime")) {
                                    ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_space_lock_error_title),
                                            Strings.get(R.string.csa_sp_space_lock_error));
                                }
                                break;
                            case 310:
                                // "Zone was locked"
                                if (((JSONObject) resp.get("data")).has("entrytime") && ((JSONObject) resp.get("data")).has("exittime")) {
                                    ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_zone_lock_error_title),
                                            Strings.get(R.string.csa_sp_zone_lock_error));
                                }
                                break;
                            case 104:
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_auth_error_title),
                                        Strings.get(R.string.csa_sp_auth_error));
                                break;
                            case 101:
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_card_error_title),
                                        Strings.get(R.string.csa_sp_card_error));
                                break;
                            case 863:
                                // insufficient validation amount
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sa_insufficient_val_amount_extension_title),
                                        Strings.get(R.string.sa_insufficient_val_amount_extension_message));
                                break;
                            // Any code not listed here falls back to the server's own error text.
                            default:
                                ViewUtils.showApiErrorMessage(resp);
                                break;

                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed body shows the generic error and finishes the activity once it is
                // acknowledged.
                ViewUtils.showApiErrorMessage(null, () -> activity.finish());
            }
        }
    }

    private String getCardId() {
        return cardId;
    }

    /**
     * Set before startParking; read when the start-rate request is sent, and by createPaymentJSON
     * for billing type "1".
     */
    public void setCardId(String cardid) {
        this.cardId = cardid;
    }

    private String getZoneCashId() {
        return zoneCashId;
    }

    /**
     * Sent as zonecashid with start-rate requests and added to the billing type "2" payment
     * options.
     */
    public void setZoneCashId(String zonecashid) {
        this.zoneCashId = zonecashid;
    }

    private String getOfferId() {
        return offerId;
    }

    /**
     * Used only by the billing type "2" payment options; the other types send offerid "0".
     */
    public void setOfferId(String offerid) {
        this.offerId = offerid;
    }

    public boolean getUsingDefaultCard() {
        return usingDefaultCard;
    }

    /**
     * Set by callers before startParking so the confirmation can offer a change of payment method.
     */
    public void setUsingDefaultCard(boolean value) {
        this.usingDefaultCard = value;
    }

    public static String getTransactionUuid() {
        return transactionUuid;
    }

    /**
     * Static, so a value set here is seen by every SessionHelper instance.
     */
    public static void setTransactionUuid(String uuid) {
        transactionUuid = uuid;
    }

    public static PParkerZoneCash getPickedOffer() {
        return pickedOffer;
    }

    /**
     * Static and shared; it affects the zone-cash billing type chosen for the next start
     * confirmation.
     */
    public static void setPickedOffer(PParkerZoneCash pickedOffer) {
        SessionHelper.pickedOffer = pickedOffer;
    }
}
