/*
 * Lets the user choose a country from a server-supplied list, preselecting the one that matches
 * the device locale. On create it fetches the countries asynchronously, parses the response's
 * "data" array into the shared list, then binds the spinner and reveals the form on the UI thread.
 * Pressing continue stores the chosen ISO code and reloads operator settings, passing
 * getServerStrings as the callback. Once the strings request finishes, navigateForward picks the
 * next screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectionActivity extends PActivity {

    /**
     * Filled by the getCountries callback and used as the adapter's backing list, so it holds
     * entries before the spinner is bound.
     */
    private final ArrayList<PCountry> countries = new ArrayList<>();

    private Spinner countrySpinner;
    /**
     * Both this and countrySpinner stay null until the countries response has been handled on the
     * UI thread, and onContinueClick reads both.
     */
    private CustomArrayAdapter<PCountry> countryAdapter;

    /*** LIFECYCLE ***/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void navigateForward(){
        // A valid non-Facebook account takes priority over the informational-flow setting;
        // WelcomeActivity is the fallback when neither applies.
        if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    /*** INITIAL METHODS ***/

    private void initComponents() {
        PRestService.getCountries(response -> {
            try {
                JSONArray countriesJA = response.getJSONArray("data");

                for (int i = 0; i < countriesJA.length(); i++) {
                    countries.add(new PCountry(countriesJA.getJSONObject(i)));
                }

                // Android views must be updated on the main thread, so the spinner binding is
                // posted there from the network callback.
                runOnUiThread(() -> {
                    countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
                    countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, countries, o -> o.getName(), o -> o.getName());
                    countrySpinner.setAdapter(countryAdapter);

                    setViewVisibility(findViewById(R.id.formContainer), true);

                    // The first case-insensitive match wins, e.g. locale code "de" selects a
                    // country whose ISO code is "DE"; with no match the spinner keeps its default
                    // position.
                    for (PCountry country : countries) {
                        if (LocaleUtils.getCountryCode().equalsIgnoreCase(country.getIsoCode())) {
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                            break;
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    /*** SUBMIT FORM METHODS ***/

    public void onContinueClick(View view) {
        AppData.setString("COUNTRY_ISO_CODE", countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode());
        Whitelabel.loadOperatorSettings(this::getServerStrings);
    }

    /*** HELPER METHODS ***/

    final void getServerStrings() {
        showSpinner(Strings.get(R.string.loading));

        // Success and the first error callback both hide the loader and navigate onward; only the
        // last callback shows an error and keeps the user on this screen.
        PRestService.getStrings(new HashMap<String, String>(){{put("version","0.0");}}, result -> {
            hideSpinner();
            navigateForward();
        }, error -> {
            hideSpinner();
            navigateForward();
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

}
