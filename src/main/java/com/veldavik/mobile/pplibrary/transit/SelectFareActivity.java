/*
 * Fetches the operator's fares on a background thread, then builds one button per fare through
 * FareBuilder, which reports taps back through onFareButtonClick. Choosing a fare stores it in
 * Session with the zone cleared, then opens SelectTicketActivity and closes this screen. A single
 * fare is chosen automatically. No fares, a failed request or unreadable data shows an error alert
 * whose callback is navigateBack.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.FareBuilder;
import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFareActivity extends PActivity
    implements FareBuilder.FareButtonAction
{

    /**
     * Built with this activity; buildFareButtons fills R.id.faresView from the fares list and
     * calls back into onFareButtonClick.
     */
    private final FareBuilder fareBuilder = new FareBuilder(this);

    /**
     * Fares from the last response. It stays null when the body is missing and is set to null when
     * parsing throws. It is empty when the status is not 200 or the data array is empty.
     */
    private ArrayList<PTFare> fares;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fare);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Exactly one of the menu icon and the back button is shown, depending on whether this is
        // the only transit method.
        setMenuEnabled(MobileApp.getOperatorSettings().isOnlyTransitMethodEnabled());

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        getFares();
    }

    private void getFares()
    {
        showSpinner(Strings.get("transit_fetching_fares"));
        new Thread(() -> {
            // Call service
            PResponse pResponse = PRestService.callApiFunction("transit/getfares", new HashMap<String, String>());
            // Parse service
            parseResponse(pResponse);
        }).start();
    }

    private void parseResponse(PResponse response) {
        // Parsing is posted to the UI thread, so fares and the views change on one thread. Each
        // branch ends in displayFares, which hides the spinner.
        runOnUiThread(() -> {
            JSONObject json = response.response;
            if (json != null) {
                fares = new ArrayList<>();
                try {
                    int status = json.getInt("status");
                    switch (status) {
                        case 200: {
                            JSONArray jsonValues = json.getJSONArray("data");
                            if (jsonValues.length() > 0) {
                                for (int i = 0; i < jsonValues.length(); i++) {
                                    // optJSONObject gives null for an entry that is not an object,
                                    // and that null is passed to PTFare as is.
                                    JSONObject jsonTicketType= jsonValues.optJSONObject(i);
                                    PTFare fare = new PTFare(jsonTicketType);
                                    fares.add(fare);
                                }
                            }
                            displayFares();

                        }
                        break;
                        default:
                            displayFares();
                            break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    fares = null;
                    displayFares();
                }
            } else {
                displayFares();
            }
        });
    }

    private void displayFares()
    {
        hideSpinner();

        fareBuilder.buildFareButtons(fares, R.id.faresView, this);

        // If only 1 fare, then go to tickets
        if(fares != null && fares.size() == 1) {
            onFareButtonClick(null, fares.get(0));
        }

        // Covers both null and empty lists. For example, status 404 gives an empty list and shows
        // the alert, whose callback navigates back.
        if(fares == null || fares.size() == 0) {
            ViewUtils.alert(
                    this,
                    Strings.get("transit_fares_error"),
                    Strings.get("transit_fares_error"),
                    this::navigateBack);
        }
    }


    @Override
    public void onFareButtonClick(View view, PTFare fare)
    {
        // view is null when this is called from the single-fare shortcut. Any stored zone is reset
        // before the new fare is saved.
        Session.setZone(null);
        Session.setFare(fare);
        startActivity(new Intent(SelectFareActivity.this, SelectTicketActivity.class));
        finish();
    }

}
