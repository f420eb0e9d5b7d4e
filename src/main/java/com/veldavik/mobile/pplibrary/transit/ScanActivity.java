/*
 * Runs the ZXing barcode scanner, then fetches the operator's fares on a background thread and
 * looks for one whose id equals the scanned text. A match is stored in Session with the zone
 * cleared, and SelectTicketActivity opens while this screen closes. With no match an alert is
 * shown and the screen stays up, so the rider can scan again.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "scan" transit method: the camera reads the code posted at the stop, which holds a fare id.
 * The fare is looked up among the operator's fares and the ticket choice follows, as after
 * SelectFareActivity.
 */
public class ScanActivity extends PActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_scan);
        setupUI(findViewById(R.id.parent));

        // As the only method the scan screen is a menu destination; otherwise it goes back to the
        // method choice.
        setMenuEnabled(MobileApp.getOperatorSettings().isOnlyTransitMethodEnabled());
        // menuEnabled is the field just set by setMenuEnabled; exactly one of the menu icon and
        // the back button is shown.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        // The scanner opens by itself only on first creation, so a recreated screen does not
        // launch it a second time.
        if (savedInstanceState == null) {
            startScan();
        }
    }

    public void onScanButtonClick(View v) {
        startScan();
    }

    private void startScan() {
        new IntentIntegrator(this)
                .setPrompt(Strings.get(R.string.transit_scan_prompt))
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that are not the scanner's, so those go to
        // the superclass instead.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled scan leaves this screen up, with its button to scan again.
        if (result.getContents() != null) {
            // Surrounding whitespace is trimmed, so a scanned " 12 " matches fare id "12".
            findFare(result.getContents().trim());
        }
    }

    private void findFare(final String fareId)
    {
        showSpinner(Strings.get(R.string.transit_fetching_fares));
        // The network call runs off the main thread, and its response is parsed on that same
        // worker thread.
        new Thread(() -> parseFaresResponse(PRestService.callApiFunction("transit/getfares", new HashMap<>()), fareId)).start();
    }

    private void parseFaresResponse(PResponse response, String fareId) {
        hideSpinner();
        JSONObject json = response.response;
        try {
            // A missing body or any status other than 200 shows the API error and stops. JSON
            // errors while reading the fares fall to the catch below and show the same message.
            if (json == null || json.getInt("status") != 200) {
                ViewUtils.showApiErrorMessage(json);
                return;
            }
            JSONArray fares = json.getJSONArray("data");
            for (int i = 0; i < fares.length(); i++) {
                PTFare fare = new PTFare(fares.getJSONObject(i));
                // The first fare whose id equals the scanned text wins, and later duplicates are
                // ignored. The Session updates and navigation are posted to the UI thread.
                if (fareId.equals(fare.getId())) {
                    runOnUiThread(() -> {
                        Session.setZone(null);
                        Session.setFare(fare);
                        startActivity(new Intent(ScanActivity.this, SelectTicketActivity.class));
                        finish();
                    });
                    return;
                }
            }
            ViewUtils.alert(this, Strings.get(R.string.transit_scan_invalid_title), Strings.get(R.string.transit_scan_invalid_message));
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage(json);
        }
    }
}
