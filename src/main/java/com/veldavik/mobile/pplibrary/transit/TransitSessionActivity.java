/*
 * Shows one transit rider session and keeps it current. The session is picked from the list held
 * by Session, either by the ticketspurchase_id extra or after a start request to the server, and
 * is then drawn as ticket boxes and fare text plus one of three views: a use-ticket summary, a
 * transfer prompt, or a live countdown with a QR code. Server calls run on worker threads or
 * through PRestService callbacks and come back through parseResponse, loadCurrentTransitSession
 * and loadParkingSession, which end in updateUI; updateUISession moves the drawing onto the UI
 * thread. A one-second CountDownTimer refreshes the clock and remaining-time fields and wakes the
 * QRDisplay thread, which encodes a fresh QR bitmap and posts it back through changeQrRunnable.
 * When the operator setting is on, a BLuEHelper broadcasts the session string and scans, and it is
 * stopped and restarted with the activity's pause and resume.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.veldavik.mobile.blue.BLuEHelper;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.ValidationActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.transit.utils.TransitUtils;
import com.veldavik.mobile.pplibrary.transit.utils.zxing.QRCodeEncoder;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.StringTranslator;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle drives the work: onCreate builds the views and picks or starts a session, onResume
 * redraws and restarts BLuE, onPause stops BLuE and freezes tick updates, and onDestroy stops the
 * timer and the QR thread.
 */
public class TransitSessionActivity extends PActivity {

    private TextView activityTitle;

    //START: session variables
    private PTransitSession selectedRiderSession;
    /**
     * Always the first ticket of selectedRiderSession, reassigned wherever the session is;
     * updateUISession reads the total fee from it.
     */
    private PTTicket selectedTicket;
    //END: session variables

    private boolean activityDestroyed = false;
    /**
     * Static, but it is fetched again from the application context before each inflation, so it
     * never carries a stale value into a new use.
     */
    private static LayoutInflater inflater = null;
    private final int MILLISECONDS_IN_SECOND = 1000;
    private TextView durationTimerDaysString;
    private TextView durationTimerHoursString;
    private TextView durationTimerMinutesString;
    private TextView durationTimerSecondsString;
    private TextView currentTimeHoursString;
    private TextView currentTimeAmPmString;
    private TextView currentTimeMinutesString;
    private TextView currentTimeSecondsString;
    private TextView currentDateString;
    /**
     * Label of the last session visited by the numbering loops in onCreate and setTitle; when a
     * loop finds the selected session it stops there, so the title is that session's label.
     */
    private String title = "";
    private LinearLayout dateView;
    private LinearLayout timerView;
    private QRDisplay qrDisplay;
    private LinearLayout timeSectionViewDayHourPadding;
    private LinearLayout timeSectionDayView;
    private LinearLayout timeSectionViewMinuteSecondPadding;
    private LinearLayout timeSectionSecondView;
    private LinearLayout expirationView;
    private boolean activityPaused = false;
    private Button btnViewSessionDetails;
    private LinearLayout buttonContainer;
    private LinearLayout transactionSummaryView;
    /**
     * Active and inactive sessions are numbered separately in list order; for sessions [started,
     * not started, started] the labels are active 1, inactive 1, active 2.
     */
    private int activeSessionNumber;
    private int inactiveSessionNumber;
    private TextView fareText;
    private TextView ticketsText;
    private LinearLayout ticketBoxesContainer;
    private PopupWindow sessionInfoPopup;
    private FrameLayout popupOverlay = null;
    /**
     * Turned false when the security check fails or the user declines the transfer, and true only
     * after a 200 reply from the transfer call; while false, a started session shows the transfer
     * container instead of the timer and QR code.
     */
    private boolean validTicket = true;
    private LinearLayout useTicketContainer;
    private LinearLayout transferTicketContainer;
    private ProgressDialog startTransitDialog;
    private int qrSize;

    /**
     * Subtracted from the seek bar progress to give the threshold passed to BLuEHelper: progress
     * 20 gives -70, which matches the starting label set in initBlueSensitivity.
     */
    private static final int BLUE_SENSITIVITY_DIFF = 90; // + value
    /**
     * Kept between calls: if the server-time reply is not a 200, startTimer reuses the last
     * computed value, which is zero at first.
     */
    private Long remainingTime = Long.parseLong("0");
    /**
     * Passed to the BLuEHelper constructor in initBlue.
     */
    private static final int SCAN_AGAIN_INTERVAL = 2000; // ms
    private TextView processText;
    private TextView blueSensitivityValue;
    private static final boolean BLUE_POWER_DEBUG = false;
    private BLuEHelper blueHelper;
    private boolean blueEnabled = false;
    private boolean blueEnableRequested = false;
    /**
     * Used both for the Bluetooth enable request and for ValidationActivity, which is why
     * onActivityResult needs blueEnableRequested to tell them apart.
     */
    private static final int VALIDATION_REQUEST_CODE = 1;
    private LinearLayout viewQR;
    private View QRPopupView;
    private PopupWindow viewQRPopup;
    private ProgressDialog refreshTransitDialog;
    private static final String TAG = "Transit Session Activity";
    /**
     * Bound to the looper of the thread that initialises this class; QRDisplay posts
     * changeQrRunnable through it, so the bitmap is set on that thread rather than on the encoder
     * thread.
     */
    private static final Handler handler = new Handler();
    /**
     * Runs after each QR encoding: it marks the encoder suspended and shows the newest bitmap, so
     * a new code is built only after the next timer tick calls resume.
     */
    private final Runnable changeQrRunnable = new Runnable() {

        @Override
        public void run() {

            qrDisplay.suspend();
            Bitmap theBitmap = qrDisplay.getBitmap();
            qrImageView.setImageBitmap(theBitmap);
        }
    };

    /**
     * Replaced on each valid redraw by the image view inside the freshly inflated QR popup, so
     * changeQrRunnable always draws into the current popup view.
     */
    private ImageView qrImageView;

    /**
     * Only one countdown exists at a time: initTimer cancels the old one before it builds a new
     * one, and onDestroy cancels the last.
     */
    private CountDownTimer durationTimer;

