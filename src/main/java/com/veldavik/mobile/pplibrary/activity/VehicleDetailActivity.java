/*
 * Shows one vehicle, received as JSON in the "vehicleJsonData" activity param, and lets the user
 * change its fast pass enrollment, edit it or delete it. initComponents parses that JSON into the
 * vehicle field, which every later action reads. The "fastPassFlow" param picks the controls: the
 * fast pass toggle alone, or the update and delete buttons. Toggling and confirmed deletion call
 * PRestService with a spinner shown until either callback runs. Editing goes to
 * VehicleUpdateActivity for a result, and onActivityResult swaps in the returned vehicle.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailActivity extends PActivity {

    private PVehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_detail);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        try {
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the JSON can't be parsed the screen is left at once; the return is needed because
            // vehicle is still null and each line below would dereference it.
            navigateBack();

            return;
        }

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);

        // The toggle is shown only in the fast pass flow, and the update and delete buttons only
        // outside it, so each flow sees one set of controls.
        setViewVisibility(fastPassToggleSetting, activityParams.getBoolean("fastPassFlow", false));

        fastPassToggleSetting.getToggleSwitch().setEnabled(vehicle.isEnrolledInFastPass());
        fastPassToggleSetting.getToggleSwitch().setOnToggleCallback(enabled -> updateVehicleFastPassEnrollment(enabled));

        setViewVisibility(findViewById(R.id.updateVehicleBtn), !activityParams.getBoolean("fastPassFlow", false));
        setViewVisibility(findViewById(R.id.deleteVehicleBtn), !activityParams.getBoolean("fastPassFlow", false));

        ((TextView)findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
    }

    final void updateVehicleFastPassEnrollment(final boolean enroll) {
        showSpinner(Strings.get(R.string.zco_updating));

        // The request carries the vehicle's id and current name along with the flag, sent as "1"
        // to enroll and "0" to withdraw.
        PRestService.updateParkerVehicle(new HashMap<String, String>() {{
            put("vehicleId", vehicle.getId());
            put("friendlyName", vehicle.getName());
            put("fastPassEnabled", enroll ? "1" : "0");
        }}, result -> {
            hideSpinner();

            // On success the app moves to FastPassActivity through Router.goFromRoot instead of
            // returning to the previous screen.
            Router.goFromRoot(FastPassActivity.class);
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    final void deleteVehicle() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.deleteParkerVehicle(vehicle.getId(),
                result -> {
                    hideSpinner();
                    // On success the screen closes; when it was opened from VehicleListActivity,
                    // that screen's onResume reloads the list.
                    navigateBack();
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    public void onUpdateButtonClick(View v) {
        Router.goForResult(VehicleUpdateActivity.class, SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {{
            put("vehicleJsonData", vehicle.getJsonData());
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the result code equals UPDATE_VEHICLE, the returned "vehicleJsonData" extra
        // replaces the held vehicle and the shown name is refreshed.
        if (resultCode == SessionHelper.UPDATE_VEHICLE) {
            try {
                vehicle = new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData")));

                setViewText(findViewById(R.id.vehicleName), vehicle.getFullName());
            } catch (JSONException e) {
                // A parse failure keeps the previous vehicle and name.
                e.printStackTrace();
            }
        }
    }

    public void onDeleteButtonClick(View v) {
        // Deletion runs only from the dialog's positive button; the negative action is null.
        PDialog deleteConfirmDialog = new PDialog(this,
                Strings.get(R.string.vda_delete_vehicle_title),
                Strings.get(R.string.vda_delete_vehicle_message),
                () -> deleteVehicle(), null);

        deleteConfirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
        deleteConfirmDialog.setNegativeButtonText(Strings.get(R.string.no));

        deleteConfirmDialog.show();
    }

    public void onPrivacyClick(View v) {
        Router.go(PrivacyActivity.class);
    }
}
