/*
 * Edits and saves the parker's name and email. The fields start from values cached in AppData, and
 * onSaveButtonClick checks the email. saveProfile then posts the values on a worker thread, and
 * parseSaveResponse writes them back to AppData only after a status 200 reply. The two launch
 * flags, read once in initComponents, choose the navigation button and whether the request also
 * switches on email receipts. They also decide whether a successful save moves on to the zone cash
 * purchase or shows a confirmation and goes back.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the parker's name and email address. The result is RESULT_OK once the server has saved
 * them. With "enablingEmailReceipts" the save also turns email receipts on; with
 * "whitelabelsignupzonecash" (zone-cash-only sign-up) it continues to the zone cash purchase.
 */
public class ProfileActivity extends PActivity {

    /**
     * Bound in initComponents; onSaveButtonClick reads and trims their text when the parker saves.
     */
    private EditText firstNameTextBox;
    private EditText lastNameTextBox;
    private EditText emailTextBox;
    /**
     * Launch flags read once in initComponents. enablingEmailReceipts adds the receipts parameter
     * to the request and sets the local receipt flag after success. whitelabelSignupZoneCash sends
     * a successful save on to the zone cash purchase.
     */
    private boolean enablingEmailReceipts;
    private boolean whitelabelSignupZoneCash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupUI(findViewById(R.id.parent));
        // Stays the result unless parseSaveResponse gets status 200 and sets RESULT_OK, so leaving
        // before a successful save reports a cancel.
        setResult(RESULT_CANCELED);
        initComponents();
    }

    private void initComponents() {
        enablingEmailReceipts = activityParams.getBoolean("enablingEmailReceipts", false);
        whitelabelSignupZoneCash = activityParams.getBoolean("whitelabelsignupzonecash", false);
        // In the zone-cash-only sign-up this is the landing screen, so it gets the side menu.
        setMenuEnabled(whitelabelSignupZoneCash);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        firstNameTextBox = findViewById(R.id.firstNameTextBox);
        lastNameTextBox = findViewById(R.id.lastNameTextBox);
        emailTextBox = findViewById(R.id.emailTextBox);
        // The values come from the last parker status.
        firstNameTextBox.setText(AppData.getString("USER_FIRST_NAME"));
        lastNameTextBox.setText(AppData.getString("USER_LAST_NAME"));
        emailTextBox.setText(AppData.getString("EMAIL_ADDRESS"));
    }

    /**
     * Only the email is checked: first for being empty, then against the platform's email pattern.
     * The names may be empty and are sent trimmed. Each failed check shows an alert whose callback
     * puts focus and the keyboard back on the email field.
     */
    public void onSaveButtonClick(View view) {
        final String email = emailTextBox.getText().toString().trim();
        if (email.isEmpty()) {
            ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title), Strings.get(R.string.evw_empty_email),
                    () -> setFocusShowKeyboard(emailTextBox));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title), Strings.get(R.string.evw_invalid_format),
                    () -> setFocusShowKeyboard(emailTextBox));
            return;
        }
        saveProfile(firstNameTextBox.getText().toString().trim(), lastNameTextBox.getText().toString().trim(), email);
    }

    private void saveProfile(final String firstName, final String lastName, final String email) {
        hideKeyboard();
        showSpinner(Strings.get(R.string.pfw_saving));
        // The receipts key is only added when enabling them; without the flag the request carries
        // just the three profile fields.
        final HashMap<String, String> params = new HashMap<String, String>() {{
            put(PRestService.JSONKeys.Profile.FIRST_NAME, firstName);
            put(PRestService.JSONKeys.Profile.LAST_NAME, lastName);
            put(PRestService.JSONKeys.Profile.EMAIL, email);
            if (enablingEmailReceipts) {
                put("emailreceipts", "1");
            }
        }};
        // The request is blocking, so it runs on a new thread, and parseSaveResponse is called on
        // that thread with the same values that were sent.
        new Thread(() -> parseSaveResponse(PRestService.updateAccountInfo(params), firstName, lastName, email)).start();
    }

    private void parseSaveResponse(PResponse response, String firstName, String lastName, String email) {
        hideSpinner();
        // A null body, a status other than 200, or a missing or non-numeric status (getInt throws)
        // all end in the API error message, and nothing is cached.
        JSONObject json = response.response;
        try {
            if (json == null || json.getInt("status") != 200) {
                ViewUtils.showApiErrorMessage(json);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage(json);
            return;
        }
        // The cache is written only after success, and initComponents reads these same keys, so a
        // reopened screen shows the saved values.
        AppData.setString("USER_FIRST_NAME", firstName);
        AppData.setString("USER_LAST_NAME", lastName);
        AppData.setString("EMAIL_ADDRESS", email);
        if (enablingEmailReceipts) {
            AppData.setBoolean("EMAIL_RECEIPT", true);
        }
        setResult(RESULT_OK);
        if (whitelabelSignupZoneCash) {
            // The sign-up goes on to buying the zone cash wallet.
            runOnUiThread(() -> {
                // Navigation is done on the UI thread with the sign-up flag passed on, and this
                // screen then finishes.
                Router.go(ZoneCashPurchaseActivity.class, new HashMap<String, Object>() {{
                    put("whitelabelsignupzonecash", true);
                }});
                finish();
            });
        } else {
            // Outside the sign-up the parker sees a confirmation whose callback goes back.
            ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.pfw_saved_message), this::navigateBack);
        }
    }
}
