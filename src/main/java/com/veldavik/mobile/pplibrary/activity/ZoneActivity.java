/*
 * Lets the user type or pick a parking zone, checks it with the server, and then either moves on
 * in the parking flow or shows the zone's info. initComponents sets up the input box and builds
 * recent-zone rows from stored JSON. Both the buttons and taps on recent rows lead to checkZone,
 * which stores the zone in Session before deciding where to go. When the operator enables the
 * expired timer, onStart fetches parker history into a map and starts a runnable that relabels
 * recent rows once a second. That runnable reads recentZonesContainer and parkerHistory and does
 * nothing until both are set.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.github.underscore.U;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PParkerHistory;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends PActivity {
    /**
     * Read by submitInput; a tap on a recent row overwrites its text before the check runs.
     */
    private EditText zoneTextBox;
    /**
     * Assigned only in listRecentZones, so it stays null when no recent zones are stored, and the
     * timer then skips its work.
     */
    private LinearLayout recentZonesContainer;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the activity, and the
     * timer's view updates run there.
     */
    private Handler recentZonesExpiredTimerHandler = new Handler();
    /**
     * Stays null until startRecentZonesExpiredTimer runs, which happens only when the
     * expired-timer setting is on.
     */
    private Runnable recentZonesExpiredTimerRunnable;
    /**
     * Maps a zone or space identifier to an exit time string. It stays null until the history
     * request succeeds.
     */
    private HashMap<String, String> parkerHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the history fetch and the timer together, and does this again on each start while
        // the operator setting is on.
        if(Whitelabel.getOperatorSettings().isEnabled("recent_zones_expired_timer_enabled")) {
            startRecentZonesExpiredTimer();
            getParkerHistory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single pending callback. onStart has already posted one,
        // so without the remove two chains would run and the labels would update twice a second.
        if (recentZonesExpiredTimerRunnable != null) {
            recentZonesExpiredTimerHandler.removeCallbacks(recentZonesExpiredTimerRunnable);
            recentZonesExpiredTimerHandler.postDelayed(recentZonesExpiredTimerRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the chain while the screen is in the background; onResume posts it again.
        recentZonesExpiredTimerHandler.removeCallbacks(recentZonesExpiredTimerRunnable);
    }

    private void initComponents() {
        // Opened from the home screen, the menu icon is hidden and the back arrow is shown
        // instead.
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        zoneTextBox = (EditText) findViewById(R.id.zoneTextBox);
        // Uses a phone keypad unless the operator allows alphanumeric zones, in which case it uses
        // a full text keyboard.
        zoneTextBox.setInputType(!MobileApp.getOperatorSettings().getAlphanumericZones() ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);

        if (AppData.has("RECENT_ZONES")) listRecentZones();

        // The dialog's callback sets DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG, after which later screens
        // skip the tutorial.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled") && !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) showZoneEntryTutorialDialog();
    }

    public void onNextButtonClick(View view) {
        // Both buttons go through submitInput; the flag only decides what checkZone does after a
        // successful check.
        submitInput(true);
    }

    public void onInfoButtonClick(View view) {
       submitInput(false);
    }

    private void submitInput(boolean fromNextButton) {
        // Empty input sends no request; it refocuses the box and shows an explanatory dialog
        // instead.
        if (zoneTextBox.getText().length() > 0) {
            this.checkZone(zoneTextBox.getText().toString(), fromNextButton);
        } else {
            setFocusShowKeyboard(zoneTextBox);
            new PDialog(this, Strings.get(R.string.zw_empty_title), Strings.get(R.string.zw_empty_message), null).show();
        }
    }

    private void checkZone(final String zoneNumber, final boolean fromNextButton) {
        // The spinner is hidden in both the success and the error callback.
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>(){{put("zoneNumber", zoneNumber);}},
            response -> {
                hideSpinner();

                try {
                    // A missing or malformed "data" object lands in the catch block and shows the
                    // generic API error.
                    PZone zone = new PZone(response.getJSONObject("data"));
                    Session.setZone(zone);
                    // For zone type id "6", the entered text is also kept as the session's space
                    // number.
                    if (zone.getZoneTypeId().equals("6")) Session.setSpaceNumber(zoneNumber);
                    if (fromNextButton) {
                        // Navigation waits for selectZone to call back, so it happens only after
                        // the zone selection has finished.
                        ParkingSessionUtils.selectZone(zone,
                            () -> ParkingSessionUtils.navigateForwardAfterSelectZone()
                        );
                    } else {
                        // A setting value of 1 opens the full info screen; any other value shows
                        // the zone's info text in a dialog.
                        if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                            Router.go(ZoneInfoActivity.class);
                        } else {
                            PDialog dialog = new PDialog(this, Strings.get(R.string.zi_title), zone.getInfo(), null);
                            if (zone.getNonstandardAttributes() != null) {
                                // An override colour of 0 leaves the dialog's default button
                                // colour in place.
                                if (zone.getNonstandardAttributes().getOverrideColor() != 0) dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                            }
                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ViewUtils.showApiErrorMessage();
                }
            },
            response -> {
                hideSpinner();

                ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
            }
        );
    }

    private void listRecentZones() {
        try {
            recentZonesContainer = (LinearLayout) this.findViewById(R.id.recentZonesContainer);
            // Malformed stored JSON is caught at the outer handler, which adds no rows and leaves
            // the section visibility unchanged.
            JSONArray array = new JSONArray(AppData.getString("RECENT_ZONES"));
            // Only the first recent-zones-limit entries become rows; with a limit of 3 and 5
            // stored zones, 3 rows are built. An entry missing zonenumber or zonename is skipped
            // on its own.
            U.forEach((Iterable) U.first(JSONUtils.jsonArrayToList(array), MobileApp.getOperatorSettings().getRecentZonesLimit()), o -> {
                JSONObject item = (JSONObject) o;
                try {
                    PRecentZone recentZone = new PRecentZone(item.getString("zonenumber"), item.getString("zonename"));
                    recentZonesContainer.addView(buildRecentZoneItem(recentZone));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            // Visibility depends on the stored array's length, not on how many rows were actually
            // added.
            setViewVisibility(this.findViewById(R.id.recentZonesView), array.length() > 0);
            // The help image shows when nothing is stored, or always when the operator marks it
            // persistent.
            setViewVisibility(this.findViewById(R.id.zoneHelpImage), array.length() == 0 || MobileApp.getOperatorSettings().isZoneEntryAlternativeImagePersistent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private View buildRecentZoneItem(PRecentZone recentZone) {
        View item = getLayoutInflater().inflate(R.layout.recent_item_row, null);
        TextView recentItemLabel = (TextView) item.findViewById(R.id.recentItemLabel);

        // The arrow image appears only if the white label has a recent-zones arrow.
        setViewVisibility(item.findViewById(R.id.recentZoneItemImage), Whitelabel.hasRecentZonesArrow());

        // Re-align 'Expired 15min ago' label in case there's no recent zones image / arrow displayed at right side.
        if(!Whitelabel.hasRecentZonesArrow()) {
            TextView expiredTimeLabel = item.findViewById(R.id.expiredTimeLabel);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) expiredTimeLabel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expiredTimeLabel.setLayoutParams(layoutParams);
        }

        // The tag always holds the zone number, even when the label shows the name, because the
        // timer uses it as its lookup key.
        item.setTag(recentZone.getNumber());
        // A tap fills the box and runs the same check as the Next button.
        item.setOnClickListener(v -> {
            zoneTextBox.setText(recentZone.getNumber());
            this.checkZone(zoneTextBox.getText().toString(), true);
        });
        // The label shows the name only when the display field is exactly "name"; otherwise it
        // shows the number.
        if (MobileApp.getOperatorSettings().getZoneDisplayField().equals("name")) {
            recentItemLabel.setText(recentZone.getName());
        } else {
            recentItemLabel.setText(recentZone.getNumber());
        }

        return item;
    }

    private void showZoneEntryTutorialDialog() {
        StringBuilder messageBuilder = new StringBuilder();
        // Each optional part is added only if its string resource is present. A point is
        // considered only when the one before it exists, and bottom_2 only when bottom exists.
        messageBuilder.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_top));

        if(Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_1)) {
            // A bullet followed by four spaces, with a blank line before the first point and a
            // single newline between points.
            messageBuilder.append("\n\n").append("\u2022").append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_1));

            if(Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_2)) {
                messageBuilder.append("\n").append("\u2022").append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_2));

                if(Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_3)) {
                    messageBuilder.append("\n").append("\u2022").append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_3));
                }
            }
        }

        if(Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom)) {
            messageBuilder.append("\n\n").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom));

            if(Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom_2)) {
                messageBuilder.append("\n\n").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom_2));
            }
        }

        // The trailing callback records that the tutorial should not appear again.
        PDialog dialog = new PDialog(this, Strings.get(R.string.zone_entry_tutorial_dialog_title), messageBuilder.toString(), null,
            () -> AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG", true)
        );

        dialog.setPositiveButtonText(Strings.get(R.string.ok));
        dialog.setNegativeButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_button_accept_dismiss));
        dialog.setMessageGravity(Gravity.LEFT);
        // Stacked buttons give room for the longer dismiss label.
        dialog.setShouldStackButtons(true);
        dialog.setTitleTextColor(ViewUtils.getColor(this, R.color.zone_entry_tutorial_dialog_title_color));
        dialog.setButtonColor(ViewUtils.getColor(this, R.color.zone_entry_tutorial_dialog_button_color));
        dialog.setImageResourceId(R.drawable.zone_entry_tutorial_image);

        dialog.show();
    }

    private void startRecentZonesExpiredTimer() {
        recentZonesExpiredTimerRunnable = new Runnable() {
            public void run() {
                updateRecentZonesExpiredLabels();
                // Reschedule the same runnable for this timer process to run again in this same thread in a one-second delay after each run.
                recentZonesExpiredTimerHandler.postDelayed(this, 1000);
            }
        };

        // Scheduling the timer for the first time by kick-starting the runnable begin initial process.
        recentZonesExpiredTimerHandler.postDelayed(recentZonesExpiredTimerRunnable, 1000);
    }

    private void updateRecentZonesExpiredLabels() {
        if (parkerHistory != null && recentZonesContainer != null) {
            // Rows with no history entry keep whatever text their expired label already has.
            for (int i = 0; i < recentZonesContainer.getChildCount(); i++) {
                View recentZoneItemView = recentZonesContainer.getChildAt(i);
                TextView recentItemLabel = recentZoneItemView.findViewById(R.id.recentItemLabel);

                if (recentItemLabel != null) {
                    String zoneNumberLabelText = (String) recentZoneItemView.getTag();
                    // History is looked up by the row's stored zone number, so it only matches when
                    // that number equals a key built in getParkerHistory (a zone or space number).
                    String exitTime = parkerHistory.get(zoneNumberLabelText);

                    if (exitTime != null) {
                        // The exit time is a MySQL-style datetime string converted to epoch
                        // milliseconds.
                        long exitTimeMilliseconds = ViewUtils.getDateFromMysqlDateTime(exitTime).getTime();
                        // Integer division truncates. If the exit was 90.7 s ago, this gives 90;
                        // with a 900 s timeout the label shows the elapsed 90 s. Once the value
                        // reaches 900 the label becomes empty, and a future exit time gives a
                        // negative value that also empties it.
                        long secondsSinceExit = (System.currentTimeMillis() - exitTimeMilliseconds) / 1000;
                        long expiredTimeoutInSeconds = Whitelabel.getOperatorSettings().getInt("recent_zones_expired_timeout_in_seconds");
                        boolean showExpiredTimerLabel = (0 < secondsSinceExit) && (secondsSinceExit < expiredTimeoutInSeconds) && parkerHistory.containsKey(zoneNumberLabelText);

                        ((TextView) recentZoneItemView.findViewById(R.id.expiredTimeLabel)).setText(showExpiredTimerLabel ? Strings.get(R.string.recent_zones_expired_timer_label) + ViewUtils.getFormattedElapsedTime(secondsSinceExit) : "");
                    }
                }
            }
        }
    }

    private void getParkerHistory() {
        // The error callback does nothing, so parkerHistory stays null and the timer changes no
        // labels.
        PRestService.getParkerHistory(new HashMap<String, String>(){{ put("isTransit", "0"); }},
            response -> {
                try {
                    List<PParkerHistory> parkerHistoryList = new ArrayList<>();
                    JSONArray jsonParkerHistory = response.getJSONArray("data");
                    for (int i = 0; i < jsonParkerHistory.length(); i++) {
                        parkerHistoryList.add(new PParkerHistory(jsonParkerHistory.getJSONObject(i), false));
                    }
                    // A single HashMap is the accumulator. The first entry per identifier that has
                    // a non-null exit time wins, so later duplicates in the response order are
                    // ignored.
                    this.parkerHistory = Stream.of(parkerHistoryList).reduce(new HashMap<String, String>(),
                            (acc, historyEntry) -> {
                                String historyIdentifier;
                                // Entries for single-space zones are keyed by space number and all
                                // others by zone number, matching the row tags used in
                                // updateRecentZonesExpiredLabels.
                                if(historyEntry.getZoneType().equals("single space")) {
                                    historyIdentifier = historyEntry.getSpaceNumber();
                                } else {
                                    historyIdentifier = historyEntry.getZoneNumber();
                                }

                                if (!acc.containsKey(historyIdentifier) && historyEntry.getExitTimeUTC() != null) {
                                    acc.put(historyIdentifier, historyEntry.getExitTimeUTC());
                                }

                                return acc;
                            }
                    );
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }, response -> {}
        );
    }
}