    /**
     * Order matters here: initComponents creates the progress dialogs and the BLuE helper that
     * startTransit and onResume use, so it must run before any session is selected or started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_session);

        setupUI(findViewById(R.id.parent));
        initComponents();

        PLog.i("session activity started");

        // With no extras, a session is started only when Session carries the start flag; otherwise
        // nothing is selected until loadParkingSession picks one.
        final ArrayList<PTransitSession> riderSessions = Session.getTransitSessions();

        Bundle extras = getIntent().getExtras();

        // Both counters restart at 1 so the labels given here match the ones setTitle gives later.
        activeSessionNumber = 1;
        inactiveSessionNumber = 1;

        if (extras == null) {
            if (Session.isStartParking()) {
                startTransit();
            }
        } else {
            if (extras.containsKey("ticketspurchase_id") && riderSessions != null && riderSessions.size() > 0) {

                for (PTransitSession riderSession : riderSessions) {
                    // A missing or empty start time marks a session that has not begun; every
                    // other session counts as active.
                    if (riderSession.getStartTimeInUTC() == null || "".equals(riderSession.getStartTimeInUTC())) {
                        title = Strings.get(R.string.transit_sm_inactive_session) + " " + inactiveSessionNumber++;
                    } else {
                        title = Strings.get(R.string.transit_sm_active_session) + " " + activeSessionNumber++;
                    }

                    // The loop breaks on the match, so title keeps the label of the chosen session
                    // and the counters stop at its number.
                    if (riderSession.getTicketsPurchaseId().equals(extras.getString("ticketspurchase_id"))) {
                        selectedRiderSession = riderSession;
                        selectedTicket = selectedRiderSession.getTickets().get(0);
                        activityTitle.setText(title);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PLog.i("session activity started");
    }

    @Override
    public void onStop() {
        super.onStop();
        PLog.i("session activity stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i("**** session activity resumed updating UI ***");

        // Clearing the flag lets the countdown's onTick update the clock, the remaining time and
        // the QR code again.
        activityPaused = false;

        // update UI only if it's not during starting parking.
        if (!Session.isStartParking()) {
            updateUI();
        }

        // Runs even while a start is in progress; it returns at once when BLuE is off or was never
        // set up.
        blueHelperResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The start dialog is dismissed on pause; the response handlers dismiss it as well, and
        // the helper's checks make a second dismissal harmless.
        if (startTransitDialog != null) {
            dismissStartTransitDialog();
        }

        blueHelperPause();

        // Set last, after BLuE is stopped; the countdown keeps running while paused, but its ticks
        // skip every UI update until onResume clears the flag.
        activityPaused = true;
        PLog.i("session activity paused");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onFinish reads this flag so the expiry alert is not shown for a destroyed activity; the
        // timer and the QR thread are then stopped so neither outlives the screen.
        activityDestroyed = true;

        if (durationTimer != null) {
            durationTimer.cancel();
        }

        if (qrDisplay != null) {
            qrDisplay.stop();
        }
        PLog.i("session activity destroyed");
    }


    @Override
    public void navigateBack() {
        PLog.i(TAG, "* Session activity is finished by this function call. NavigateBack *");
        finish();
    }

    @Override
    public void setDialogsToNull() {
        startTransitDialog = null;
        refreshTransitDialog = null;
    }

    /**
     * This is the only place the flag is turned on; onActivityResult turns it off when the user
     * refuses to enable Bluetooth.
     */
    private void getBlueEnabledOperatorSetting() {
        if (MobileApp.getOperatorSettings().isBluetoothSessionEnabled()) {
            blueEnabled = true;
        }

        PLog.i(TAG, "Bluetooth session enabled: " + blueEnabled);
    }

