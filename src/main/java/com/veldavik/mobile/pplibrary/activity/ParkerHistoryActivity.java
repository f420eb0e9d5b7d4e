/*
 * Shows the user's recent parking history, or transit riding history when opened that way, as an
 * expandable list. The list is loaded after a parker status refresh. The entry the user last
 * tapped is held in currentExpandedObject, and every button handler below acts on it: emailing a
 * receipt, disputing or paying a ticket, or cancelling the session. Tapping an entry on a
 * parking-enabled operator looks up the matching parked session. If that session is still inside
 * its grace time, a cancel button with a per-second countdown appears. The email flow may first
 * open the profile screen and resume in onActivityResult.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerHistoryListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PParkerHistory;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends PActivity {
    /**
     * The adapter is given this same list, so entries added later appear once notifyDataSetChanged
     * runs.
     */
    private final ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private ParkerHistoryListAdapter parkerHistoryListAdapter;
    private ListView parkerHistoryListView;
    /**
     * The last tapped entry. Tapping a different row collapses the previous one, so at most one
     * entry is expanded through this handler. It must be set before any button handler or session
     * lookup runs.
     */
    private PParkerHistory currentExpandedObject;
    private Button cancelSessionBtn;
    /**
     * Counts down the remaining grace time on cancelSessionBtn. It is replaced in initTimer,
     * cancelled in onDestroy and cancelled again after a successful cancellation.
     */
    private CountDownTimer durationTimer;
    private PSession currentSelectedSession;
    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Tags the ProfileActivity round trip started when no email address is stored.
     */
    private final int UPDATE_REQUEST_CODE = 325;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_history);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick no longer updates the button after the activity is gone.
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void navigateBack() {
        // Back first collapses the open entry, unless the help overlay is showing. In that case,
        // or when nothing is expanded, the base behaviour runs.
        if (currentExpandedObject != null && currentExpandedObject.isExpanded && !helpOverlayShowing) {
            currentExpandedObject.isExpanded = false;
            parkerHistoryListAdapter.notifyDataSetChanged();
        } else {
            super.navigateBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ParkerHistory", "result code = " + resultCode);
        // Retries the receipt only when the profile screen returned OK and an email address is now
        // stored.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode == Activity.RESULT_OK && AppData.has("EMAIL_ADDRESS")) {
            emailReceipt();
        }
    }

    private void initComponents() {
        setMenuEnabled(true);

        TextView overlayText = (TextView) findViewById(R.id.overlay_text);
        overlayText.setTypeface(ViewUtils.getHelpTypeFace(getApplicationContext()));
        setViewText(findViewById(R.id.limitedOnlineLabel), Strings.get(R.string.phh_limited) + "\n" + Strings.get(R.string.phh_limited_online));

        parkerHistoryListAdapter = new ParkerHistoryListAdapter(this, R.layout.parker_history_detail, parkerHistoryList);
        parkerHistoryListView = (ListView) findViewById(R.id.parker_history_list);
        parkerHistoryListView.setAdapter(parkerHistoryListAdapter);
        // Tapping the expanded row collapses it; tapping another row moves the expansion. For
        // example, with A open, tapping B sets A false and B true. The session lookup runs on
        // every tap, including collapses.
        parkerHistoryListView.setOnItemClickListener((parent, view, position, id) -> {
            PParkerHistory parkerHistoryObject = parkerHistoryList.get(position);

            if (currentExpandedObject != null && currentExpandedObject != parkerHistoryObject) {
                currentExpandedObject.isExpanded = false;
            }

            parkerHistoryObject.isExpanded = !parkerHistoryObject.isExpanded;

            currentExpandedObject = parkerHistoryObject;

            if (MobileApp.getOperatorSettings().isParkingEnabled()) {
                getSessionDetails();
            }

            parkerHistoryListAdapter.notifyDataSetChanged();
        });

        if (isTransit()) {
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.transit_rider_history));
            setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.transit_rh_no_history));
            showSpinner(Strings.get(R.string.transit_rh_retrieving_history));
        } else {
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.ph_window_title));
            setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.ph_nohistory));
            showSpinner(Strings.get(R.string.ph_retrieving_history));
        }

        // The history request is made whether the status call succeeds or fails, so it runs once
        // per creation either way.
        PRestService.getParkerStatus(response -> getParkerHistory(), error -> getParkerHistory());
    }

    private void getParkerHistory() {
        // isTransit is sent as "1" or "0".
        PRestService.getParkerHistory(new HashMap<String, String>() {{
            put("isTransit", isTransit() ? "1" : "0");
        }}, response -> {
            hideSpinner();
            try {
                // Only the first 10 history entries are shown
                JSONArray data = response.getJSONArray("data");
                // Checking both bounds keeps shorter arrays safe; a 25-element array adds 10
                // entries and a 3-element one adds 3.
                for (int i = 0; i < data.length() && i < 10; i++) {
                    parkerHistoryList.add(new PParkerHistory(data.getJSONObject(i), isTransit()));
                }
                setViewVisibility(parkerHistoryListView, true);
                setViewVisibility(findViewById(R.id.limitedOnlineLabel), true);
                // The notify is posted to the UI thread because the adapter must change there.
                runOnUiThread(() -> parkerHistoryListAdapter.notifyDataSetChanged());

                showHelpOverlay();

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed body or a missing "data" array shows the empty-history label instead
                // of the list.
                setViewVisibility(findViewById(R.id.no_parker_history), true);
            }
        }, error -> {
            hideSpinner();
            setViewVisibility(findViewById(R.id.no_parker_history), true);
        });
    }

    private boolean isTransit() {
        // Transit mode needs both the operator setting and a menu launch tagged TRANSIT; the ==
        // compares enum constants.
        return (MobileApp.getOperatorSettings().isTransitEnabled() && activityParams.getSerializable("clicktype") == PSlideMenuItems.ClickType.TRANSIT);
    }

    public void onEmailReceptClick(View view) {
        if (AppData.has("EMAIL_ADDRESS")) {
            emailReceipt();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.ph_no_email_title), Strings.get(R.string.ph_no_email_message), () -> {
                // Once the profile screen returns, onActivityResult decides whether to send the
                // receipt.
                Router.goForResult(ProfileActivity.class, UPDATE_REQUEST_CODE);
            });
        }
    }

    private void emailReceipt() {
        showSpinner(Strings.get(R.string.ph_emailing_receipt));
        // Parking entries use sendParkingReceipt; transit entries call "sendridingreceipt" with
        // the entry id. Either call runs on a new thread, and the response is parsed on that same
        // thread.
        if (!currentExpandedObject.isTransit()) {
            new Thread(() -> parseEmailReceiptResponse(PRestService.sendParkingReceipt(currentExpandedObject.getId()))).start();
        } else {
            new Thread(() -> parseEmailReceiptResponse(PRestService.callApiFunction("sendridingreceipt", new HashMap<String, String>() {{
                put("entryid", currentExpandedObject.getId());
            }}))).start();
        }
    }

    private void parseEmailReceiptResponse(PResponse response) {
        hideSpinner();
        JSONObject jsonResponse = response.response;
        // A null body means no usable reply, so only the generic API error is shown.
        if (jsonResponse == null) {
            ViewUtils.showApiErrorMessage();
        } else {
            try {
                // Status 200 shows a success message naming the returned email and the company.
                // Otherwise errorcode 706 gives the invalid-email toast and any other code the
                // general email-failure toast. A missing "errorcode" field throws and lands in the
                // catch.
                if (jsonResponse.getInt("status") == 200) {
                    ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.ph_receipt_sent_title), Strings.get(R.string.ph_receipt_sent_message, jsonResponse.getString("email"), Strings.get(R.string.company_name)));
                } else if (jsonResponse.getInt("errorcode") == 706) {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
                } else {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }
    }

    public void onDisputeTicketClick(View view) {
        Router.go(ParkerDisputeActivity.class, new HashMap<String, Object>() {{
            put("parkerentryid", currentExpandedObject.getId());
        }});
    }

    public void onPayTicketClick(View view) {
        Router.go(PayTicketActivity.class, new HashMap<String, Object>() {{
            put("parkerentryid", currentExpandedObject.getId());
        }});
    }

    private void getSessionDetails() {
        // The status is refreshed first so Session holds current parked sessions. The first
        // session whose entry id equals the expanded entry's id, parsed as an int, is shown. A
        // non-numeric id would throw NumberFormatException. A failed status call shows the error
        // and then finishes the activity.
        PRestService.getParkerStatus(response -> {
            if (Session.getParkedSessions() != null) {
                for (PSession parkedSession : Session.getParkedSessions()) {
                    if (parkedSession.getEntryId().intValue() == Integer.parseInt(currentExpandedObject.getId())) {
                        showSession(parkedSession);
                        break;
                    }
                }
            }
        }, error -> ViewUtils.showApiErrorMessage(error, this::finish));
    }

    private void showSession(PSession pSession) {
        runOnUiThread(() -> {
            // Finds the adapter position of the expanded entry so its row view can be reached.
            int foundPosition = parkerHistoryListAdapter.getPositionByEntryId(currentExpandedObject.getId());

            int firstVisible = parkerHistoryListView.getFirstVisiblePosition();
            // activeCount is the last visible position. With first visible 4 and 6 child views,
            // positions 4 to 9 are on screen.
            int activeCount = parkerHistoryListView.getChildCount() + firstVisible - 1;

            if (foundPosition >= firstVisible && foundPosition <= activeCount) {
                // On-screen rows are reached through the list's child views, offset by
                // firstVisible. Off-screen rows are built fresh by getView with no view to reuse,
                // and that view is not attached to the list.
                cancelSessionBtn = (Button) parkerHistoryListView.getChildAt(foundPosition - firstVisible).findViewById(R.id.cancel_session);
            } else {
                cancelSessionBtn = (Button) parkerHistoryListAdapter.getView(foundPosition, null, parkerHistoryListView).findViewById(R.id.cancel_session);
            }

            if (cancelSessionBtn != null) {
                // The button shows only while elapsed parking time has not passed the zone grace
                // time and the entry's operator enables session fixes. With grace 300 s and
                // duration 120 s, the timer gets 180 s, or 180000 ms.
                boolean showTimer = (pSession.getParkingDurationInSeconds().intValue() <= pSession.getZoneGraceTimeInSecs().intValue()) && currentExpandedObject.getOperatorSettings().isSessionFixEnabled();

                if (showTimer) {
                    currentSelectedSession = pSession;
                    cancelSessionBtn.setVisibility(View.VISIBLE);
                    initTimer((pSession.getZoneGraceTimeInSecs().intValue() - pSession.getParkingDurationInSeconds().intValue()) * MILLISECONDS_IN_SECOND);
                } else {
                    cancelSessionBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initTimer(int duration) {
        // Cancelling any earlier timer keeps a single countdown writing to the button.
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        // Ticks once per second for the given number of milliseconds.
        durationTimer = new CountDownTimer(duration, MILLISECONDS_IN_SECOND) {

            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 185000 ms left gives 185 % 60 = 5 seconds and 3 minutes, shown as
                // "03:05". Minutes wrap at 60, so hours are not shown.
                int seconds = (int) (millisUntilFinished / MILLISECONDS_IN_SECOND) % 60;
                int minutes = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60) % 60));

                cancelSessionBtn.setText(Strings.get(R.string.sa_grace_button, (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds));
            }

            @Override
            public void onFinish() {
                // When the grace time runs out, cancelling is no longer offered.
                cancelSessionBtn.setVisibility(View.GONE);
            }
        };
        durationTimer.start();
    }

    public void onCancelSession(View view) {
        // Asks for confirmation first; only OK calls cancelParking, and the cancel choice has no
        // action.
        ViewUtils.alertOkCancel(this,
                Strings.get(R.string.sa_parking_cancelled_confirm_title),
                Strings.get(R.string.sa_parking_cancelled_confirm_message),
                this::cancelParking, null);
    }

    final void cancelParking() {
        showSpinner(Strings.get(R.string.ph_cancel_parking));
        // The stop request runs on a new thread, and its response is parsed there.
        new Thread(() -> parseCancelResponse(PRestService.stopParking(currentExpandedObject.getId()))).start();
    }

    private void parseCancelResponse(PResponse response) {
        hideSpinner();
        try {
            JSONObject jsonResponse = response.response;
            // Only status 200 counts as success. After the user dismisses the success message, the
            // countdown stops, the session is dropped from the cached parked sessions, and the app
            // routes from the root to the zone entry screen.
            if (jsonResponse != null && jsonResponse.getInt("status") == 200) {
                ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.ph_cancel_parking_success_title), Strings.get(R.string.ph_cancel_parking_success_message), () -> {
                    durationTimer.cancel();
                    Session.getParkedSessions().remove(currentSelectedSession);
                    Router.goFromRoot(ViewUtils.getZoneEntryIntent());
                });
            } else {
                // Any other status, or a null body, shows the cancel-failure message.
                ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.zcp_startparking_error_title), Strings.get(R.string.ph_cancel_parking_failure_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }
}
