/*
 * Lets the user add a vehicle by plate, an optional state and a friendly name, and saves it
 * through PRestService.saveParkerVehicle. The activityParams flags choose the mode: "paymentFlow"
 * shows zone info and, after a save, selects the new vehicle for the parking session.
 * "fastPassFlow" enables the fast pass switch and routes to FastPassActivity afterwards; without
 * either flag the activity finishes with RESULT_OK. Operator settings decide whether the fast pass
 * row, the stacked-characters help link and the state spinner appear, and the state list is
 * fetched from the server only when the spinner is shown. The save button is disabled while a save
 * is pending and enabled again on empty input, on failure and on resume.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.underscore.U;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleAddActivity extends PActivity {
    private EditText lpnField;
    private Spinner stateSpinner;

    private CustomArrayAdapter<String> stateAdapter;
    /**
     * Filled by getStates from the server response; the adapter wraps this same list, and indexOf
     * on it picks the initial selection.
     */
    private final List<String> states = new ArrayList<>();

    private EditText vehicleNameField;
    private ToggleSwitch fastPassToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_add);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enables the button each time the activity comes back to the foreground, since
        // onSaveButtonClick disables it and the success paths of saveData do not enable it again.
        setViewEnabled(findViewById(R.id.saveVehicleButton), true);
    }

    @SuppressLint("DefaultLocale")
    private void initComponents() {
        vehicleNameField = findViewById(R.id.vehicleFriendlyName);

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The row is visible only when the operator has fast pass enabled and this is not the
        // payment flow.
        setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled() && !activityParams.getBoolean("paymentFlow", false));

        fastPassToggleSwitch = fastPassToggleSetting.getToggleSwitch();
        // saveData later reads isEnabled() of this switch back as the fast pass value sent to the
        // server, so this line sets what gets saved.
        fastPassToggleSwitch.setEnabled(activityParams.getBoolean("fastPassFlow", false));

        if (activityParams.getBoolean("paymentFlow", false)) {
            if (Session.getZone() != null) {
                // Guarded because Session may hold no zone; the info view is still shown in that
                // case, just without text set here.
                ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfo), Session.getZone().getInfo());
            }
            findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saveVehicleButton)).setText(Strings.get(R.string.save_and_continue));
        }

        lpnField = findViewById(R.id.lpnBox);
        lpnField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(final Editable editable) {
                // Rewrites only when uppercasing changes the text, because setText fires this
                // watcher again; for example "ab1" becomes "AB1", and the second call sees equal
                // strings and stops.
                if (!editable.toString().equals(editable.toString().toUpperCase())) {
                    lpnField.setText(editable.toString().toUpperCase());
                    // setText puts the cursor at the start, so it is moved back to the end so
                    // typing can continue.
                    lpnField.setSelection(lpnField.getText().length());
                }
            }
        });

        if (MobileApp.getOperatorSettings().isLpnHelpOverlayEnabled()) {
            final String linkText = Strings.get(R.string.ask_lpn_stacked_chars_link);
            SpannableString spannableString = new SpannableString(linkText);
            spannableString.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);

            final TextView stackedCharsLink = findViewById(R.id.stackedCharsLink);
            stackedCharsLink.setText(spannableString);
            stackedCharsLink.setVisibility(View.VISIBLE);
        }

        stateSpinner = findViewById(R.id.stateSpinner);

        if (MobileApp.getOperatorSettings().isLicenseStateEnabled()) {
            findViewById(R.id.stateLabel).setVisibility(View.VISIBLE);
            stateSpinner.setVisibility(View.VISIBLE);

            // Fetched only when the state selector is shown; otherwise the spinner stays empty and
            // saveData sends a null state.
            getStates();
        }
    }

    private void getStates() {
        showSpinner(Strings.get(R.string.lpnw_fetching_states));

        PRestService.getStates(new HashMap<String, String>() {{
                                   // The country ISO code from operator settings chooses which
                                   // states the server returns.
                                   put("isoCode", MobileApp.getOperatorSettings().getCountriesStateSelector());
                               }},
                object -> {
                    hideSpinner();
                    try {
                        // Expects a response shaped as data.stateabbreviation, an array of strings
                        // appended in order to the shared list.
                        JSONArray stateAbbreviations = object.getJSONObject("data").optJSONArray("stateabbreviation");
                        for (int i = 0; i < stateAbbreviations.length(); i++) {
                            states.add(stateAbbreviations.getString(i));
                        }

                        stateAdapter = new CustomArrayAdapter<String>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, states);

                        // Attaching the adapter and choosing the selection are posted to the UI
                        // thread, so this callback does not need to run on it.
                        runOnUiThread(() -> {
                            stateSpinner.setAdapter(stateAdapter);

                            // A zone with a non-empty abbreviation overrides the operator default;
                            // for example default X and zone Y selects Y.
                            String selectedState = MobileApp.getOperatorSettings().getDefaultState();
                            if (Session.getZone() != null && !"".equals(Session.getZone().getStateAbbreviation())) {
                                selectedState = Session.getZone().getStateAbbreviation();
                            }

                            int index = states.indexOf(selectedState);
                            // A name missing from the list gives index -1, so the first state is
                            // selected instead.
                            stateSpinner.setSelection(index > -1 ? states.indexOf(selectedState) : 0);
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                object -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(object, Strings.get("lpnw_states_error_title"), Strings.get("lpnw_states_error_message"));
                },
                object -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(object);
                });
    }

    private void saveData() {
        showSpinner(Strings.get(R.string.saving));

        PRestService.saveParkerVehicle(new HashMap<String, String>() {{
            put("lpn", lpnField.getText().toString());
            // A HashMap accepts the null value used when the state selector is turned off.
            put("state", MobileApp.getOperatorSettings().isLicenseStateEnabled() ? stateSpinner.getSelectedItem().toString() : null);
            put("friendlyName", vehicleNameField.getText().toString());

            if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                // The key is sent only when fast pass is enabled for the operator; otherwise the
                // request has no fast pass field.
                put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
            }
        }},
                object -> {
                    hideSpinner();

                    // With paymentFlow set but no zone, control falls through to the fastPassFlow
                    // check and then to finishing with RESULT_OK.
                    if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                        try {
                            JSONArray parkerVehicles = object.getJSONObject("data").getJSONArray("vehicles");
                            // The last entry of the returned vehicles array is taken as the
                            // vehicle just saved and wrapped as a PVehicle.
                            PVehicle newVehicle = new PVehicle(U.last(JSONUtils.jsonArrayToList(parkerVehicles)));

                            ParkingSessionUtils.selectVehicle(newVehicle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    } else if (activityParams.getBoolean("fastPassFlow", false)) {
                        Router.goFromRoot(FastPassActivity.class);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                object -> {
                    hideSpinner();
                    // The button is enabled again so the user can retry after the error message.
                    setViewEnabled(findViewById(R.id.saveVehicleButton), true);
                    ViewUtils.showApiErrorMessage(object);
                });
    }

    public void onSaveButtonClick(View v) {
        // Disabled first so repeated taps cannot start a second save while one is pending.
        setViewEnabled(findViewById(R.id.saveVehicleButton), false);

        // Only an empty plate is rejected; text made only of spaces passes, and letters are
        // already uppercase through the watcher.
        if (!lpnField.getText().toString().equals("")) {
            saveData();
        } else {
            ViewUtils.alert(this,
                    Strings.get(R.string.lpnw_error_title),
                    Strings.get(R.string.vehicle_enter_valid_lpn));

            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        }
    }

    public void onPrivacyClick(View v) {
        Router.go(PrivacyActivity.class);
    }
}
