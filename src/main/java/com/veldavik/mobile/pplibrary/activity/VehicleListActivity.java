/*
 * Lists the parker's vehicles and works in one of three modes chosen by activity params: the
 * payment flow, the fast pass flow, or plain vehicle management. The vehicles are fetched from the
 * server on every resume, so the list reflects changes made on screens opened from here. In the
 * payment flow with a zone set, the header and labels describe the zone and tapping a vehicle
 * hands it to ParkingSessionUtils. In every other case a tap opens VehicleDetailActivity with the
 * vehicle's JSON and the fast pass flag. The add button passes both flags on to
 * VehicleAddActivity.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PVehicleListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends PActivity {

    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_list);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here, not in onCreate, reloads the list each time the user returns from the add,
        // detail or update screens.
        loadVehicles();
    }

    private void initComponents() {
        // The menu is enabled only in plain management, when neither "paymentFlow" nor
        // "fastPassFlow" is true.
        setMenuEnabled(!activityParams.getBoolean("paymentFlow", false) && !activityParams.getBoolean("fastPassFlow", false));

        // The back button and the menu icon are shown in opposite cases, so each mode shows one of
        // them.
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        if (activityParams.getBoolean("paymentFlow", false)) {
            // Without a zone, only the header changes and the zone label and info views keep their
            // layout state.
            if (Session.getZone() != null) {
                TextView vehicleListLabel = findViewById(R.id.vehicleListLabel);

                vehicleListLabel.setText(Strings.get(R.string.vm_choose_vehicle_zone_2,
                        Session.getZone().getZoneNumber(),
                        Session.getZone().getName()));

                vehicleListLabel.setVisibility(View.VISIBLE);

                ViewUtils.setTextWithMarkdownLinks(
                        (TextView)findViewById(R.id.zoneInfo),
                        Session.getZone().getInfo());

                findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
            }

            ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_select_page_title));
        } else {
            ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_management_page_title));
        }

        AutoSizeListView vehicleList = findViewById(R.id.vehicleList);
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.vehicle_list_item);

        vehicleList.setAdapter(vehicleListAdapter);
        vehicleList.setOnItemClickListener((parent, view, position, id) -> {
            final PVehicle selectedVehicle = vehicleListAdapter.getItem(position);

            // The zone is checked again at tap time, so a payment flow without a zone opens the
            // detail screen like the other modes.
            if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                ParkingSessionUtils.selectVehicle(selectedVehicle);
            } else {
                Router.go(VehicleDetailActivity.class, new HashMap<String, Object>() {{
                    put("vehicleJsonData", selectedVehicle.getJsonData());
                    put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                }});
            }
        });
    }

    private void loadVehicles() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(result -> {
            hideSpinner();

            // clear and addAll are both posted to the UI thread in that order, so the new vehicles
            // replace the old ones instead of being appended.
            runOnUiThread(() -> vehicleListAdapter.clear());

            // Vehicles are collected into a separate list first; if any entry fails to parse, none
            // are added and the list stays empty.
            final ArrayList<PVehicle> vehicles = new ArrayList<>();

            try {
                // The response must hold a "data" object with a "vehicles" array; a missing key
                // throws JSONException like a bad entry.
                JSONArray vehiclesArray = result.getJSONObject("data").getJSONArray("vehicles");

                for (int i = 0; i < vehiclesArray.length(); i++) {
                    vehicles.add(new PVehicle(vehiclesArray.getJSONObject(i)));
                }

                runOnUiThread(() -> vehicleListAdapter.addAll(vehicles));
            } catch (JSONException e) {
                e.printStackTrace();
                // Parse errors get the generic API error message, since there is no error object
                // to show.
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    public void onNewVehicleButtonClick(View v) {
        Router.go(VehicleAddActivity.class, new HashMap<String, Object>() {{
            // Both flags are passed on so the add screen keeps the same flow.
            put("paymentFlow", activityParams.getBoolean("paymentFlow", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
        }});
    }
}
