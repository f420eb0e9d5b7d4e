/*
 * Lets the user set a four-digit PIN, entered twice, either for a new account or as a reset when
 * Session reports a PIN reset in progress. The two boxes move focus and hide the keyboard on their
 * own, and the button handler checks length and match. It then saves or updates the parker through
 * PRestService and, on success, logs in with the same PIN through LoginUtils. The shared reset
 * flag picks the labels, the endpoint, the dialog text and whether a success dialog is shown, and
 * showSuccessDialog clears it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinActivity extends PActivity {

    private EditText pinTextBox;
    private EditText confirmPinTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);

        hideComponents();

        setupUI(findViewById(R.id.parent));

        initComponents();

        showComponents();
    }

    /**
     * Initialize UI components.
     */
    private void initComponents() {

        pinTextBox = findViewById(R.id.pinTextBox);
        // Focus moves only when the length is exactly four. confirmPinTextBox is assigned further
        // down in this method, which works because the listener runs only on later text changes.
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Go to confirmation pin box if 4 digits are entered.
                if (s.length() == 4) {
                    confirmPinTextBox.requestFocus();
                }
            }
        });

        confirmPinTextBox = findViewById(R.id.confirmPinTextBox);
        confirmPinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Hide keyboard if 4 digits are entered.
                if (s.length() == 4) {
                    hideKeyboard();
                }
            }
        });

        // The create prompt is always set, and in reset mode the button, explanation and header
        // texts below replace their layout defaults.
        setViewText(findViewById(R.id.createPinPromptLabel), Strings.get(R.string.cpw_create_label));

        if (Session.getIsPinResetInProgress()) {
            setViewText(findViewById(R.id.createPinButton), Strings.get(R.string.cpw_reset_pin));
            setViewText(findViewById(R.id.pinExplanation), Strings.get(R.string.cpw_why_reset));
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.rpna_title));
        }

    }

    public void onCreatePinButtonClick(View view) {
        String newPin = pinTextBox.getText().toString();
        String confirmPin = confirmPinTextBox.getText().toString();

        // Length is checked before equality, so "123" typed twice is rejected with the no-PIN
        // alert, not saved. Both alerts clear the boxes when dismissed.
        if (newPin.length() != 4 || confirmPin.length() != 4) {
            ViewUtils.alert(this, Strings.get(R.string.cpw_no_pin_title), Strings.get(R.string.cpw_no_pin_message), () -> {
                clearInput();
            });
        } else if (newPin.equals(confirmPin)) {
            // This runs only when both entries are four characters long and identical.
            saveOrUpdateParker();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.cpw_try_again_title), Strings.get(R.string.cpw_try_again_message), () -> {
                clearInput();
            });
        }
    }

    /**
     * Clear both pin text boxes and put focus to first one.
     */
    final void clearInput() {
        pinTextBox.setText("");
        confirmPinTextBox.setText("");
        // Focus goes back to the first box so the user starts again from the beginning.
        setFocusShowKeyboard(pinTextBox);
    }

    private void saveOrUpdateParker() {
        // The spinner stays up until a server error callback or one of the login callbacks in
        // logInWithPin hides it.
        showSpinner(Strings.get(R.string.cpw_saving_pin));

        if (Session.getIsPinResetInProgress()) {
            updateParker();
        } else {
            saveParker();
        }
    }

    private void saveParker() {
        // The new parker is identified by email when the screen received emailAddress. Otherwise
        // it uses the phone prefix, which defaults to an empty string, and the stored
        // PHONE_NUMBER.
        PRestService.saveParker(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            if (activityParams.containsKey("emailAddress")) {
                put("emailAddress", activityParams.getString("emailAddress"));
            } else {
                put("prefix", activityParams.getString("phonePrefix", ""));
                put("phone", AppData.getString("PHONE_NUMBER"));
            }
        }}, (JSONObject response) -> {
            try {
                // The server-assigned parker id and the HAS_PIN flag are stored before login is
                // attempted with the PIN that was just sent.
                AppData.setString("PARKER_ID", response.getJSONObject("data").getString("parkerid"));
                AppData.setBoolean("HAS_PIN", true);

                logInWithPin(pinTextBox.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, (JSONObject error) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void updateParker() {
        // A reset sends only the new PIN, plus the bypass id when the screen was given one.
        PRestService.updateParkerPin(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            if (!"".equals(activityParams.getString("pinResetBypassId", ""))) { // Do not send this if it's not set.
                put("pinResetBypassId", activityParams.getString("pinResetBypassId", ""));
            }
        }}, (JSONObject response) -> {
            // The stored login attempt count is dropped once the new PIN has been accepted.
            AppData.remove("LOGIN_ATTEMPTS");
            AppData.setBoolean("HAS_PIN", true);

            logInWithPin(pinTextBox.getText().toString());
        }, (JSONObject error) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void logInWithPin(String pinCode) {
        // The first callback finishes login, the second shows a generic API error, and the third
        // restarts navigation at LoginActivity. Each one hides the spinner first.
        LoginUtils.logInWithPin(
            pinCode,
            () -> {
                hideSpinner();
                // When the operator setting equals 1 and this is not a reset, login finishes with
                // no confirmation dialog. Otherwise it finishes after the dialog is dismissed.
                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !Session.getIsPinResetInProgress()) {
                    LoginUtils.loginComplete();
                } else {
                    showSuccessDialog(() -> {
                        LoginUtils.loginComplete();
                    });
                }
            },
            () -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            },
            () -> {
                hideSpinner();
                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !Session.getIsPinResetInProgress()) {
                    Router.goFromRoot(LoginActivity.class);
                } else {
                    showSuccessDialog(() -> {
                        Router.goFromRoot(LoginActivity.class);
                    });
                }
            }
        );
    }

    /**
     * Defaults to the account-created texts, which a reset swaps for the success texts.
     */
    private void showSuccessDialog(Runnable callback) {
        String title = Strings.get(R.string.cpw_account_created_title);
        String message = Strings.get(R.string.cpw_account_created_message);
        if (Session.getIsPinResetInProgress()) {
            title = Strings.get(R.string.cpw_success_title);
            message = Strings.get(R.string.cpw_success_message);
            // The reset flag is cleared before the dialog opens, so everything that runs after
            // dismissal treats the session as no longer resetting.
            Session.setIsPinResetInProgress(false);
        }

        ViewUtils.alert(this, title, message, callback);
    }

}
