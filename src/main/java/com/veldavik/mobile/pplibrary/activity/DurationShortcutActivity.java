/*
 * Shows the zone's rate shortcuts as buttons so the user can pick a preset duration for a new
 * parking session or an extension. initComponents loads the session by parkerentryid and builds
 * the header from the zone and the plate or space. displayShortcuts then fills the button list
 * from Session.getShortcuts. A tap hands the shortcut to RateShortcutUtils.selectShortcut, back
 * cancels the quote, and openPermits switches to the permit screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PShortcut;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class DurationShortcutActivity extends PActivity {

    private PSession currentSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration_shortcut);
        setupUI(findViewById(R.id.parent));
        initComponents();
        ViewUtils.launchQuestionnaireFlowIfNecessary(currentSession);
    }

    @Override
    public void navigateBack() {
        ParkingSessionUtils.cancelQuote(currentSession);
    }

    private void initComponents() {
        int parkerEntryId = activityParams.getInt("parkerentryid", 0);
        currentSession = ParkingSessionUtils.getSessionById(parkerEntryId);
        String headerText;
        TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
        TextView headerView = (TextView) findViewById(R.id.durationHeader);
        // Extensions use a fixed label; new sessions build one from zone and vehicle details held
        // in Session.
        if( currentSession != null) {
            headerText = Strings.get(R.string.dsw_select_duration_label_extend);
            viewHeader.setText(Strings.get(R.string.dsw_selection_duration_extend_title));
        }else {
            viewHeader.setText(Strings.get(R.string.dsw_selection_duration_title));

            String zoneLabel;
            // The parent zone takes precedence over the zone. A display field of "name" shows the
            // name alone; any other value prefixes the number, for example "101, Main St".
            if ( Session.getParentZone() != null ) {
                if ( ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name") ) {
                    zoneLabel = Session.getParentZone().getName();
                } else {
                    zoneLabel = Session.getParentZone().getZoneNumber() + ", " + Session.getParentZone().getName();
                }
            } else {
                if ( ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name") ) {
                    zoneLabel = Session.getZone().getName();
                } else {
                    zoneLabel = Session.getZone().getZoneNumber() + ", " + Session.getZone().getName();
                }
            }

            String plateNumberLabel;
            // Zone type "2" is labelled by space number, and every other type by plate state and
            // number.
            if (Session.getZone().getZoneTypeId().equals("2")) {
                plateNumberLabel = Strings.get(R.string.dsw_space) + " " + Session.getSpaceNumber();
            } else {
                plateNumberLabel = Strings.get(R.string.dsw_plate) + " " + Session.getLicensePlateState() + " " + Session.getLicensePlateNumber();
            }

            headerText = Strings.get(R.string.dsw_select_duration_label_display, zoneLabel, plateNumberLabel);
        }

        headerView.setText(headerText);
        displayShortcuts();
    }

    private void displayShortcuts() {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout rateShortcutsView = (LinearLayout) findViewById(R.id.rateShortcutsView);

        if ( rateShortcutsView != null) {
            // Clearing first keeps the list to the current shortcuts if it is rebuilt.
            rateShortcutsView.removeAllViews();

            for (PShortcut shortcut : Session.getShortcuts()) {

                View view = inflater.inflate(R.layout.shortcut_zone_item, null);

                Button shortcutButton = (Button) view.findViewById(R.id.shortcutButton);
                shortcutButton.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
                // Each listener captures its own loop shortcut, so a tap selects the shortcut
                // shown on that button.
                shortcutButton.setOnClickListener(v -> {
                    RateShortcutUtils.selectShortcut(shortcut,currentSession);
                });
                shortcutButton.setText(shortcut.getFullName());

                // ADD THE ROW TO THE LAYOUT
                rateShortcutsView.addView(view);
            }
        }
        TextView convenienceText = (TextView) findViewById(R.id.convFeeWaiverText);
        // RateShortcutUtils decides whether the fee-waiver text shows; the threshold itself is
        // read from the zone.
        if(RateShortcutUtils.shouldConvenienceFeeWaiveOnThreshold()) {

            convenienceText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(Session.getZone().getConvinenceFeeThresholdMinutes())));
            convenienceText.setVisibility(View.VISIBLE);
        }else{
            convenienceText.setVisibility(View.GONE);
        }
        // The permit button is only ever made visible here; otherwise it keeps its layout
        // visibility.
        if(RateShortcutUtils.shouldShowPermitShorcut(currentSession != null)) {
            findViewById(R.id.permitButton).setVisibility(View.VISIBLE);
        }
    }


    public void openPermits(View view) {
        Intent i = new Intent(this, PermitActivity.class);
        i.putExtra("fromParkingFlow", true);
        // The subdomain extra is added only when the zone has permit options.
        if (Session.getZone().getPermitOptions() != null) {
            i.putExtra("subdomain", Session.getZone().getPermitOptions().getSubdomain());
        }
        startActivity(i);
        // finish removes this screen from the back stack, so going back from permits does not
        // return here.
        finish();
    }
}
