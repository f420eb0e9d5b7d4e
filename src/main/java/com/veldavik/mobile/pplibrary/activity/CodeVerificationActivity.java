/*
 * Verifies a three-digit code sent to the user by email, SMS or voice call, then moves on to login
 * or PIN creation. initComponents builds the description from the verificationMethod parameter and
 * hides the keyboard once the code box holds three digits. The verify button checks that format
 * locally before verifyCode sends the code together with the email address, or with the phone
 * number and an optional prefix. A successful reply stores the verification key, the contact and
 * the PIN state in AppData, and navigateForward reads HAS_PIN to choose the next screen. A bad
 * format or a rejected code clears the box and refocuses it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends PActivity {
    /**
     * Assigned in initComponents, so isCodeValid and clearCode must not run before onCreate has
     * called it.
     */
    private EditText codeTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void navigateForward() {
        if (AppData.getBoolean("HAS_PIN")) {
            Router.goFromRoot(LoginActivity.class);
        }
        else {
            Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                // If neither key is present, CreatePinActivity receives an empty parameter map.
                if (activityParams.containsKey("emailAddress")) {
                    put("emailAddress", activityParams.getString("emailAddress"));
                }
                else if (activityParams.containsKey("phonePrefix")) {
                    put("phonePrefix", activityParams.getString("phonePrefix"));
                }
            }});
        }
    }

    public void onVerifyButtonClick(View view) {
        // A code such as "12" or "12a" fails here, never reaches the server, and clears the box
        // once the alert is dismissed.
        if (isCodeValid()) {
            verifyCode();
        }
        else {
            ViewUtils.alert(this, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), () -> clearCode());
        }
    }

    private void initComponents() {
        // Set description label.
        String description = "";
        // A missing or unrecognised verificationMethod matches no case and leaves the description
        // empty.
        switch (activityParams.getString("verificationMethod", "")) {
            case "EMAIL":
                // Every literal "EMAIL" in the resource string is replaced with the address; the
                // SMS and VOICE strings take a formatted phone number as an argument instead.
                description = Strings.get(R.string.cvw_email_whats_happening).replace("EMAIL", activityParams.getString("emailAddress", ""));
                break;
            case "SMS":
                description = Strings.get(R.string.cvw_text_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;
            case "VOICE":
                description = Strings.get(R.string.cvw_call_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;
        }
        setViewText(findViewById(R.id.descriptionLabel), description);
        // Set up code text box.
        codeTextBox = (EditText)findViewById(R.id.codeTextBox);
        codeTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so the keyboard hides as soon as the third digit is typed,
                // for example completing "482".
                if (isCodeValid()) {
                    hideKeyboard();
                }
            }
        });
    }

    private void verifyCode() {
        showSpinner(Strings.get(R.string.cvw_progress_message));
        // The body carries the code plus either email or phoneNumber (empty if absent) with an
        // optional phonePrefix. The callbacks handle success, an invalid code that clears the box,
        // and any other error.
        PRestService.verifyCode(new HashMap<String, String>() {{
            put("code", codeTextBox.getText().toString());
            if (activityParams.containsKey("emailAddress")) {
                put("email", activityParams.getString("emailAddress"));
            }
            else {
                put("phoneNumber", activityParams.getString("phoneNumber", ""));
                if (activityParams.containsKey("phonePrefix")) {
                    put("phonePrefix", activityParams.getString("phonePrefix"));
                }
            }
        }}, (JSONObject response) -> {
            hideSpinner();
            try {
                JSONObject data = (JSONObject)response.opt("data");
                // The ppverifiedparker value becomes VERIFICATION_KEY, and the contact saved next
                // matches the one sent in the request.
                AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
                if (activityParams.containsKey("emailAddress")) {
                    AppData.setString("EMAIL_ADDRESS", activityParams.getString("emailAddress"));
                }
                else {
                    AppData.setString("PHONE_NUMBER", activityParams.getString("phoneNumber", ""));
                }
                // When the parker has no PIN, this clears HAS_PIN, navigates at once and leaves
                // PARKER_ID as it was.
                if (!data.getBoolean("haspin")) {
                    AppData.setBoolean("HAS_PIN", false);
                    navigateForward();
                }
                else {
                    // Only this branch stores PARKER_ID; HAS_PIN true later routes navigateForward
                    // to LoginActivity once the success alert's action runs.
                    AppData.setString("PARKER_ID", data.getString("parkerid"));
                    AppData.setBoolean("HAS_PIN", true);
                    ViewUtils.alert(this, Strings.get(R.string.cvw_verify_success_title), Strings.get(R.string.cvw_verify_success), () -> navigateForward());
                }
            }
            catch (JSONException e) {
                // A missing or mistyped haspin, parkerid or ppverifiedparker in data ends here
                // with the generic error.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, (JSONObject response) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), () -> clearCode());
        }, (JSONObject response) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private boolean isCodeValid() {
        // The anchors and exact count mean only three digits match, for example "123", while
        // "1234" and "12" fail.
        Pattern pattern = Pattern.compile("^[0-9]{3}$");
        return pattern.matcher(codeTextBox.getText().toString()).find();
    }

    final void clearCode() {
        // Emptying the box also fires the TextWatcher, which sees an invalid code and leaves the
        // keyboard alone; the focus call then brings it back for re-entry.
        codeTextBox.setText("");
        setFocusShowKeyboard(codeTextBox);
    }
}
