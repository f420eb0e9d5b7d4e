/*
 * Loads a vehicle from the JSON string passed to the activity, shows its full and friendly names,
 * and shows the fast-pass setting only when the operator enables it. The update button asks for
 * confirmation before sending the edited name (and the fast-pass flag when that feature is on) to
 * the server. On success it finds the same vehicle in the returned list and routes back with that
 * vehicle's JSON. A server failure only hides the spinner and shows an error.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleUpdateActivity extends PActivity {

    /**
     * Parsed once in initComponents; its id is later used both in the update request and to pick
     * the matching vehicle out of the server response.
     */
    private PVehicle vehicle;
    private EditText vehicleNameTextBox;
    private ToggleSwitch fastPassToggleSwitch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_update);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        try {
            // activityParams must carry "vehicleJsonData"; if it does not parse, the activity goes
            // back and returns early so no view is filled from a null vehicle.
            this.vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack();
            return;
        }
        ((TextView) findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
        ((PPTextView) findViewById(R.id.vehicleNameLabel)).setText(Strings.get(R.string.vehicle_name));
        vehicleNameTextBox = (EditText) findViewById(R.id.vehicleFriendlyNameBox);
        vehicleNameTextBox.setText(vehicle.getName());

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled());
        fastPassToggleSwitch = fastPassToggleSetting.getToggleSwitch();
        // The switch's enabled state starts from the vehicle's enrollment and is the value read
        // back as "fastPassEnabled" on update.
        fastPassToggleSwitch.setEnabled(vehicle.isEnrolledInFastPass());
    }

    public void onUpdateButtonClick(View v) {
        PDialog pDialog = new PDialog(this, Strings.get(R.string.vua_update_vehicle_title),
                Strings.get(R.string.vua_update_vehicle_message),
                () -> {
                    showSpinner(Strings.get(R.string.zco_updating));
                    // The request always carries the vehicle id and the text currently in the name
                    // box, even if unchanged.
                    PRestService.updateParkerVehicle(new HashMap<String, String>() {{
                        put("vehicleId", vehicle.getId());
                        put("friendlyName", vehicleNameTextBox.getText().toString());
                        // Same operator check as the visibility in initComponents, so the flag is
                        // sent only when the setting was shown; true becomes "1", false "0".
                        if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                            put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
                        }
                    }}, response -> {
                        hideSpinner();
                        try {
                            // The response holds the parker's vehicle list, not just the edited
                            // one, so it is searched by id.
                            JSONArray vehicles = response.optJSONObject("data").getJSONArray("vehicles");
                            for (int i = 0; i < vehicles.length(); i++) {
                                JSONObject vehicle = vehicles.getJSONObject(i);
                                if (this.vehicle.getId().equals(vehicle.getString("id"))) {
                                    // Returns the updated vehicle under the same "vehicleJsonData"
                                    // key this activity reads on open; if no id matches, the loop
                                    // ends and the screen stays open with no message.
                                    Router.back(SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {{
                                        put("vehicleJsonData", vehicle.toString());
                                    }});
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    }, failResponse -> {
                        hideSpinner();
                        ViewUtils.showApiErrorMessage(failResponse);
                    });
                }, null);
        pDialog.setPositiveButtonText(Strings.get(R.string.yes));
        pDialog.setNegativeButtonText(Strings.get(R.string.no));
        pDialog.show();
    }

    public void onPrivacyClick(View v) {
        Router.go(PrivacyActivity.class);
    }

}