    private void initBlue() {
        // Built on the main looper so status messages from BLuEHelper can update processText
        // directly; msg.obj is cast to String, so each message must carry text.
        Handler bluHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = (String) msg.obj;

                processText.setText(text);
                PLog.i(TAG, text);
            }
        };

        blueHelper = new BLuEHelper(this, bluHandler, new StringTranslator(), SCAN_AGAIN_INTERVAL);
        // The keep-screen-on flag is added only on this path, so it applies only when BLuE is
        // enabled.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void blueHelperResume() {
        PLog.i(TAG, "onResume");
        if (!blueEnabled || blueHelper == null) {
            PLog.i(TAG, "BLuE not enabled, so nothing to do");
        } else {
            // If Bluetooth is off, the user is asked to turn it on and the flag records the open
            // request; the background handler starts only when Bluetooth is already on, while
            // scanning is requested in both cases.
            if (!blueHelper.isBluetoothEnabled()) {
                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                blueEnableRequested = true;
                startActivityForResult(intent, VALIDATION_REQUEST_CODE);
            } else {
                blueHelper.startBackgroundHandler();
            }

            startBLuEScanning();
        }
    }

    private void blueHelperPause() {
        if (blueEnabled && blueHelper != null) {
            // Stops all BLuE work on pause; blueHelperResume starts it again, and the sensitivity
            // listener uses the same pair to apply a new threshold.
            blueHelper.stopEverything();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 is VALIDATION_REQUEST_CODE and resultCode 0 is RESULT_CANCELED. The
        // Bluetooth enable request and ValidationActivity share that code, so a flag marks the
        // Bluetooth request, and only cancelling that one turns BLuE off for this activity.
        // Results for code 0 from CardUpdateActivity go to super.
        boolean blueRequestResult = requestCode == 1 && blueEnableRequested;
        // Clearing the flag on every code 1 result keeps a later ValidationActivity result from
        // being read as the answer to the Bluetooth prompt.
        if (requestCode == 1) {
            blueEnableRequested = false;
        }
        if (blueRequestResult && resultCode == 0) {
            blueEnabled = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the session views, shows the start dialog and sends a "startriding" request from a
     * worker thread. The JSON is joined by hand, so Session.getJsonFares must return a ready
     * "key": value fragment, and the payment options and phone details are inserted as raw JSON
     * values without quotes.
     */
    private void startTransit() {
        PLog.i("call to startParking()");

        hideComponents();

        // startTransitDialog is created in initComponents, which onCreate calls before this
        // method.
        startTransitDialog.show();

        new Thread(() -> {
            String jsonParams = "{" + "\"parkerId\" : \""	+ AppData.getString("PARKER_ID") + "\",";
            jsonParams += "\"appType\" : \"app\",";
            jsonParams += Session.getJsonFares() + ",";
            jsonParams += "\"delaySession\" : \"" + (Session.isDelaySession() ? "1" : "0") + "\", ";
            jsonParams += "\"multiTicket\" : \""+ (Session.getFare().isMultiTicket() ? "1" : "0") + "\", ";
            jsonParams += "\"paymentoptions\" : " + Session.getPaymentOptions() + ", ";
            jsonParams += "\"phonedetailjson\" : " + ViewUtils.getPhoneDetails();
            jsonParams += "}";

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("jsonParams", jsonParams);

            // The reply is handed to parseResponse on this same worker thread.
            parseResponse(PRestService.callApiFunction("startriding", parameters));
        }).start();
    }

    /**
     * A 200 status clears the start flag, counts one more ride for the rating prompt, and reloads
     * sessions, which dismisses the dialog and redraws. Any other status dismisses the dialog and
     * shows an error chosen by errorcode. Any exception, such as a missing field, leads to the
     * generic error whose action opens MethodActivity.
     */
    private void parseResponse(PResponse response) {
        JSONObject respnseJsonObj = response.response;

        if (respnseJsonObj == null) {
            ViewUtils.showApiErrorMessage();
        } else {
            try {
                // The status must be a JSON integer: equals(200) compares against a boxed Integer,
                // so a string "200" goes to the error branch.
                if (respnseJsonObj.get("status").equals(200)) {

                    // With the flag cleared, onResume will redraw the screen again instead of
                    // skipping the update.
                    Session.setStartParking(false);
                    // to keep track of number of times user rode.
                    AppData.setInt("NUMBER_OF_TIMES_RIDED", AppData.getInt("NUMBER_OF_TIMES_RIDED") + 1);
                    loadCurrentTransitSession();

                    showComponents();

                } else {
                    dismissStartTransitDialog();

                    //Error code Processing
                    PLog.i("error code received: " + Integer.parseInt(respnseJsonObj.get("errorcode").toString()));

                    // The cast needs an integer errorcode; a string value throws
                    // ClassCastException here and falls through to the generic error in the catch
                    // block.
                    int errorcode = (Integer) respnseJsonObj.get("errorcode");

                    switch (errorcode) {
                        // Codes 100, 104 and 851 use the authorisation-error strings and code 101
                        // the no-card strings, and both offer the payment card screen; every other
                        // code offers MethodActivity.
                        case 100:
                        case 104:
                        case 851:
                            PLog.i("Error code transaction error: " + errorcode);
                            ViewUtils.showApiErrorMessage(respnseJsonObj, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), () -> openPaymentActivity());
                            break;
                        case 101:
                            PLog.i("Error code no payment card: " + errorcode);
                            ViewUtils.showApiErrorMessage(respnseJsonObj, Strings.get(R.string.csa_no_card_error_title), Strings.get(R.string.csa_sp_card_error), () -> openPaymentActivity());
                            break;
                        default:
                            PLog.i("Error code default: " + errorcode);
                            ViewUtils.showApiErrorMessage(respnseJsonObj, () -> openMethodActivity());
                            break;

                    }

                    PLog.i("Error code processed: " + errorcode);

                }
            } catch (Exception e) {
                if (PLog.debug) {
                    e.printStackTrace();
                }
                ViewUtils.showApiErrorMessage(null, () -> openMethodActivity());
            }
        }
    }

    /**
     * Finishes this activity after starting MethodActivity, so going back does not return to this
     * screen.
     */
    final void openMethodActivity() {
        startActivity(new Intent(this, MethodActivity.class));
        finish();
    }

    /**
     * Request code 0 is not the Bluetooth code, so onActivityResult hands its result to super.
     */
    final void openPaymentActivity() {
        Intent i = new Intent(this, CardUpdateActivity.class);
        i.putExtra("missingCardOnFile", true);
        i.putExtra("transitSessionFlow", true);
        startActivityForResult(i, 0); //-  When the activity closes the function that will be called is onActivityResult.
    }

    /**
     * The operator setting is read first because initBlue depends on blueEnabled. Every session
     * view starts hidden, and updateUISession later shows only the set that fits the session's
     * state.
     */
    private void initComponents() {

        getBlueEnabledOperatorSetting();

        if (blueEnabled) {
            initBlue();
        }

        setMenuEnabled(true);
        fareText = (TextView) findViewById(R.id.fareText);
        ticketsText = (TextView) findViewById(R.id.ticketsText);
        dateView = (LinearLayout) findViewById(R.id.dateView);
        currentTimeHoursString = (TextView) findViewById(R.id.currentTimeHours);
        currentTimeMinutesString = (TextView) findViewById(R.id.currentTimeMinutes);
        currentTimeSecondsString = (TextView) findViewById(R.id.currentTimeSeconds);
        currentTimeAmPmString = (TextView) findViewById(R.id.currentTimeAmPm);
        currentDateString = (TextView) findViewById(R.id.date);
        durationTimerDaysString = (TextView) findViewById(R.id.durationTimerDays);
        durationTimerHoursString = (TextView) findViewById(R.id.durationTimerHours);
        durationTimerMinutesString = (TextView) findViewById(R.id.durationTimerMinutes);
        durationTimerSecondsString = (TextView) findViewById(R.id.durationTimerSeconds);
        timerView = (LinearLayout) findViewById(R.id.timerView);
        timeSectionDayView = (LinearLayout) findViewById(R.id.timeSectionDayView);
        timeSectionViewDayHourPadding = (LinearLayout) findViewById(R.id.timeSectionViewDayHourPadding);
        timeSectionViewMinuteSecondPadding = (LinearLayout) findViewById(R.id.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView = (LinearLayout) findViewById(R.id.timeSectionSecondView);
        ticketBoxesContainer = (LinearLayout) findViewById(R.id.ticketBoxes);

        // Both progress dialogs are made once and reused; startDelayedSession changes the start
        // dialog's message for every later show.
        startTransitDialog = ViewUtils.createProgressDialog(this, Strings.get("transit_start_session"));
        refreshTransitDialog = ViewUtils.createProgressDialog(this,
                    Strings.get(R.string.sw_refresh_parking_dialog));

        activityTitle = (TextView) findViewById(R.id.viewHeader);
        useTicketContainer = (LinearLayout) findViewById(R.id.useTicketContainer);
        useTicketContainer.setVisibility(View.GONE);
        transferTicketContainer = (LinearLayout) findViewById(R.id.transferTicketContainer);
        transferTicketContainer.setVisibility(View.GONE);
        expirationView = (LinearLayout) findViewById(R.id.expirationView);
        transactionSummaryView = (LinearLayout) findViewById(R.id.transactionSummaryView);
        buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        btnViewSessionDetails = (Button) findViewById(R.id.btnViewSessionDetails);
        viewQR = (LinearLayout) findViewById(R.id.qrCodeContainer);

        // The validate button is made visible only when the operator enables validation; otherwise
        // it keeps the layout's own visibility.
        if(MobileApp.getOperatorSettings().isValidationEnabled()) {
            findViewById(R.id.btnValidateSession).setVisibility(View.VISIBLE);
        }

        popupOverlay = (FrameLayout) findViewById(R.id.popupOverlay);
        dateView.setVisibility(View.GONE);
        timerView.setVisibility(View.GONE);
        expirationView.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.GONE);
        useTicketContainer.setVisibility(View.GONE);
        transactionSummaryView.setVisibility(View.GONE);
        transferTicketContainer.setVisibility(View.GONE);
        processText = (TextView) findViewById(R.id.processText);
        processText.setVisibility(View.GONE);
        // Runs last, after processText is found.
        initBlueSensitivity();
    }

    /**
     * The QR side is the shorter screen side minus 40 pixels, so the code fits in either
     * orientation; a 1080 by 1920 display gives 1040.
     */
    private void setQrSize() {
        final Display d = getWindowManager().getDefaultDisplay();

        final Point p = new Point();

        try {
            d.getSize(p);

        } catch (NoSuchMethodError e2) {
            p.x = d.getWidth();
            p.y = d.getHeight();
        }

        final int width = Math.min(p.x, p.y);
        qrSize = width - 40;
    }

    /**
     * When the operator requires session security and the selected session fails
     * TransitUtils.checkSessionSecurity, the ticket is marked invalid and the transfer prompt is
     * shown; otherwise the session is drawn directly. With no selected session the check is
     * skipped.
     */
    private void updateUI() {
        PLog.i("Inside updateUI()");

        if(selectedRiderSession != null &&  MobileApp.getOperatorSettings().isTransitSecurityAppUuidEnabled() && !TransitUtils.checkSessionSecurity(selectedRiderSession)) {
            validTicket = false;

            showTransferConfirmation();
        }else {
            updateUISession();
        }
    }

    /**
     * Accepting calls "updatecurrentsessionstolastappinstall" with the session's purchase id on a
     * worker thread; declining marks the ticket invalid and redraws, so the transfer view is
     * shown. The transfer button opens the same prompt again.
     */
    private void showTransferConfirmation() {
        PDialog confirmDialog = new PDialog(this, Strings.get(R.string.transit_session_security_update_title), Strings.get(R.string.transit_session_security_update_message),
                () -> {
                    new Thread(() -> {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("tickets_purchase_ptticket_id", selectedRiderSession.getTicketsPurchaseId());

                        parseUpdateSessionToLastAppInstallId(PRestService.callApiFunction("updatecurrentsessionstolastappinstall", parameters));
                    }).start();
                },
                () -> {
                    validTicket = false;
                    updateUISession();
                });

        confirmDialog.setPositiveButtonText(Strings.get(R.string.tw_accept_title));
        confirmDialog.setNegativeButtonText(Strings.get(R.string.tw_decline_title));

        confirmDialog.show();
    }

    /**
     * Runs on the worker thread that made the call. The status is compared as text, so both a
     * numeric and a string 200 count as success. Error codes 1005 and 1006 get their own messages;
     * any other non-200 reply shows nothing and leaves validTicket unchanged.
     */
    private void parseUpdateSessionToLastAppInstallId(PResponse response) {
        PLog.i("-------Parse Update Session Response----------");
        dismissStartTransitDialog();
        dismissRefreshTransitDialog();
        try {

            JSONObject json = response.response;

            if (json == null || !json.has("status")) {
                ViewUtils.showApiErrorMessage(json, () -> finish());
                return;
            }

            if(json.optString("status").equals(Integer.toString(200))) {
                validTicket = true;
                updateUISession();
            }else if (json.optString("errorcode", "").equals(Integer.toString(1005))) {
                ViewUtils.showApiErrorMessage(json, Strings.get(R.string.transit_tda_transfer_error_title), Strings.get(R.string.transit_tda_transfer_error_another_login));
            }else if(json.optString("errorcode", "").equals(Integer.toString(1006))) {
                ViewUtils.showApiErrorMessage(json, Strings.get(R.string.transit_tda_transfer_error_title), Strings.get(R.string.transit_tda_transfer_error_not_allowed));
            }
        } catch (Exception e) {
            if (PLog.debug) {
                e.printStackTrace();
            }
            ViewUtils.showApiErrorMessage(null, () -> finish());
        }
    }

    /**
     * Everything runs on the UI thread, and any exception is only logged, so a failure part way
     * through leaves the remaining views as they were. The three visible states are: not started
     * (summary and use-ticket), started but invalid (transfer), and started and valid (timer,
     * date, expiration, buttons, QR code and BLuE).
     */
    @SuppressLint("InflateParams")
    private void updateUISession() {
        runOnUiThread(() -> {
            try {
                popupOverlay.setVisibility(View.GONE);

                PLog.i("selected TicketsPurchaseId " + (selectedRiderSession == null ? "null" : "" + selectedRiderSession.getTicketsPurchaseId()));

                boolean pastSession;

                PLog.i("start time = " + selectedRiderSession.getStartTimeInUTC());

                // A session without a start time is treated as the not-started state for the rest
                // of this method.
                if (selectedRiderSession.getStartTimeInUTC() == null || "".equals(selectedRiderSession.getStartTimeInUTC())) {
                    pastSession = true;
                } else {
                    pastSession = false;
                }

                activityTitle.setText(title);

                if (!pastSession) {
                    // Only started sessions need a countdown; server time is fetched on each
                    // redraw, and startTimer builds a new timer from it.
                    PRestService.getServerTime(this::startTimer, response -> ViewUtils.showApiErrorMessage(response));
                }

                inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (selectedRiderSession != null && selectedRiderSession.getConfirmationItems().size() > 0) {
                    final String endTime = selectedRiderSession.getEndTime();
                    // endTime must be in the form yyyy-MM-dd HH:mm:ss; it is shown as the full
                    // month name, day and year, then a bar, then 12-hour time with AM or PM.
                    if (!endTime.isEmpty()) {

                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = null;
                        try {
                            date = format.parse(endTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SimpleDateFormat expirationFormat = new SimpleDateFormat("MMMM d, yyyy | hh:mm a");
                        String displayedExpiration = expirationFormat.format(date);

                        PLog.i("5" + displayedExpiration);
                        ((TextView) findViewById(R.id.expirationText)).setText(displayedExpiration);

                        PLog.i("6");
                    }

                    ((TextView) findViewById(R.id.transactionNumber)).setText(selectedRiderSession.getTicketsPurchaseId());
                    // The fee arrives as a string of cents; "250" is parsed to 250 before it goes
                    // to getDollarsFromCents.
                    String totalFee = ViewUtils.getDollarsFromCents(Integer.parseInt(selectedTicket.getTotalFeeInCents()));
                    ((TextView) findViewById(R.id.transactionFare)).setText(totalFee);
                }

                // The container is cleared first so repeated redraws do not stack duplicate ticket
                // boxes.
                ticketBoxesContainer.removeAllViews();
                for (PTTicket ticket : selectedRiderSession.getTickets()) {
                    LinearLayout ticketBox = (LinearLayout) inflater.inflate(R.layout.ticket_box, null);

                    TextView fareBox = (TextView) ticketBox.findViewById(R.id.farebox);
                    GradientDrawable farebox = (GradientDrawable) fareBox.getBackground();
                    // Colours come as hex strings for Color.parseColor, which throws on a
                    // malformed value; that exception goes to the outer catch and stops the rest
                    // of the redraw.
                    farebox.setColor(Color.parseColor(ticket.getBackgroundHexColor()));
                    // The count and abbreviation are joined without a space, so 2 tickets with
                    // abbreviation "A" show as "2A".
                    fareBox.setText(ticket.getNumberOfTickets() + ticket.getAbbreviation());
                    fareBox.setTextColor(Color.parseColor(ticket.getTextHexColor()));

                    ticketBoxesContainer.addView(ticketBox);
                }

                String tempfareText = "";
                String tempTicketsText = "";

                if (selectedRiderSession == null) {
                    tempfareText = "";
                    tempTicketsText = "";
                } else {
                    tempfareText = selectedRiderSession.getFareName();

                    for (PTTicket ticket : selectedRiderSession.getTickets()) {
                        // Each ticket adds "count x name, ", and the trailing ", " is cut below; 2
                        // adults and 1 child become "2x Adult, 1x Child". The length check leaves
                        // an empty string unchanged.
                        tempTicketsText += ticket.getNumberOfTickets() + "x " + ticket.getName() + ", ";
                    }
                }

                if (tempTicketsText.length() > 2) {
                    tempTicketsText = tempTicketsText.substring(0, tempTicketsText.length() - 2);
                }

                if (selectedRiderSession != null) {
                    fareText.setText(tempfareText);
                    ticketsText.setText(tempTicketsText);
                }

                if (pastSession) {
                    dateView.setVisibility(View.GONE);
                    timerView.setVisibility(View.GONE);
                    expirationView.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.GONE);
                    useTicketContainer.setVisibility(View.VISIBLE);
                    transactionSummaryView.setVisibility(View.VISIBLE);
                } else { //Session Information
                    transactionSummaryView.setVisibility(View.GONE);
                    useTicketContainer.setVisibility(View.GONE);
                    if (!validTicket) {
                        timerView.setVisibility(View.GONE);
                        dateView.setVisibility(View.GONE);
                        expirationView.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.GONE);
                        transferTicketContainer.setVisibility(View.VISIBLE);
                    } else {
                        transferTicketContainer.setVisibility(View.GONE);
                        timerView.setVisibility(View.VISIBLE);
                        dateView.setVisibility(View.VISIBLE);
                        expirationView.setVisibility(View.VISIBLE);
                        buttonContainer.setVisibility(View.VISIBLE);

                        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The QR popup is inflated again on each valid redraw and qrImageView
                        // points into it; encodeQR starts the QR thread only once and later just
                        // swaps its session, so the size from setQrSize is used only the first
                        // time.
                        QRPopupView = inflater.inflate(R.layout.view_qr, null);
                        qrImageView = (ImageView) QRPopupView.findViewById(R.id.qrCode);
                        setQrSize();
                        encodeQR();
                        startBLuEScanning();
                    }
                }

                if (!AppData.getBoolean("RATED_THE_APP")) {

                    int numberOfTimesRided = AppData.getInt("NUMBER_OF_TIMES_RIDED");
                    boolean remindMeLaterRatingDialogShown = AppData.getBoolean("REMIND_ME_LATER");
                    // The rating prompt appears when the ride count is exactly 2, or is a positive
                    // multiple of 5 after the user chose to be reminded later; 10 rides shows it
                    // only if REMIND_ME_LATER is set.
                    if (numberOfTimesRided == 2 || (numberOfTimesRided > 0 && numberOfTimesRided % 5 == 0 && remindMeLaterRatingDialogShown)) {
                        rateThisApp();
                    }
                }

                showHelpOverlay();
            } catch (Exception e) {
                PLog.i("Exception thrown in TransitSessionActivity: " + e.getMessage());
            }

        });
    }

    /**
     * Both the session string and the scan are set only when BLuE is enabled, the helper exists
     * and a session is selected; onResume and the valid-ticket redraw both call this.
     */
    private void startBLuEScanning() {
        if (blueEnabled && blueHelper != null) {
            if (selectedRiderSession != null) {
                String rawSession = selectedRiderSession.getSessionStringToSend("", true);
                blueHelper.setData(rawSession);
                Toast.makeText(this, "session set for BLuE broadcast", Toast.LENGTH_SHORT).show();
                PLog.i(TAG, "   ---> session set for BLuE broadcast!");

                blueHelper.startScanTicket();
                PLog.i(TAG, "   ---> BLuE scanning!");
            }
        }
    }

    /**
     * The QR thread is created once; later calls only replace its volatile session, so the next
     * encoding uses the newly selected session.
     */
    private void encodeQR() {
        if (qrDisplay == null) {
            qrDisplay = new QRDisplay(selectedRiderSession, qrSize, changeQrRunnable);
            qrDisplay.start();
        } else {
            qrDisplay.session = selectedRiderSession;
        }
    }

    /**
     * Choosing to rate sets RATED_THE_APP, which stops every later prompt, and opens the
     * operator's store link. Choosing no thanks removes the reminder flag, leaving only the
     * exactly-2-rides rule. Choosing later sets the flag that enables the multiple-of-5 rule.
     */
    private void rateThisApp() {
        ViewUtils.rateTheAppDialog(this, Strings.get(R.string.ratethisapp_title),
                Strings.get(R.string.ratethisapp_message),
                () -> {
                    //Yes Rate
                    PLog.i("user rating the app");
                    AppData.setBoolean("RATED_THE_APP", true);
                    AppData.remove("REMIND_ME_LATER");

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                () -> {
                    //No thanks
                    PLog.i("user doesn't want to rate the app");
                    AppData.remove("REMIND_ME_LATER");
                },
                () -> {
                    //Ask me later
                    PLog.i("user chose to remind later");
                    AppData.setBoolean("REMIND_ME_LATER", true);
                });
    }

    private void loadCurrentTransitSession() {
        loadCurrentTransitSession(false);
    }

    /**
     * Every getParkerStatus callback first dismisses both progress dialogs, so whichever path
     * runs, no spinner stays up. Success reloads the session and redraws, the second callback
     * opens MethodActivity, and the third shows the error and finishes this screen.
     */
    private void loadCurrentTransitSession(boolean showProgress) {
        PLog.i("---- Load current parking session----");

        if (showProgress) {
            refreshTransitDialog.show();
        }

        PRestService.getParkerStatus(
                response -> {
                    dismissStartTransitDialog();
                    dismissRefreshTransitDialog();

                    try {
                        loadParkingSession(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage(null, () -> finish());
                    }
                },
                response -> {
                    dismissStartTransitDialog();
                    dismissRefreshTransitDialog();

                    openMethodActivity();
                },
                response -> {
                    dismissStartTransitDialog();
                    dismissRefreshTransitDialog();

                    ViewUtils.showApiErrorMessage(response, () -> finish());
                });
    }

    private void loadParkingSession(JSONObject response) throws JSONException {

        JSONUtils.loadTransitSession(response);

        PLog.i("loaded sessions successfully");

        // The menu helper is set up on the UI thread because this method can run from a callback
        // thread.
        runOnUiThread(() -> initMenuHelper());

        final ArrayList<PTransitSession> riderSessions = Session.getTransitSessions();

        // An existing selection is matched again by purchase id so it points at the freshly loaded
        // object; with no selection, as after a start or an expiry, the last session in the list
        // is chosen.
        if (selectedRiderSession != null) {
            PLog.i("updating current session info from parkerstatus response");

            for (PTransitSession riderSession : riderSessions) {
                if (riderSession.getTicketsPurchaseId().equals(selectedRiderSession.getTicketsPurchaseId())) {
                    selectedRiderSession = riderSession;
                    selectedTicket = selectedRiderSession.getTickets().get(0);
                    break;
                }
            }
        } else {
            selectedRiderSession = riderSessions.get(riderSessions.size() - 1);
            selectedTicket = selectedRiderSession.getTickets().get(0);
        }

        setTitle();
        updateUI();
    }

    /**
     * Repeats the numbering from onCreate against the newly loaded list; if the selected session
     * is not found, title ends up as the last session's label.
     */
    private void setTitle() {
        ArrayList<PTransitSession> riderSessions = Session.getTransitSessions();
        activeSessionNumber = 1;
        inactiveSessionNumber = 1;

        for (PTransitSession riderSession : riderSessions) {
            if (riderSession.getStartTimeInUTC() == null || "".equals(riderSession.getStartTimeInUTC())) {
                title = Strings.get(R.string.transit_sm_inactive_session) + " " + inactiveSessionNumber++;
            } else {
                title = Strings.get(R.string.transit_sm_active_session) + " " + activeSessionNumber++;
            }

            if (riderSession.getTicketsPurchaseId().equals(selectedRiderSession.getTicketsPurchaseId())) {
                selectedRiderSession = riderSession;
                break;
            }
        }
    }

    /**
     * Actions when refresh parking session button is pressed.
     */
    public void onRefreshSession(final View view) {
        // Reloads with the refresh progress dialog shown; the View argument is not used.
        loadCurrentTransitSession(true);
    }

    /**
     * Starting timer for the session.
     *
     * @param response Server time response
     */
    final void startTimer(final JSONObject response) {
        // The remaining time is the session end minus the server's current time, so the device
        // clock plays no part; an end at 10:30:00 with server time 10:00:00 gives 1,800,000 ms.
        if (response.has("status") && (response.optString("status").equals(Integer.toString(200)))) {
            Date endTime = ViewUtils.getDateFromMysqlDateTime(selectedRiderSession.getEndTimeInUTC());
            Date currentTime = ViewUtils.getDateFromMysqlDateTime(response.optString("servertime"));

            remainingTime = Long.parseLong(String.valueOf(endTime.getTime() - currentTime.getTime()));
        }

        // CountDownTimer posts its ticks through a Handler bound to the thread that creates it, so
        // it is built on the UI thread, where onTick can update views. A remaining time of zero or
        // less gives a zero-length timer that finishes at once and shows the expiry alert.
        runOnUiThread(() -> {
            if (remainingTime > 0) {
                initTimer(remainingTime, MILLISECONDS_IN_SECOND);
            } else {
                initTimer(0, MILLISECONDS_IN_SECOND);
            }
        });
    }

    /**
     * Starting the timer.
     *
     * @param countdownInMs     Countdown length in milliseconds
     * @param tickIntervalInSec Tick interval in milliseconds
     */
    private void initTimer(long countdownInMs, int tickIntervalInSec) {
        // Cancelling first keeps only one countdown alive when a redraw asks for server time
        // again.
        PLog.i("duration timer value in ms= " + countdownInMs);

        if (durationTimer != null) {
            durationTimer.cancel();
        }

        durationTimer = new CountDownTimer(countdownInMs, tickIntervalInSec) {

            public void onTick(final long millisUntilFinished) {
                // Ticks still arrive while paused but change nothing; the countdown itself keeps
                // running.
                if (!activityPaused) {
                    updateCurrentTime();
                    updateDuration(millisUntilFinished);

                    if(qrDisplay != null) {
                        // Waking the QR thread on each tick makes it build a new code about once a
                        // second while the screen is active.
                        qrDisplay.resume();
                    }
                }
            }

            public void onFinish() {
                // After the user acknowledges the expiry, the selection is cleared, so the reload
                // picks the last session in the list.
                if (!activityDestroyed) {
                    ViewUtils.alert(TransitSessionActivity.this,
                            Strings.get(R.string.sw_expired_session_message_title),
                            Strings.get(R.string.sw_expired_session_message, Strings.get(R.string.company_name)), () -> {
                                selectedRiderSession = null;
                                loadCurrentTransitSession(true);
                            }
                    );
                }
            }
        };

        durationTimer.start();
    }

    /**
     * called from countdown timer.
     *
     * @param millisUntilFinished Parking session length Time remaining in
     *                            milliseconds
     */
    private void updateDuration(final long millisUntilFinished) {
        // Splits the remaining milliseconds into two-digit fields; 90,061,000 ms gives 1 day, 1
        // hour, 1 minute and 1 second, shown as 01, 01, 01, 01. Days do not wrap, so 100 or more
        // days shows three digits.
        String timerSeconds = "00", timerMinutes = "00", timerHours = "00", timerDays = "00";
        final int seconds = (int) (millisUntilFinished / 1000) % 60;
        timerSeconds = (seconds >= 10) ? ("" + seconds) : ("0" + seconds);

        final int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        timerMinutes = (minutes >= 10) ? ("" + minutes) : ("0" + minutes);

        final int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        timerHours = (hours >= 10) ? ("" + hours) : ("0" + hours);

        final int days = (int) ((millisUntilFinished / (1000 * 60 * 60 * 24)));
        timerDays = (days >= 10) ? ("" + days) : ("0" + days);

        durationTimerDaysString.setText(timerDays);
        durationTimerHoursString.setText(timerHours);
        durationTimerMinutesString.setText(timerMinutes);
        durationTimerSecondsString.setText(timerSeconds);
        durationcountdownFlipDaysOrSeconds(millisUntilFinished);
    }

    /**
     * called from countdown timer.
     *
     * @param millisUntilFinished parking session length Time remaining in milliSeconds
     */
    private void durationcountdownFlipDaysOrSeconds(long millisUntilFinished) {
        // At one whole day or more the day field replaces the seconds field; 86,400,000 ms shows
        // days, and one millisecond less shows seconds.
        final int wholeDays = (int) ((millisUntilFinished / (1000 * 60 * 60 * 24)));

        if (wholeDays >= 1) {
            timeSectionDayView.setVisibility(View.VISIBLE);
            timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
            timeSectionSecondView.setVisibility(View.GONE);
        } else {
            timeSectionDayView.setVisibility(View.GONE);
            timeSectionViewDayHourPadding.setVisibility(View.GONE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
            timeSectionSecondView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the device clock and splits it on spaces into month name, day, year, 12-hour hour,
     * minute, second and AM/PM. The fixed indexes hold only when the locale's month name and AM/PM
     * marker contain no spaces.
     */
    private void updateCurrentTime() {
        long timeMs = System.currentTimeMillis();

        final Calendar cal = Calendar.getInstance();
        String currHours, currMinutes, currSeconds, currAmPm;
        cal.setTimeInMillis(timeMs);
        final SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy hh mm ss a");
        final String[] time = sdf.format(cal.getTime()).split(" ");

        currHours = time[3];
        currMinutes = time[4];
        currSeconds = time[5];
        currAmPm = time[6];

        currentTimeHoursString.setText(currHours);
        currentTimeMinutesString.setText(currMinutes);
        currentTimeSecondsString.setText(currSeconds);
        currentTimeAmPmString.setText(currAmPm);
        final String dateString = Strings.get(R.string.transit_current_date, time[0], time[1],
                time[2]);
        currentDateString.setText(dateString);
    }

    /**
     * Any exception from dismiss is swallowed, so this can be called from every response path.
     */
    private void dismissStartTransitDialog() {
        try {
            if (startTransitDialog != null && startTransitDialog.isShowing()) {
                startTransitDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private void dismissRefreshTransitDialog() {
        try {
            if (refreshTransitDialog != null && refreshTransitDialog.isShowing()) {
                refreshTransitDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public void onUseTicketButtonClick(View v) {
        showConfirmationMessage();
    }

    public void onTransferTicketButtonClick(View v) {
        showTransferConfirmation();
    }

    /**
     * Nothing is shown once the activity is finishing; yes starts the not-started session, and no
     * just closes the dialog.
     */
    private void showConfirmationMessage() {
        if (!isFinishing()) {
            PDialog confirmDialog = new PDialog(this, Strings.get(R.string.transit_sta_use_ticket_confirmation_title), Strings.get(R.string.transit_sta_use_ticket_confirmation_message),
                    () -> startDelayedSession(), null);

            confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
            confirmDialog.setNegativeButtonText(Strings.get(R.string.no));

            confirmDialog.show();
        }
    }

    /**
     * Starts a session that was bought but not begun by calling "startdelayedriding" with its
     * purchase id and fare id. The reply goes through parseResponse, so success reloads and
     * redraws just as a fresh start does.
     */
    final void startDelayedSession() {
        hideComponents();

        // The reused dialog keeps this message for later shows too.
        startTransitDialog.setMessage("Activating session...");
        startTransitDialog.show();

        new Thread(() -> {

            String jsonParams = "{";
            jsonParams += "\"tickets\" : {";
            jsonParams += "\"ticketspurchase_id\" : \""	+ selectedRiderSession.getTicketsPurchaseId() + "\", ";
            jsonParams += "\"fare_id\" : \"" + selectedRiderSession.getFareId() + "\"},";
            jsonParams += "\"phonedetailjson\" : " + ViewUtils.getPhoneDetails();
            jsonParams += "}";

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("jsonParams", jsonParams);

            parseResponse(PRestService.callApiFunction("startdelayedriding", parameters));
        }).start();
    }

    /**
     * Inflates a fresh popup on each click and fills it with one label and value row per
     * confirmation item. The overlay behind it is shown here and hidden again only by the close
     * button.
     */
    @SuppressLint("InflateParams")
    public void onViewSessionDetailsClick(View v) {
        popupOverlay.setVisibility(View.VISIBLE);
        popupOverlay.bringToFront();
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.transit_session_info, null);
        sessionInfoPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout sessionDetailsLayout = (LinearLayout) view.findViewById(R.id.sessionDetails);
        // dismiss the popup window when the close button is clicked
        ((Button) view.findViewById(R.id.btnSessionInfoClose)).setOnClickListener(v1 -> {
            sessionInfoPopup.dismiss();
            popupOverlay.setVisibility(View.GONE);
        });

        Typeface boldTypeFace = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
        Typeface regularTypeFace = ViewUtils.getDefaultTypeFace(getApplicationContext());

        PLog.i("********* confirmation items = " + selectedRiderSession.getConfirmationItems().toString());
        for (PConfirmationItem confirmationItem : selectedRiderSession.getConfirmationItems()) {
            View detailsItemLayout = inflater.inflate(R.layout.transit_session_detail_item, null);
            TextView confirmationItemLabel = (TextView) detailsItemLayout.findViewById(R.id.label);
            confirmationItemLabel.setTypeface(boldTypeFace);
            TextView confirmationItemValue = (TextView) detailsItemLayout.findViewById(R.id.value);
            confirmationItemValue.setTypeface(regularTypeFace);
            confirmationItemLabel.setText(confirmationItem.getLabel());
            confirmationItemValue.setText(confirmationItem.getValue());

            sessionDetailsLayout.addView(detailsItemLayout);
        }

        sessionInfoPopup.showAtLocation(btnViewSessionDetails, Gravity.CENTER, 0, 0);
        sessionInfoPopup.showAsDropDown(btnViewSessionDetails);
    }

    /**
     * Overlay clicks do nothing; popups close only through their own click handlers.
     */
    public void onPopupOverlayClicked(View view) {
    }

    /**
     * The result comes back under VALIDATION_REQUEST_CODE; since blueEnableRequested is false
     * then, onActivityResult hands it to super.
     */
    public void onValidateSessionClick(View view) {
        Intent intent = new Intent(this, ValidationActivity.class);
        intent.putExtra("parkerentryid", selectedRiderSession.getTicketsPurchaseId());
        startActivityForResult(intent, VALIDATION_REQUEST_CODE);
    }

    /**
     * Reuses QRPopupView from the last valid redraw, so the QR popup can open only after
     * updateUISession has reached the valid-ticket branch. Tapping the code closes the popup and
     * hides the overlay.
     */
    public void onViewQRClick(View v) {
        popupOverlay.setVisibility(View.VISIBLE);
        popupOverlay.bringToFront();
        viewQRPopup = new PopupWindow(QRPopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        QRPopupView.setOnClickListener(v1 -> {
            viewQRPopup.dismiss();
            popupOverlay.setVisibility(View.GONE);
        });
        viewQRPopup.showAtLocation(viewQR, Gravity.CENTER, 0, 0);
        viewQRPopup.showAsDropDown(viewQR);
    }

    private void initBlueSensitivity() {
        blueSensitivityValue = (TextView) findViewById(R.id.blueSensitivityValue);

        SeekBar yourDiscreteSeekBar = (SeekBar) findViewById(R.id.blueSensitivity);
        // Progress 20 minus BLUE_SENSITIVITY_DIFF gives -70, matching the starting label; the
        // container stays hidden because BLUE_POWER_DEBUG is false.
        yourDiscreteSeekBar.setProgress(20);
        yourDiscreteSeekBar.setOnSeekBarChangeListener(blueSensitivityListener);

        LinearLayout container = (LinearLayout) findViewById(R.id.blueSensitivityContanier);
        blueSensitivityValue.setText("-70");
        int vis = BLUE_POWER_DEBUG ? View.VISIBLE : View.GONE;
        container.setVisibility(vis);
    }

    private final SeekBar.OnSeekBarChangeListener blueSensitivityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves apply a new threshold; the helper is stopped and restarted so the
            // new value takes effect.
            if (fromUser) {
                progress -= BLUE_SENSITIVITY_DIFF;
                blueSensitivityValue.setText("" + progress);

                blueHelper.setRssiThreshold(progress);
                blueHelperPause();
                blueHelperResume();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // Called when the user first touches the SeekBar.
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { // Called when the user finished touching the SeekBar.
        }
    };

    /**
     * The worker loop waits while suspended, encodes the current session's QR data into a bitmap,
     * marks itself suspended and posts the callback. Timer ticks call resume and onDestroy calls
     * stop. The encoder is created once with a fixed dimension and reused for every frame.
     */
    private class QRDisplay implements Runnable {
        public Thread thread;
        /**
         * Volatile because the UI thread replaces the session and reads the bitmap while the
         * worker thread uses them.
         */
        private volatile PTransitSession session;
        private final int qrCodeDimension;
        /**
         * Read and written only under this object's lock, in run, suspend and resume.
         */
        private boolean suspended = false;
        private volatile boolean stop = false;
        private final Runnable qrCallback;
        private volatile Bitmap bitmap;
        private QRCodeEncoder qrCodeEncoder;

        QRDisplay(PTransitSession sessionIn, int codeDimIn, Runnable qrCallbackIn) {
            this.session = sessionIn;
            this.qrCodeDimension = codeDimIn;
            this.qrCallback = qrCallbackIn;
        }

        @Override
        public void run() {
            // Stop is checked again after waiting, so a stop that arrives during suspension ends
            // the loop without one more encoding.
            while (!stop) {
                try {
                    synchronized (this) {
                        while (suspended && !stop) {
                            wait();
                        }
                    }
                    if (stop) {
                        break;
                    }

                    // QR data is rebuilt each time from the current session and the operator's QR
                    // authentication setting.
                    String qrData = TransitUtils.getQrData(session, MobileApp.getOperatorSettings().isTransitQrAuthenticationEnabled());
                    if (qrCodeEncoder == null) {
                        qrCodeEncoder = new QRCodeEncoder("TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
                    }

                    qrCodeEncoder.setData(qrData);
                    bitmap = qrCodeEncoder.encodeAsBitmap();

                } catch (WriterException e) {
                    // Encoding and interrupt errors are only logged; the loop still suspends and
                    // posts the callback, so the previous bitmap, or null before the first frame,
                    // is shown.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The thread suspends before posting, so it waits for the next resume instead of
                // encoding again at once.
                synchronized (this) {
                    suspended = true;
                }
                handler.post(qrCallback);
            }
        }

        public synchronized void suspend() {
            suspended = true;
        }

        /**
         * The thread is created and started only once; later calls do nothing.
         */
        public void start() {
            PLog.i("inside start()");
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * The notify wakes a loop waiting in suspension so it sees the stop flag and exits.
         */
        public void stop() {
            PLog.i("inside stop()");
            synchronized (this) {
                stop = true;
                notify();
            }
        }

        /**
         * Called on each timer tick; it clears the suspension and wakes the loop for one new
         * encoding.
         */
        void resume() {
            synchronized (this) {
                suspended = false;
                notify();
            }
        }

        /**
         * Returns the last bitmap encoded, which is null until the first encoding finishes.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
