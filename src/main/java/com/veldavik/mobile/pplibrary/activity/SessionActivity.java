/*
 * Shows one active parking session: it either starts a new session from the values held in Session
 * or loads the parker status, picks a PSession, and renders its details, a timer, the session
 * option buttons and the hotspot validation widgets. Control runs from onCreate to startParking or
 * loadCurrentParkingSession, then through getParkerStatus to updateUI, then getServerTime to
 * startTimer, which starts a countdown or, for fastpass sessions, a count-up.
 * selectedParkerSession is the state nearly every method reads, and loadCurrentParkingSession
 * replaces it after each status refresh. Network work runs in background threads or callbacks, and
 * view changes are posted back with runOnUiThread. Between onResume and onPause a Handler polls
 * HotSpot every 500 ms, and local broadcasts for extensions and completed validations trigger
 * reloads or widget refreshes.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.github.underscore.U;
import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPButton;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.ReminderUtils;
import com.veldavik.mobile.pplibrary.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PValidation;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;
import com.veldavik.mobile.pplibrary.utils.hotspot.MerchantValidation;
import com.veldavik.mobile.pplibrary.widget.PPProgressView;

import torvevel.com.hotspotsdk.HotSpotException;
import torvevel.com.hotspotsdk.ApiJson;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends PActivity {

    /**
     * Request code for ValidationActivity; onActivityResult reloads the session only for this
     * code, so the card screens opened with request code 0 cause no reload when they return.
     */
    private static final int VALIDATION_REQUEST_CODE = 1;
    /**
     * Serves both as the CountDownTimer tick interval and as the divisor that turns milliseconds
     * into whole seconds.
     */
    private final int MILLISECONDS_IN_SECOND = 1000;
    private TextView locationText, zoneText;
    private LinearLayout sessionDetails;
    /**
     * Set from the launch extra in onCreate or by the getParkerStatus callback; refreshValidation,
     * the receivers and the click handlers dereference it directly, so they run only once it has
     * been set.
     */
    private PSession selectedParkerSession;
    /**
     * Milliseconds until exit and since entry, both measured against server time and written by
     * startTimer before either timer starts.
     */
    private Long remainingTime = Long.parseLong("0");
    private Long elapsedTime = Long.parseLong("0");

    /**
     * Set in onDestroy so the countdown's onFinish does not open an alert on a finished activity.
     */
    private boolean activityDestroyed = false;
    /**
     * Replaced on every server-time refresh; initCountDownTimer cancels the previous instance
     * first so that two timers never write the same views.
     */
    private CountDownTimer durationTimer;
    /**
     * java.util.Timer for fastpass sessions; it ticks on its own thread, so it is cancelled before
     * each replacement and again in onDestroy to stop posting to a dead activity.
     */
    private Timer countUpDisplayTimer;
    private TextView durationTimerDaysString;
    private TextView durationTimerHoursString;
    private TextView durationTimerMinutesString;
    private TextView durationTimerSecondsString;

    private LinearLayout timeSectionDayView;
    private LinearLayout timeSectionViewDayHourPadding;
    private LinearLayout timeSectionViewMinuteSecondPadding;
    private LinearLayout timeSectionSecondView;
    /**
     * Never added to a layout here; only its base, shifted back by the elapsed time, is read to
     * compute how long the fastpass session has run.
     */
    private Chronometer countUpTimer;
    /**
     * Keeps the rating prompt to once per activity instance, since updateUI runs again on every
     * resume.
     */
    private boolean rateAppDialogShown;
    /**
     * Local broadcast action that mMessageReceiver listens for; it is registered in onCreate and
     * stays registered until onDestroy.
     */
    private static final String EXTEND_EVENT = "EXTEND_EVENT";
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private LinearLayout nearbyBusinessWidget;
    private RelativeLayout sessionValidationWidget;

    //HotSpot UI Views
    private PPProgressView validationProgress;
    private PPTextView validationProgressLabel;
    private ImageView validationIcon;
    private PPTextView validationLabel;

    /**
     * Non-null exactly while polling is active; the start and stop methods and the runnable's
     * finally block use null as the off switch.
     */
    private Handler validationProgressTimer = null;
    /**
     * Entry id of the session last handled by the hotspot block in updateUI; 0 means none, and a
     * match skips showing the widget and registering again.
     */
    private int hotspotRegisteredSession = 0;

    /**
     * Polling loop: each run refreshes the validation views and then schedules itself again.
     */
    private final Runnable validationProgressRunnable = new Runnable() {
        @Override
        public void run() {
           // Exceptions are caught and logged here so that the finally block still re-posts and
           // one bad refresh does not end the loop.
           try
           {
               updateValidationProgress();
           }
           catch (Exception ex)
           {
               PLog.i(getTag(),"validationProgressRunnable encountered an exception (will re-run)" + ex);
           }
           finally
           {
               // always re-run the procedure which updates the progress while we're running.
               if(validationProgressTimer != null) {
                   // Re-posted every 500 ms; once stopValidationProgressTimer has set the field to
                   // null, a run in progress sees null here and the chain ends.
                   validationProgressTimer.postDelayed(this,500);
               }
           }
        }
    };

    /**
     * Success dialog that reads the merchant name and deal from AppData and offers a share button;
     * it is an inner class so the share handler can call the activity's startActivity.
     */
    public class NoticeDialog extends Dialog
    {
        NoticeDialog(Context context){
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.parking_refund_success);
            // The dismiss button only closes the dialog; the caller has already removed the flag
            // that triggered it.
            findViewById(R.id.dismiss_button).setOnClickListener(view -> dismiss());
            final String mName = AppData.getString("MERCHANT_NAME");
            final String mDeal = AppData.getString("MERCHANT_DEAL");
            ((TextView)findViewById(R.id.discountedCompanyName)).setText(mName);
            ((TextView)findViewById(R.id.discountedAmount)).setText(mDeal);
            findViewById(R.id.twitIcon)
                    .setOnClickListener(view -> {
                        // Deal text goes first and merchant name second, matching the order of the
                        // format arguments.
                        String tweet = Strings.get(R.string.sw_merchant_tweet_text, mDeal, mName);
                        // Uri.encode escapes spaces and characters such as & or # so the whole
                        // text stays in the single text query parameter.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(tweet)));
                        startActivity(intent);
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, with the base context, so it exists before any code that
        // could start a timer runs.
        countUpTimer = new Chronometer(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        setupUI(findViewById(R.id.parent));

        // View lookups must finish before any session load, because the status callbacks and
        // updateUI write straight into these views.
        initComponents();

        // Registered for the activity's whole lifetime, not only while visible, so an extension
        // finished in another screen still refreshes this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(EXTEND_EVENT));

        // Branch order matters: an explicit entry id wins, then the fastpass flag, then a pending
        // start request, and anything else just loads the status.
        if (activityParams.containsKey("parkerentryid")) {
            selectedParkerSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
            // The title is set early from the cached session list; updateUI sets it again once the
            // fresh status arrives.
            setSessionTitle();
            loadCurrentParkingSession(true);
        } else if (activityParams.getBoolean("show_fastpass_session", false)) {
            // selectedParkerSession is still null here, so the load picks the spark session or the
            // last parked one.
            loadCurrentParkingSession(true);
        } else if (Session.isStartParking()) {
            // Only a pending start request reaches here; after a successful start, parseResponse
            // itself loads the session.
            startParking();
        } else {
            loadCurrentParkingSession(true);
        }

        // One-shot flag: it is removed right after the dialog opens so a recreated activity does
        // not show it again.
        if (AppData.getBoolean("SHOW_SUCCESS_NOTIFICATION")) {
            new NoticeDialog(this).show();
            AppData.remove("SHOW_SUCCESS_NOTIFICATION");
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // The completion receiver is tied to onStart and onStop, so validation results refresh the
        // widget only while the screen is visible.
        PLog.i("session activity started");
        // listen to HotSpot events
        LocalBroadcastManager.getInstance(this).registerReceiver(validationCompletedReceiver,
                new IntentFilter("hotspot_validation_completed"));
    }

    @Override
    public void onStop() {
        super.onStop();
        PLog.i("session activity stopped");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(validationCompletedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i("**** session activity resumed updating UI ****");
        // Every resume re-reads server time and rebuilds the details, which corrects a countdown
        // that drifted while the app was in the background.
        updateUI();
        // Paired with stopValidationProgressTimer in onPause, so polling runs only while the
        // activity is in the foreground.
        startValidationProgressTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any spinner left over so it is not still showing when the user returns.
        hideSpinner();
        PLog.i("session activity paused");
        stopValidationProgressTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Cancelling stops the Timer thread, which would otherwise keep posting updates to views
        // of a destroyed activity.
        if (countUpDisplayTimer != null) {
            countUpDisplayTimer.cancel();
            countUpDisplayTimer = null;
        }
        PLog.i("session activity destroyed");
    }

    private void setSessionTitle() {
        // One-based position among the parked sessions; indexOf gives -1 when the session is
        // absent. Index 1 gives 2 and the title gets " 2", while index 0 (1) and absent (0) leave
        // the plain title.
        int sessionNo = Session.getParkedSessions().indexOf(selectedParkerSession) + 1;
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.sm_active_session) + (sessionNo > 1 ? (" " + sessionNo) : ""));
    }

    // Start the timer (if it isn't already running)
    private void startValidationProgressTimer() {
        // The null check keeps repeated resumes from starting a second loop; the Handler is bound
        // to the calling thread's looper, which is the main thread when called from onResume.
        if(validationProgressTimer == null) {
            validationProgressTimer = new Handler();
            // post rather than postDelayed, so the first refresh happens at once instead of after
            // 500 ms.
            validationProgressTimer.post(validationProgressRunnable);
        }
    }

    // Stop the timer (if it is running)
    private void stopValidationProgressTimer() {
        if(validationProgressTimer != null) {
            // removeCallbacks drops the queued run; clearing the field also stops a run that is
            // executing right now from re-posting in its finally block.
            validationProgressTimer.removeCallbacks(validationProgressRunnable);
            validationProgressTimer = null;
        }
    }

    // update the UI with the latest validation progress (if any)
    private void updateValidationProgress() {

         // Empty when no validation is in progress; a present value carries the business name,
         // percent, minutes left and stalled state.
         Optional<MerchantValidation> vresult = HotSpot.getInstance().refreshValidations();
         // When isPresent() is false there is nothing to draw as progress. The widget is still refreshed
         // if a completed validation exists while the nearby widget is hidden.
         if(!vresult.isPresent())
         {
             // Covers the moment a validation finishes: the nearby widget is hidden while
             // validating, so the completed state is drawn here instead of waiting for the
             // broadcast.
             if(nearbyBusinessWidget.getVisibility()==View.GONE && HotSpot.getInstance().getCompletedValidation()!=null)
                 refreshValidation();
             return;
         }

         if(vresult.get().isStalled())
         {
             // validation is stalled for one reason or another
             validationLabel.setText(Strings.get("sa_hotspot_out_of_range").replace("%1$s",vresult.get().getBusinessName()));
             validationProgress.setVisibility(View.VISIBLE);
             validationProgressLabel.setVisibility(View.GONE);
             validationProgress.setStalled(true);
         }
         else
         {
             validationLabel.setText(Strings.get("sa_hotspot_progress_text").replace("%1$s",vresult.get().getBusinessName()));
             validationProgress.setVisibility(View.VISIBLE);
             validationProgressLabel.setVisibility(View.VISIBLE);
             validationProgress.setStalled(false);
             // The bar is scaled to 1000 steps. The cast binds to getCurrentPercent alone before
             // the multiply by 10, so 42.7 percent becomes 42 and then 420 of 1000.
             int pcount = 1000;
             validationProgress.setMax(pcount);
             validationProgress.setProgress((int)vresult.get().getCurrentPercent()*(pcount/100));
             // Secondary progress follows the primary value so both layers of the custom view are
             // drawn at the same point.
             validationProgress.setSecondaryProgress(validationProgress.getProgress());

             int min_remaining = vresult.get().getMinutesRemaining();
             String sminrem = String.valueOf(min_remaining);
             // Under one minute the label shows "<1" instead of "0", so a remaining value of 0
             // reads as "<1 min".
             if(min_remaining < 1)
             {
                 sminrem = "<1";
             }
             validationProgressLabel.setText(Strings.get("sa_hotspot_remaining_time").replace("%1$s",sminrem));
         }

         // update the full business validation widget
         refreshValidation();
    }

    // update the business validation widget
    private void refreshValidation() {
        // With hotspot validation off for the operator, both widgets are hidden whatever HotSpot
        // reports.
        if(selectedParkerSession.getOperatorSettings().isHotspotValidationEnabled()) {

            HotSpot hotSpot = HotSpot.getInstance();

            // States are checked in a fixed order: completed, timed out, waiting for completion,
            // validating, none; only the first match is drawn.
            if (hotSpot.getCompletedValidation() != null) {

                nearbyBusinessWidget.setVisibility(View.GONE);

                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.VISIBLE);
                validationIcon.setImageResource(R.drawable.lock_icon);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                // The completed state shows the lock icon and the deal text, and the progress
                // views are hidden.
                validationLabel.setText(hotSpot.getCompletedValidation().getDealDetails());

            } else if (hotSpot.completionTimedout()) {

                nearbyBusinessWidget.setVisibility(View.GONE);

                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.VISIBLE);
                validationIcon.setImageResource(R.drawable.alert_triangle);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                // Timed-out completion shows an alert icon with a fixed message in place of
                // progress.
                validationLabel.setText(Strings.get("sa_hotspot_discount_timeout"));

            } else if (hotSpot.waitingCompletion()) {

                nearbyBusinessWidget.setVisibility(View.GONE);

                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.GONE);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                // Waiting for completion shows only the applying-discount text, with no icon and
                // no progress.
                validationLabel.setText(Strings.get("sa_hotspot_applying_discount"));

            } else if (hotSpot.isValidating()) {

                nearbyBusinessWidget.setVisibility(View.GONE);

                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.GONE);
                validationProgress.setVisibility(View.VISIBLE);
                // Validating makes the progress views visible but leaves their text and values to
                // updateValidationProgress.
                validationProgressLabel.setVisibility(View.VISIBLE);

            } else {

                // No hotspot state: the nearby-business entry point is offered instead of the
                // validation widget.
                sessionValidationWidget.setVisibility(View.GONE);
                nearbyBusinessWidget.setVisibility(View.VISIBLE);

            }

        } else {

            sessionValidationWidget.setVisibility(View.GONE);
            nearbyBusinessWidget.setVisibility(View.GONE);

        }
    }

    /**
     * Request code 0 so that onActivityResult does not reload on return.
     */
    private void openPaymentActivity() {
        Intent intent = new Intent(SessionActivity.this, CardUpdateActivity.class);
        intent.putExtra("missingCardOnFile", true);
        startActivityForResult(intent, 0);
    }

    private void openPaymentActivityOnDeclinedCardTransaction() {
        Intent intent = new Intent(SessionActivity.this, CardUpdateActivity.class);
        intent.putExtra("missingCardOnFile", true);
        // Same screen as openPaymentActivity with an extra flag that marks a declined transaction.
        intent.putExtra("declinedCardTransaction", true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i(getTag(), "on activity result called");
        // Reload without a spinner, so a changed validated amount can hide the discount option.
        if(requestCode == VALIDATION_REQUEST_CODE) {
            loadCurrentParkingSession();
        }
    }

    /**
     * Refreshes only when the broadcast names the session shown here; an isExtend extra forces the
     * spinner variant of the reload.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PLog.i("Broadcast received");
            if (intent.hasExtra("parkerentryid"))
            {
                // Broadcasts about other parked sessions are ignored, so several open sessions do
                // not refresh each other's screens.
                if (intent.getIntExtra("parkerentryid", 0) == selectedParkerSession.getEntryId())
                {
                    PLog.i("parkerentry id matches from broadcast.. refreshing ");
                    if (intent.hasExtra("isExtend"))
                    {
                        loadCurrentParkingSession(true);
                    }
                    else
                    {
                        loadCurrentParkingSession();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver validationCompletedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast's extras are not read; the widget is redrawn only if HotSpot already
            // holds a completed validation.
            if(HotSpot.getInstance().getCompletedValidation()!=null)
            {
                refreshValidation();
            }
        }
    };

    private void stopParking() {
        PLog.i("call to startParking()");
        // The spinner appears before the request thread starts; parseStopParkingResponse hides it
        // whatever the outcome.
        showSpinner(Strings.get(R.string.sw_stop_parking));
        // The request and the parsing of its response both run on this new thread, off the UI
        // thread.
        new Thread(() -> parseStopParkingResponse(PRestService.stopParking(Integer.toString(selectedParkerSession.getEntryId())))).start();
    }

    private void parseStopParkingResponse(PResponse response) {
        JSONObject resp = response.response;

        hideSpinner();
        if (null == resp) {
            ViewUtils.showApiErrorMessage();
        } else {
            try {
                // Defaults used for every error code without a case of its own below.
                String errorTitle = Strings.get(R.string.rate_calculation_failure_title);
                String errorMessage = Strings.get(R.string.rate_calculation_failure);


                // On success the reply's command picks the wording: "STOP" gives the stopped text,
                // and any other command keeps the canceled text.
                if (resp.getInt("status") == 200)
                {
                    String command = resp.getJSONObject("data").getString("command");
                    String title = Strings.get(R.string.parking_session_canceled_title);
                    String message = Strings.get(R.string.parking_session_canceled);

                    if(command.equals("STOP")) {
                        title = Strings.get(R.string.parking_session_stopped_title);
                        message = Strings.get(R.string.parking_session_stopped);

                        String extraMessage = "";
                        // dynamic action items
                        org.json.JSONArray confirmationItems = resp.getJSONObject("data").optJSONArray("confirmationitems");
                        // Extra confirmation lines from the reply are appended after a blank line,
                        // and only when the builder returns a non-empty string.
                        extraMessage = PConfirmationItem.messageBuilder(confirmationItems);
                        if (!"".equals(extraMessage)) {
                            message += "\n\n" + extraMessage;
                        }

                    }

                    // After the alert, the session reminder is cancelled and the status is
                    // reloaded with displayLastParkedSession set, so the screen moves off the
                    // stopped session to the spark session or the last parked one.
                    ViewUtils.alert(this, title, message, new Thread(() -> {
                        ReminderUtils.cancelReminder(SessionActivity.this, selectedParkerSession.getEntryId());
                        loadCurrentParkingSession(true, true);
                    }));



                }
                else {
                    PLog.i("error code received: " + Integer.parseInt(resp.get("errorcode").toString()));
                    // Only 854 has its own wording; other codes show the rate-calculation texts
                    // set above.
                    switch ((int) resp.get("errorcode")) {

                        // Stop parking Errors
                        case 854:
                            errorTitle = Strings.get(R.string.stop_parking_denied_title);
                            errorMessage = Strings.get(R.string.stop_parking_denied);
                            break;

                    }
                    ViewUtils.showApiErrorMessage(resp, errorTitle, errorMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or cast failure inside the block ends in the generic API error
                // message.
                ViewUtils.showApiErrorMessage();
            }
        }
    }

    private void startParking() {
        PLog.i("call to startParking()");
        // Session views stay hidden until a successful start calls showComponents.
        hideComponents();
        showSpinner(Strings.get(R.string.sw_start_parking));
        new Thread(() -> {
            PZone zone = Session.getZone();
            PResponse response;
            String durationInSeconds = null;
            Date exitTime =  Session.getExitTime();
            Date entryTime =  Session.getEntryTime();

            // A duration is sent only when no exit time was chosen; zero or negative values become
            // "0", so -30 is sent as "0".
            if (exitTime == null){
                int duration = Session.getDurationInSeconds();
                durationInSeconds = duration <= 0 ? Integer.toString(0) : Integer.toString(duration);
            }

            // Four request shapes: a space number sends the space and null plate fields, otherwise
            // the plate state and number are sent; a null exit time picks the duration call,
            // otherwise the date-time call.
            if (Session.getSpaceNumber() != null)
            {
                if (exitTime == null)
                {
                    response = PRestService.startParking(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            Session.getSpaceNumber(),
                            null,
                            null,
                            entryTime,
                            durationInSeconds,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails());
                }
                else
                {
                    PLog.i("parking by date time" + exitTime);
                    response = PRestService.startParkingByDateTime(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            Session.getSpaceNumber(),
                            null,
                            null,
                            entryTime,
                            exitTime,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails());
                }
            }
            else
            {
                response = exitTime == null ?
                        PRestService.startParking(
                                zone.getZoneNumber(),
                                zone.getZoneId(),
                                null,
                                Session.getLicensePlateState(),
                                Session.getLicensePlateNumber(),
                                entryTime,
                                durationInSeconds,
                                Session.getPaymentOptions(),
                                ViewUtils.getPhoneDetails()) :
                        PRestService.startParkingByDateTime(
                                zone.getZoneNumber(),
                                zone.getZoneId(),
                                null,
                                Session.getLicensePlateState(),
                                Session.getLicensePlateNumber(),
                                entryTime,
                                exitTime,
                                Session.getPaymentOptions(),
                                ViewUtils.getPhoneDetails());
            }
            // Parsing also happens on this background thread; the spinner from above stays up
            // until parseResponse or the status load hides it.
            parseResponse(response);
        }).start();
    }

    private void parseResponse(PResponse response) {
        JSONObject resp = response.response;

        if (null == resp) {
            ViewUtils.showApiErrorMessage();
        } else {
            try {
                if (resp.get("status").equals(200)) {
                    // Clearing the start flag keeps a recreated activity from starting the session
                    // again, and the parked count drives the rating and profile prompts.
                    Session.setStartParking(false);
                    AppData.setInt("NUMBER_OF_TIMES_PARKED", AppData.getInt("NUMBER_OF_TIMES_PARKED") + 1);

                    // The transaction UUID created for this request is cleared once the server
                    // accepts the session.
                    SessionHelper.setTransactionUuid(null);
                    showComponents();
                    // No spinner variant: the start spinner is still showing and getParkerStatus
                    // hides it in its callback.
                    loadCurrentParkingSession();

                } else {
                    // Every error path hides the spinner before its dialog, since the session load
                    // that would hide it does not run.
                    hideSpinner();
                    PLog.i("error code received: " + Integer.parseInt(resp.get("errorcode").toString()));
                    int errorCode = ((int) resp.get("errorcode"));

                    switch (errorCode) {
                        // authorization error
                        case 100:
                            // Codes 100, 104 and 851 share one dialog and all lead to the card or
                            // ZoneCash screen through openCardOrZoneCashForAuthError.
                            PLog.i("Error code transaction error: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), () -> openCardOrZoneCashForAuthError());
                            break;
                        case 105:
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sp_zonecash_payment_error_title),
                                    Strings.get(R.string.sp_zonecash_payment_error_message), () -> {finish();});
                            break;
                        case 101:
                            PLog.i("Error code no payment card: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_no_card_error_title), Strings.get(R.string.csa_sp_card_error), () ->openCardOrZoneCashForNoCard());
                            break;
                        case 104:
                            PLog.i("Error code transaction error: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), () -> openCardOrZoneCashForAuthError());
                            break;
                        case 851:
                            PLog.i("Error code transaction error: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), () -> openCardOrZoneCashForAuthError());
                            break;
                        case 106:
                            PLog.i("Error code invalid family wallet funding: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_family_funding_error_title), Strings.get(R.string.csa_sp_family_funding_error), () ->openCardOrZoneCashForDeclinedCard());
                            break;
                        case 217:
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.error), Strings.get(R.string.zc_insufficient_balance_no_recharge), () -> finish());
                            break;
                        case 507:
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.zc_insufficient_balance), Strings.get(R.string.zc_insufficient_balance_no_recharge), () -> finish());
                            break;

                        // session / space error
                        case 303:
                            // This code shows no dialog; the status is reloaded and displayed
                            // instead.
                            PLog.i("Error code invalid session: " + errorCode);
                            loadCurrentParkingSession();
                            break;
                        case 813:
                            PLog.i("Error code quoted prices expired: " + errorCode);
                            // Dismissing this dialog cancels the pending transaction and keeps the
                            // activity open.
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.sa_quoted_time_expired_title), Strings.get(R.string.sa_quoted_time_expired_message), SessionActivity::cancelPendingTransaction);
                            break;
                        case 301:
                            PLog.i("Error code invalid space: " + errorCode);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_space_error_title), Strings.get(R.string.csa_sp_space_error), () -> openCardOrZoneCashForSpaceError());
                            break;

                        // lockout or block
                        case 310: {
                            PLog.i("Error code zone lockout: " + errorCode);
                            String lockoutMessage;
                            String lockoutTitle;
                            if (((JSONObject) resp.get("data")).has("lockoutmessage")) {
                                lockoutMessage = ((JSONObject) resp.get("data")).getString("lockoutmessage");
                                lockoutTitle = ((JSONObject) resp.get("data")).getString("lockouttitle");
                            } else {
                                lockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                                lockoutTitle = Strings.get(R.string.csa_sp_zone_lock_error_title);
                            }
                            ViewUtils.showApiErrorMessage(resp, lockoutTitle, lockoutMessage, () -> finish());
                            break;
                        }
                        // Same as 310 except for the fallback title, which names a space lockout.
                        case 311: {
                            PLog.i("Error code space lockout: " + errorCode);
                            String lockoutMessage;
                            String lockoutTitle;
                            if (((JSONObject) resp.get("data")).has("lockoutmessage")) {
                                lockoutMessage = ((JSONObject) resp.get("data")).getString("lockoutmessage");
                                lockoutTitle = ((JSONObject) resp.get("data")).getString("lockouttitle");
                            } else {
                                lockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                                lockoutTitle = Strings.get(R.string.csa_sp_space_lock_error_title);
                            }
                            ViewUtils.showApiErrorMessage(resp, lockoutTitle, lockoutMessage, () -> finish());
                            break;
                        }
                        case 815: {
                            String companyName = Strings.get(R.string.company_name);
                            ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.blacklist_title), Strings.get(R.string.blacklist_message, companyName), () -> finish());
                            break;
                        }

                        // parking duration / repark time error
                        case 313:
                            PLog.i("Error code repark zone time: " + errorCode);
                            // reparktime arrives in seconds and is shown in whole minutes; when
                            // the field is absent no dialog opens and the activity stays.
                            if (((JSONObject) resp.get("data")).has("reparktime")) {
                                String repark_time = ((JSONObject) resp.get("data")).get("reparktime").toString();
                                repark_time = getTimeInMinutes(repark_time);
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, repark_time), () -> finish());
                            }
                            break;
                        case 308:
                            PLog.i("Error code repark space time: " + errorCode);
                            if (((JSONObject) resp.get("data")).has("reparktime")) {
                                String repark_time = ((JSONObject) resp.get("data")).get("reparktime").toString();
                                repark_time = getTimeInMinutes(repark_time);
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, repark_time), () -> finish());
                            }
                            break;
                        case 306:
                            PLog.i("Error code min park time error: " + errorCode);
                            // This value is already in minutes and is shown unchanged, unlike the
                            // repark and maximum times.
                            if (((JSONObject) resp.get("data")).has("minparkingtimeinmins")) {
                                String minTime = ((JSONObject) resp.get("data")).get("minparkingtimeinmins").toString();
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_duration_error_title), Strings.get(R.string.csa_sp_duration_min_error, minTime), () -> finish());
                            }
                            break;
                        case 307:
                            PLog.i("Error code max time error: " + errorCode);
                            // Seconds become whole minutes by integer division before toWords, so
                            // 7200 becomes 120 and 150 becomes 2.
                            if (((JSONObject) resp.get("data")).has("maxparkingtimeinsecs")) {
                                String maxTime = ((JSONObject) resp.get("data")).get("maxparkingtimeinsecs").toString();
                                Integer maxTimeInMins = Integer.parseInt(maxTime);
                                maxTimeInMins = maxTimeInMins / 60;
                                ViewUtils.showApiErrorMessage(resp, Strings.get(R.string.csa_sp_duration_error_title), Strings.get(R.string.csa_sp_duration_max_error, ViewUtils.toWords(maxTimeInMins)), () -> finish());
                            }
                            break;

                        default:
                            PLog.i("Error code default: " + errorCode);
                            // Unlisted codes show the server's error text and close the screen.
                            ViewUtils.showApiErrorMessage(resp, () -> finish());
                            break;
                    }
                    PLog.i("Error code processed: " + errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A JSON or cast failure anywhere above shows a generic error and closes the
                // screen.
                ViewUtils.showApiErrorMessage(null, () -> finish());
            }
        }
    }

    /**
     * Static so it can be passed as a method reference; it cancels the transaction with a null
     * argument.
     */
    static void cancelPendingTransaction() {
        ParkingSessionUtils.cancelTransaction(null);
    }

    void openCardOrZoneCashForAuthError() {
        // The four openCardOrZoneCash methods share one rule: when the operator setting equals 1,
        // go to the ZoneCash detail screen, otherwise open the card screen.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
          openZoneCashDetailActivity();
        } else {
          openPaymentActivity();
        }
    }

    void openCardOrZoneCashForSpaceError() {
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            openZoneCashDetailActivity();
        }else {
            openPaymentActivity();
        }
    }

    void openCardOrZoneCashForDeclinedCard() {
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            openZoneCashDetailActivity();
        } else {
            // Only the declined-card variant passes the declined-transaction extra to the card
            // screen.
            openPaymentActivityOnDeclinedCardTransaction();
        }
    }

    void openCardOrZoneCashForNoCard() {
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            openZoneCashDetailActivity();
        } else {
            openPaymentActivity();
        }
    }


    final void openZoneCashDetailActivity() {
        Intent intent = new Intent(SessionActivity.this, ZoneCashDetailActivity.class);
        // The account id comes from the whitelabel account when ZoneCash is the only method and
        // that account exists, otherwise from the picked offer, and is left out when both are
        // absent.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && Session.getWhitelabelZoneCashAccount() != null) {
            intent.putExtra("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
        } else if (SessionHelper.getPickedOffer() != null) {
            intent.putExtra("zoneCashAccountId", SessionHelper.getPickedOffer().getId());
        }
        startActivity(intent);
        // The session screen closes as it hands over, so returning does not land on a failed
        // start.
        finish();
    }

    @Override
    public void navigateBack() {
        // Back first collapses an expanded options panel and only navigates on the next press.
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
            return;
        }

        super.navigateBack();
    }

    final void openZoneActivity() {
        Intent intent = ViewUtils.getZoneEntryIntent();
        // Zone entry is opened from the root through Router rather than pushed on top of this
        // screen.
        Router.goFromRoot(intent);
    }

    /**
     * The public View parameter matches Android's layout onClick signature; each call toggles the
     * options panel.
     */
    public void onSessionOptionsClick(View view)
    {
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            mSlidingUpPanelLayout.expand();
        }
    }

    final void showSMSOffersTerms() {
        runOnUiThread(()-> {
            String content = Strings.get(R.string.ow_sms_offers_terms_message);
            // The placeholder is filled with fixed wording, and a blank line is appended after the
            // terms.
            content = content.replace("%1$s","the website for full details");
            content += "\n\n";

            PDialog dialog = new PDialog(this,
                    Strings.get(R.string.ow_sms_offers_terms_title),
                    content, () -> continueSmsOffers(), null);
            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.setNegativeButtonText(Strings.get(R.string.cancel));
            dialog.show();
        });
    }

    void continueSmsOffers() {
        // Without a stored phone number the opt-in waits until the user enters one.
        if (AppData.getBoolean("HAS_PHONE_NUMBER")) {
            updateAccountInfo(true,null);
        } else {
            showPhoneInputDialog();
        }
    }

    void declineSmsOffers() {
        // Declining sends an opt-out without a phone number.
        updateAccountInfo(false,null);
    }

    private void showSMSOfferPopup() {
        runOnUiThread(() -> {
            // Yes opens the terms and No opts out, so opting in takes two confirmations.
            PDialog dialog = new PDialog(this,
                    Strings.get(R.string.zw_sms_offer_prompt_title),
                    Strings.get(R.string.zw_sms_offer_prompt_message), () -> showSMSOffersTerms(), () -> declineSmsOffers());
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        });
    }

    @SuppressLint("InflateParams")
    private void showPhoneInputDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        // Inflated with a null root because the builder attaches the view; the lint warning is
        // suppressed above.
        View promptsView = li.inflate(R.layout.dialog_enter_phone, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);

        final EditText userPhoneInput = (EditText) promptsView.findViewById(R.id.userPhoneInput);

        // The dialog cannot be dismissed by tapping outside; an invalid number shows a toast and
        // opens a fresh dialog, which repeats until the number is valid or the user presses
        // Cancel.
        builder
                .setCancelable(false)
                .setPositiveButton("Update",
                        (dialog, id) -> {
                            String phoneNumber = userPhoneInput.getText().toString();
                            if(checkPhoneNumber(phoneNumber)) {
                                updateAccountInfo(true, phoneNumber);
                            } else {
                                runOnUiThread(() -> {
                                    ViewUtils.toast(this,Strings.get(R.string.zw_phone_error_invalid),Toast.LENGTH_SHORT);
                                    showPhoneInputDialog();
                                });
                            }
                        })
                .setNegativeButton("Cancel",
                        (dialog,id) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void updateAccountInfo(boolean setSMSOffers, String phoneNumber) {
        // The double-brace map sends setSMSOffers as "1" or "0" and adds phoneNumber only when one
        // was given; the error callback is empty, so a failure shows nothing.
        PRestService.updateAccountInfo(new HashMap<String, String>() {{
                    put("setSMSOffers", setSMSOffers ? "1" : "0");
                    if (phoneNumber != null) {
                        put("phoneNumber", phoneNumber);
                    }
                }},
                object -> ViewUtils.toast(this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT),
                error -> {
                });
    }

    private boolean checkPhoneNumber(String phoneNumber) {
        // Empty input gives false; any other input must be all ASCII digits, so "5551234" passes
        // and "555-1234" does not, with no check on length.
        return !phoneNumber.isEmpty() ? phoneNumber.matches("\\d+") : false;
    }

    public void whichonesClicked(View view)
    {
        // analytics
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("hotspot_widget_clickthroughs")
                .setValue(nearbyBusinessWidget.getId())
                .build());

        // getDefaultAdapter returns null on devices without Bluetooth, so the null check treats
        // them as having scanning off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean scannerEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

        // With Bluetooth on the full business list opens, otherwise the nearby list; both get the
        // operator key and zone id as strings through the "" + concatenation.
        if (scannerEnabled) {
            Intent intent = new Intent(SessionActivity.this, ListAllBusinessActivity.class);
            intent.putExtra("hotspotoperatorkey", "" + selectedParkerSession.getOperatorSettings().getHotSpotOperatorKey());
            intent.putExtra("zoneid", "" + selectedParkerSession.getZoneId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        } else {
            Intent intent = new Intent(SessionActivity.this, NearbyBusinessActivity.class);
            intent.putExtra("hotspotoperatorkey", "" + selectedParkerSession.getOperatorSettings().getHotSpotOperatorKey());
            intent.putExtra("zoneid", "" + selectedParkerSession.getZoneId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    public void onStopParkingClick(View view){
        // The panel is collapsed first so it is closed behind the confirmation dialog.
        collapseSessionOptions();

        ViewUtils.alertOkCancel(this, Strings.get(R.string.stop_parking_confirmation_title),
                Strings.get(R.string.stop_parking_confirmation),
                () -> {
                    PLog.i(getTag(), "Stop Parking called");
                    stopParking();
                },
                null);
    }

    private void initComponents() {
        setMenuEnabled(true);

        // Intercepting lets the panel take touches, the options view with a fixed pixel height
        // serves as the drag handle, and the content may cover at most 74 percent of the height.
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidinguppanel);
        mSlidingUpPanelLayout.setInterceptingPanelEvents(true);
        mSlidingUpPanelLayout.setDraggerView(findViewById(R.id.session_options),
                getResources().getDimensionPixelSize(R.dimen.panel_height));
        mSlidingUpPanelLayout.setMaxContentHeightRatio(0.74f);

        sessionDetails = (LinearLayout) findViewById(R.id.sessionDetails);
        locationText = (TextView) findViewById(R.id.locationText);
        zoneText = (TextView) findViewById(R.id.zoneText);
        timeSectionDayView = (LinearLayout) findViewById(R.id.timeSectionDayView);
        timeSectionViewDayHourPadding = (LinearLayout) findViewById(R.id.timeSectionViewDayHourPadding);
        timeSectionViewMinuteSecondPadding = (LinearLayout) findViewById(R.id.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView = (LinearLayout) findViewById(R.id.timeSectionSecondView);
        durationTimerDaysString = (TextView) findViewById(R.id.durationTimerDays);
        durationTimerHoursString = (TextView) findViewById(R.id.durationTimerHours);
        durationTimerMinutesString = (TextView) findViewById(R.id.durationTimerMinutes);
        durationTimerSecondsString = (TextView) findViewById(R.id.durationTimerSeconds);

        nearbyBusinessWidget = (LinearLayout) findViewById(R.id.nearbyBusinessWidget);

        sessionValidationWidget = (RelativeLayout) findViewById(R.id.activity_session_validation_region);
        // The validation views are looked up inside the widget so their ids cannot resolve to
        // views elsewhere in the layout.
        validationProgress = (PPProgressView) sessionValidationWidget.findViewById(R.id.validation_progress);
        validationProgressLabel = (PPTextView) sessionValidationWidget.findViewById(R.id.validation_progress_text);
        validationIcon = (ImageView) sessionValidationWidget.findViewById(R.id.validation_icon);
        validationLabel = (PPTextView) sessionValidationWidget.findViewById(R.id.validation_detail_text);
        // Hidden until updateUI or refreshValidation decides the hotspot state.
        nearbyBusinessWidget.setVisibility(View.GONE);

        Typeface type = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_header)).setTypeface(type);
        ((TextView) findViewById(R.id.overlay_description)).setTypeface(type);
        ((TextView) findViewById(R.id.overlay_tap_to_close)).setTypeface(type);
        ((TextView) findViewById(R.id.overlay_options)).setTypeface(type);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateUI() {
        // The whole refresh is posted to the UI thread and wrapped in one try, so any exception is
        // only printed and the rest of the refresh is skipped.
        runOnUiThread(() ->  {
            try {
                setSessionTitle();
                // A reminder is created on every refresh; stopParking's completion cancels it by
                // entry id.
                ReminderUtils.createReminder(SessionActivity.this);

                // at a high level:
                // get the time from server
                // parse server time response
                // create a countdown timer
                PRestService.getServerTime(response -> {
                    try {
                        // The countdown is based on server time, not the device clock, and starts
                        // only when this reply arrives, after the rest of updateUI has run.
                        startTimer((response.getString("servertime")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, error -> ViewUtils.showApiErrorMessage());

                //SessionDetails
                sessionDetails.removeAllViews();
                // The details are rebuilt from scratch on each refresh, one row per confirmation
                // item; a value starting with "<img src=" is shown as the PayPal payment-method
                // string instead of the markup.
                if (selectedParkerSession != null && selectedParkerSession.getConfirmationItems().size() > 0) {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    final Typeface boldFont = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
                    final Typeface normalFont = ViewUtils.getDefaultTypeFace(getApplicationContext());
                    for (PConfirmationItem item : selectedParkerSession.getConfirmationItems()) {
                        final View itemView = inflater.inflate(R.layout.session_detail_item, null);

                        TextView label = (TextView) itemView.findViewById(R.id.label);
                        label.setTypeface(boldFont);

                        TextView value = (TextView) itemView.findViewById(R.id.value);
                        value.setTypeface(normalFont);

                        label.setText(item.getLabel());
                        if (item.getValue().startsWith("<img src=")) {
                            value.setText(Strings.get(R.string.payment_method_paypal));
                        } else {
                            value.setText(item.getValue());
                        }

                        sessionDetails.addView(itemView);

                    }
                }

                String zoneName;
                String zoneNumber;
                // The zone text depends on the recent-zones setting: "no_parent" pairs the zone's
                // own name with the parent number, and any other setting prefers the parent name
                // and number, each falling back to the zone's own when null.
                if (selectedParkerSession == null) {
                    zoneName = "";
                    zoneNumber = "";
                } else if (MobileApp.getOperatorSettings().getRecentZonesType().equals("no_parent")) {

                    zoneName = selectedParkerSession.getZoneName();
                    zoneNumber = selectedParkerSession.getZoneparentnumber();

                } else {

                    zoneName = selectedParkerSession.getZoneparentname() == null ?
                            selectedParkerSession.getZoneName() : selectedParkerSession.getZoneparentname();

                    zoneNumber = selectedParkerSession.getZoneparentnumber() == null ?
                            selectedParkerSession.getZoneNumber() : selectedParkerSession.getZoneparentnumber();

                }

                if (selectedParkerSession != null) {
                    locationText.setText(Strings.get(R.string.sa_parking_location, selectedParkerSession.getCity(), selectedParkerSession.getState()));
                    // The zone line is written only when the single-zone-number setting is 0.
                    if (MobileApp.getOperatorSettings().getSingleZoneNumber() == 0) {
                        zoneText.setText("(" + zoneName + ", " + Strings.get(R.string.sw_zone) + " " + zoneNumber + ")");
                    }
                }

                // Refresh/Show Hot Spot Validation Views
                if (selectedParkerSession != null
                        && selectedParkerSession.getOperatorSettings().isHotspotValidationEnabled()
                        && selectedParkerSession.getEntryId() != hotspotRegisteredSession) {
                    // Runs once per entry id: the widget is shown and the analytics event sent on
                    // the first refresh of a session. Registration with the partner happens only
                    // if Bluetooth is on, but the id is recorded either way, so a later refresh of
                    // the same session does not register again.
                    nearbyBusinessWidget.setVisibility(View.VISIBLE);
                    // analytics
                    sendAnalyticsEvent(new HitBuilders.EventBuilder()
                            .setCategory("session_screen")
                            .setAction("widget_visibility")
                            .setLabel("hotspot_widget_visible")
                            .setValue(nearbyBusinessWidget.getId())
                            .build());

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    boolean scannerEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
                    if (scannerEnabled) {
                        HotSpot.getInstance().registerSessionWithPartner(selectedParkerSession.getEntryId());
                    }
                    hotspotRegisteredSession = selectedParkerSession.getEntryId();
                }
                //------------------------------

                // Rate The App call
                if (!AppData.getBoolean("RATED_THE_APP") && !rateAppDialogShown) {
                    // The prompt fires at exactly two parks, or at multiples of five once
                    // remind-later is set: 2 shows it, 10 with remind-later shows it, 10 without
                    // does not, and 3 never does.
                    int timesParked = AppData.getInt("NUMBER_OF_TIMES_PARKED");
                    boolean remindLater = AppData.getBoolean("REMIND_ME_LATER");

                    if (timesParked == 2 || (timesParked > 0 && timesParked % 5 == 0 && remindLater)) {
                        rateAppDialogShown = true;
                        rateThisApp();
                    }
                }

                // Overlay text is the extend line, plus the discount line when validation is
                // enabled, plus any extra info paragraphs.
                String extendTimeText = Strings.get(R.string.sh_extend_your_stay).trim();
                if (isValidationEnabled()) {
                    extendTimeText = extendTimeText + " " + Strings.get(R.string.sh_discount_your_parking).trim();
                }
                extendTimeText += getAdditionalSessionInfo();
                setViewText(findViewById(R.id.overlay_options), extendTimeText);

                if (selectedParkerSession != null) {
                    // The option buttons and the help overlay need a session, because the option
                    // checks read its zone info.
                    updateSessionOptionsUI();
                    showHelpOverlay();
                }

                // offer SMS offers if the operator and zone support them
                if (MobileApp.getOperatorSettings().isSMSOffersEnabled() && selectedParkerSession != null
                        && selectedParkerSession.getZoneInfo().getSMSOffersStatus().equals("1")
                        && !AppData.getBoolean("SMS_OFFERS_ENABLED")) {
                    // Offered only when the operator and the zone (status "1") support SMS offers
                    // and the stored flag shows they are not enabled yet.
                    showSMSOfferPopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads consecutive keys starting at sh_additional_info_1 until the first missing one, each
     * added after a blank line. With keys 1 and 2 present and 3 missing, two paragraphs are
     * returned; a key 4 after that gap is never read.
     */
    private String getAdditionalSessionInfo() {
        String additionalInfo = "";
        for (int x = 1; Strings.isPresent("sh_additional_info_" + x); x++) {
            additionalInfo += "\n\n" + Strings.get("sh_additional_info_" + x).trim();
        }

        return additionalInfo;
    }

    private void updateSessionOptionsUI(){
        // Zone type "6" relabels both info buttons with the space wording.
        if(selectedParkerSession.getZoneInfo().getZoneTypeId().equals("6")){
            String spaceInfoButtonText = Strings.get(R.string.sw_space_info_button_title);
            ((PPButton) findViewById(R.id.zoneInfoButton)).setText(spaceInfoButtonText);
            ((PPButton) findViewById(R.id.onlyZoneInfoButton)).setText(spaceInfoButtonText);
        }

        // The sliding panel is used only when stop or discount is available. Otherwise the simple
        // panel shows either the lone info button, with no extend option, or the info icon next to
        // the extend button.
        if (shutterPanelEnabled()){
            setViewVisibility(findViewById(R.id.session_options), true);
            setViewVisibility(findViewById(R.id.zoneInfoButton), infoOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParking), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnValidateParking), discountOptionEnabled());
            setViewVisibility(findViewById(R.id.btnStopParking), stopOptionEnabled());
        } else {
            setViewVisibility(findViewById(R.id.panel_simple), true);
            if (! extendOptionEnabled()) {
                setViewVisibility(findViewById(R.id.onlyZoneInfoButton), infoOptionEnabled());
            } else {
                setViewVisibility(findViewById(R.id.zoneInfoButton_simple_icon), infoOptionEnabled());
                setViewVisibility(findViewById(R.id.btnExtendParking_simple), extendOptionEnabled());
            }
        }
    }

    private boolean shutterPanelEnabled(){
        // Extend and info alone never need the sliding panel; they fit the simple layout.
        return stopOptionEnabled() || discountOptionEnabled();
    }

    private boolean infoOptionEnabled(){
        // Info is always offered in both panel layouts.
        return true;
    }

    private boolean extendOptionEnabled() {
        // Fastpass sessions cannot be extended even when the zone allows extensions.
        return (selectedParkerSession!=null
                && selectedParkerSession.getZoneInfo().isExtensionsEnabled()
                && !isFastPassSession());
    }

    private boolean discountOptionEnabled() {
        // Discount is offered only while nothing has been validated yet, that is, 0 cents.
        return isValidationEnabled() && getValidatedAmount() == 0;
    }

    private boolean stopOptionEnabled() {
        return (selectedParkerSession!=null
                && selectedParkerSession.getZoneInfo().getEnableStopParking()==1);
    }

    private boolean isValidationEnabled() {
        // Each link is null-checked, so a session without operator settings or zone info reads as
        // validation off rather than throwing.
        return
                (selectedParkerSession != null
                && selectedParkerSession.getOperatorSettings() != null
                && selectedParkerSession.getOperatorSettings().isValidationEnabled()
                && selectedParkerSession.getZoneInfo() != null
                && selectedParkerSession.getZoneInfo().getEnablevalidation() == 1);
    }

    private boolean isFastPassSession() {
        // Fastpass is recognized only by the entry/exit type equal to "fastpass"; it switches the
        // timer to count-up and removes the extend option.
        return (selectedParkerSession!=null && selectedParkerSession.getEntryExitType().equals("fastpass"));
    }

    private void rateThisApp() {
        // Rating or declining both set RATED_THE_APP, which stops future prompts; remind-later
        // sets the flag that enables the every-five-parks rule.
        ViewUtils.rateTheAppDialog(this, Strings.get(R.string.ratethisapp_title), Strings.get(R.string.ratethisapp_message),
                () -> {
                    PLog.i("user rating the app");
                    AppData.setBoolean("RATED_THE_APP", true);
                    AppData.remove("REMIND_ME_LATER");
                    try {
                        // The store link comes from the session's operator settings; any failure
                        // opening it is printed and the rated flag stays set.
                        if (selectedParkerSession.getOperatorSettings() != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(selectedParkerSession.getOperatorSettings().getAndroidAppStoreURL()));
                            startActivity(i);
                        } else {
                            PLog.i("couldn't get operator settings / app store url");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                () -> {
                    PLog.i("user doesn't want to rate the app");
                    AppData.setBoolean("RATED_THE_APP", true);
                    AppData.remove("REMIND_ME_LATER");
                },
                () -> {
                    PLog.i("user chose to remind later");
                    AppData.setBoolean("REMIND_ME_LATER", true);
                });
    }

    private void updateProfile() {
        // Yes opens the profile screen and No only logs; ASKED_TO_UPDATE_PROFILE is set by the
        // caller, so the prompt does not return either way.
        PDialog dialog = new PDialog(this, Strings.get(R.string.sa_update_email_notification_title),
                Strings.get(R.string.sa_update_email_notification_message), () -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }, () -> PLog.i("user chose to do it later"));
        dialog.setPositiveButtonText(Strings.get(R.string.sa_update_email_yes));
        dialog.setNegativeButtonText(Strings.get(R.string.sa_update_email_no));
        dialog.show();
    }

    private void loadCurrentParkingSession() {
        // Quiet refresh: no spinner, and the current session is kept.
        loadCurrentParkingSession(false, false);
    }

    private void loadCurrentParkingSession(boolean displayRefreshProgressDialog) {
        // Keeps the current session, re-fetched by entry id, and shows a spinner when asked.
        loadCurrentParkingSession(displayRefreshProgressDialog, false);
    }

    //This function will refresh the user's parkerstatus
    private void loadCurrentParkingSession(boolean displayRefreshProgressDialog, boolean displayLastParkedSession) {
        PLog.i("---- Load current parking session----");
        if (displayRefreshProgressDialog) {
            showSpinner(Strings.get(R.string.sw_refresh_parking_dialog));
        }

        // Three callbacks: the first refreshes the selection and the views, the second sends the
        // user to zone entry, and the third shows the error and closes the screen; each hides the
        // spinner first.
        PRestService.getParkerStatus(response -> {
            hideSpinner();

            // With no session selected, or when forced, the spark session is preferred, else U.last
            // over the parked sessions. The entry id is written to the intent so that a recreated
            // activity keeps the same session.
            if (selectedParkerSession == null || displayLastParkedSession) {
                selectedParkerSession = ParkingSessionUtils.getSparkSession();
                if (selectedParkerSession == null) {
                    selectedParkerSession = U.last(Session.getParkedSessions());
                }
                getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
            } else {
                // Re-fetches by id so the screen keeps following the same session after other
                // sessions change.
                selectedParkerSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
            }

            updateUI();
        }, response -> {
            hideSpinner();
            openZoneActivity();
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error, () -> finish());
        });
    }

    public void onExtendParkingClick(View view) {
        // analytics
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("extend_parking")
                .setValue(view.getId())
                .build());

        // A new transaction UUID is created before the extension flow; a successful start clears
        // it in parseResponse.
        SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
        extendParking();
        collapseSessionOptions();
    }

    private void extendParking() {
        int remainingZoneTimeInMins;

        try {
            Date exitTime = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExitTime());
            Date entryTime = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntryTime());
            // Duration so far is exit minus entry in whole minutes. With a zone maximum of 7200 s
            // (120 min) and 90 minutes booked, 30 remain; with 120 booked, 0 remain.
            long currentParkingDurationInMins = (exitTime.getTime() - entryTime.getTime()) / 60000L;
            int maxTimeInSecs = Integer.parseInt(selectedParkerSession.getZoneMaxParkingTimeInSecs());
            int zoneMaxTimeInMins = maxTimeInSecs / 60;
            // a zone max time of 0 is treated as 99 days remaining
            remainingZoneTimeInMins = zoneMaxTimeInMins == 0
                    ? 1440 * 99
                    : (int) (zoneMaxTimeInMins - currentParkingDurationInMins);

            // The zone and plate of this session are copied into Session, the shared state the
            // rest of the extension flow reads.
            Session.setZone(selectedParkerSession.getZoneInfo());
            Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());

            PLog.i("current Parking duration in mins = " + currentParkingDurationInMins);
            PLog.i("zone max time in mins = " + zoneMaxTimeInMins);
        } catch (NullPointerException nullException) {
            nullException.printStackTrace();
            // A missing date or field ends up as 0 remaining minutes, which shows the maximum-time
            // alert instead of the shortcuts.
            remainingZoneTimeInMins = 0;
        }

        // Only exactly 0 blocks the extension; any other value, negative included, goes on to the
        // rate shortcuts.
        if (remainingZoneTimeInMins == 0) {
            ViewUtils.alert(this, Strings.get(R.string.sw_extend_parking_time_error_message_title),
                    Strings.get(R.string.sw_extend_parking_max_time_error_message));
        } else {
            RateShortcutUtils.getRateShortcuts(selectedParkerSession);
        }
    }

    private int getValidatedAmount() {
        int validatedAmount = 0;

        if (selectedParkerSession != null) {
            PValidation validation = selectedParkerSession.getValidation();

            if (validation != null) {
                // The amount is stored as a string of cents, so "0" gives 0 and keeps the discount
                // option visible.
                validatedAmount = Integer.parseInt(validation.getValidatedAmountInCents());
            }
        }

        return validatedAmount;
    }

    public void onValidationClick(View view) {
        collapseSessionOptions();

        // analytics
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("discount")
                .setValue(view.getId())
                .build());

        Intent intent = new Intent(SessionActivity.this, ValidationActivity.class);
        intent.putExtra("parkerentryid", selectedParkerSession.getEntryId());
        intent.putExtra("zoneid", selectedParkerSession.getZoneId());
        // Opened for a result so that returning reloads the session through onActivityResult.
        startActivityForResult(intent, VALIDATION_REQUEST_CODE);
    }

    private void initCountDownTimer(long duration, int ms) {
        PLog.i("duration timer value in ms= " + duration);
        // Cancelling the old timer keeps a refresh from leaving two countdowns writing the same
        // views.
        if (durationTimer != null) {
            durationTimer.cancel();
        }

        durationTimer = new CountDownTimer(duration, ms) {
            @Override
            public void onTick(long durationInMs) {
                // Each tick redraws the digits from the milliseconds left, so skipped ticks cause
                // no drift.
                updateCountTimerDuration(durationInMs);
            }

            @Override
            public void onFinish() {

                // The expiry alert needs no network call, while zone entry opens only after a
                // status refresh triggered by the OK button.
                try {
                    // The hotspot user id is cleared when the session runs out. An exception is only logged,
                    // so the expiry alert below still shows.
                    ApiJson.clearUserId();
                } catch (HotSpotException hse) {
                    hse.printStackTrace();
                }

                // when timer is over, notify the user and go back to zone entry once the status is refreshed.
                if (!activityDestroyed) {
                    // The guard keeps the expiry alert from opening on a destroyed activity; a
                    // paused activity still shows it.
                    ViewUtils.alert(SessionActivity.this, Strings.get(R.string.sw_expired_session_message_title),
                            Strings.get(R.string.sw_expired_session_message, Strings.get(R.string.company_name)),
                            () -> PRestService.getParkerStatus(() -> openZoneActivity()));
                }

            }
        };
        durationTimer.start();
    }

    private void updateCountTimerDuration(long millisUntilFinished) {
        // Each field is whole units modulo the next larger unit; days are not capped. For
        // 93,784,000 ms this yields 1 day, 2 hours, 3 minutes, 4 seconds, shown as "01", "02",
        // "03", "04".
        int totalSeconds = (int) ((millisUntilFinished / MILLISECONDS_IN_SECOND) % 60);
        int totalMinutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        int totalHours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        int totalDays = (int) ((millisUntilFinished / (1000 * 60 * 60 * 24)));

        // Values under 10 get a leading zero, and 100 or more days show all digits.
        String secondsString = totalSeconds >= 10 ? "" + totalSeconds : "0" + totalSeconds;
        String minutesString = totalMinutes >= 10 ? "" + totalMinutes : "0" + totalMinutes;
        String hoursString = totalHours >= 10 ? "" + totalHours : "0" + totalHours;
        String daysString = totalDays >= 10 ? "" + totalDays : "0" + totalDays;

        durationTimerDaysString.setText(daysString);
        durationTimerHoursString.setText(hoursString);
        durationTimerMinutesString.setText(minutesString);
        durationTimerSecondsString.setText(secondsString);

        durationCountFlipDaysOrSeconds(millisUntilFinished);
    }

    private void durationCountFlipDaysOrSeconds(long millisUntilFinished) {
        int totalDays = (int) ((millisUntilFinished / (1000 * 60 * 60 * 24)));
        // One day or more shows the day and hour sections and hides the seconds; under a day the
        // seconds section returns and the day section is hidden.
        if (totalDays >= 1) {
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

    private void initCountUpTimer(long elapsedTimeInMl) {
        // Setting the base back by the elapsed time makes the chronometer read the session's true
        // age rather than zero.
        countUpTimer.setBase(SystemClock.elapsedRealtime() - elapsedTimeInMl);
        countUpTimer.start();
        if (countUpDisplayTimer != null) {
            countUpDisplayTimer.cancel();
        }
        countUpDisplayTimer = new Timer();
        // Fires at once and then every 1000 ms on the Timer thread; the redraw is posted to the UI
        // thread because views may be touched only there.
        countUpDisplayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SessionActivity.this.runOnUiThread(() -> {
                    // Elapsed time comes from the chronometer base, so updateCountTimerDuration
                    // gets increasing values and the same formatting is reused for counting up.
                    long totalDuration = SystemClock.elapsedRealtime() - countUpTimer.getBase();
                    updateCountTimerDuration(totalDuration);
                });
            }
        }, 0, 1000);
    }

    private void startTimer(String currentDate) {
        if (selectedParkerSession != null) {
            // All three times are parsed with the same helper, so they share one time basis; the
            // UTC fields of the session are used here.
            Date exitdate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExittimeInUTC());
            Date entrydate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntrytimeInUTC());
            Date curdate = ViewUtils.getDateFromMysqlDateTime(currentDate);

            try {
                // Remaining is exit minus server now and elapsed is server now minus entry, in
                // milliseconds; exit at 10:30 with server time 10:00 gives 1,800,000.
                remainingTime = Long.parseLong(String.valueOf(exitdate.getTime() - curdate.getTime()));
                elapsedTime = Long.parseLong(String.valueOf(curdate.getTime() - entrydate.getTime()));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }

            runOnUiThread(() -> {
                if (isFastPassSession()) {
                    initCountUpTimer(elapsedTime);
                } else {
                    // A negative remaining time is clamped to 0; a CountDownTimer with no time
                    // left calls onFinish at once, so an expired session shows the expiry alert
                    // right away.
                    if (remainingTime > 0) {
                        initCountDownTimer(remainingTime, MILLISECONDS_IN_SECOND);
                    } else {
                        initCountDownTimer(0, MILLISECONDS_IN_SECOND);
                    }
                }
            });
        }
    }

    public void onInfoButtonClick(View view) {
        collapseSessionOptions();

        showSpinner(Strings.get(R.string.loading));
        // Single-space zones are looked up by their space number, other zones by the session's
        // zone number.
        PRestService.zoneCheck(new HashMap<String, String>() {{
                                   if (selectedParkerSession.getZoneInfo().isSingleSpaceZone()){
                                       put("zoneNumber", selectedParkerSession.getZoneInfo().getSingleSpaceNumber());
                                   } else {
                                       put("zoneNumber", selectedParkerSession.getZoneNumber());
                                   }
                               }},
                response -> {
                    hideSpinner();
                    try {
                        PZone foundZone = new PZone(response.getJSONObject("data"));
                        // The found zone is stored in Session so ZoneInfoActivity can read it.
                        Session.setZone(foundZone);
                        // The operator setting picks the full zone info screen, with zone
                        // selection disabled, or just an alert holding the zone info text.
                        if (foundZone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                            Router.go(ZoneInfoActivity.class, new HashMap<String, Object>() {{
                                put("disableZoneSelect", true);
                            }});
                        } else {
                            ViewUtils.alert(this, Strings.get(R.string.zi_title), foundZone.getInfo());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    hideSpinner();
                    // Lookup failures show a zone-specific error but leave the screen open.
                    ViewUtils.showApiErrorMessage(error, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                });
    }

    @Override
    public void onHelpOverlayClicked(View v) {
        super.onHelpOverlayClicked(v);

        PLog.i("onOverlayClickedTimes Parked:" + AppData.getInt("NUMBER_OF_TIMES_PARKED"));
        // The profile prompt appears at most once: only for users with at most one park and no
        // stored email, and the flag is set before the dialog opens.
        if (AppData.getInt("NUMBER_OF_TIMES_PARKED") <= 1 && !AppData.has("EMAIL_ADDRESS") && !AppData.getBoolean("ASKED_TO_UPDATE_PROFILE")) {
            AppData.setBoolean("ASKED_TO_UPDATE_PROFILE", true);
            updateProfile();
        }
    }

    private static String getTimeInMinutes(String timeInSecs) {
        String timeInMins = "0";
        try {
            // Integer division truncates, so "450" seconds becomes "7"; a string that is not a
            // number gives "0".
            timeInMins = "" + Integer.parseInt(timeInSecs) / 60;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return timeInMins;
    }

    private void collapseSessionOptions() {
        // Posted to the UI thread so it works from any caller; the null check covers calls made
        // before initComponents has run.
        runOnUiThread(() -> {
            if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isExpanded()) {
                mSlidingUpPanelLayout.collapse();
            }
        });
    }
}
