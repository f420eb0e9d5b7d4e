/*
 * Drives PIN sign-in: the user types a four-digit PIN, the sign-in button checks its length and
 * hands it to LoginUtils, and the callbacks either save the auto-login choice or count a failed
 * attempt. The failure count is kept in AppData under LOGIN_ATTEMPTS. It is read back in
 * initComponents and cleared only on a successful login. Once it reaches three, sign-in is refused
 * locally and a lock is sent to the server. A separate path asks the server to start a PIN reset
 * and routes to either a bypass PIN screen or a card update screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PActivity {
  /**
   * The third failure locks sign-in, and the warning message shows this maximum minus the current
   * count as the number of tries left.
   */
  private static final int MAX_LOGIN_ATTEMPTS = 3;
  private static final int MIN_LOGIN_ATTMEPTS = 1;

  private EditText pinTextBox;
  private ToggleSwitch autoLoginToggleSwitch;

  /**
   * In-memory copy of the persisted LOGIN_ATTEMPTS count; handleFailure updates both together.
   */
  private int loginAttempts;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);

    setupUI(findViewById(R.id.parent));

    // Clears the logged-in flag and any pending PIN reset flag each time the screen is created,
    // before the widgets are wired.
    AppData.remove("USER_IS_LOGGED_IN");
    Session.setIsPinResetInProgress(false);

    initComponents();
  }

  @Override
  public void navigateBack() {
    // With the informational flow enabled, back restarts the whole app rather than only closing
    // this screen.
    if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
      MobileApp.restart();
    } else {
      finish();
    }
  }

  private void initComponents() {
    // The menu icon is shown under the same operator flag that changes back navigation.
    setMenuEnabled(Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"));
    setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

    pinTextBox = (EditText) findViewById(R.id.pinTextBox);
    pinTextBox.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Four characters is the full PIN length that onSignInButtonClick accepts, so the keyboard
        // is hidden once the PIN is complete.
        if (s.length() == 4) {
          hideKeyboard();
        }
      }
    });

    ToggleSetting autoLoginToggleSetting = (ToggleSetting) findViewById(R.id.autoLoginToggleSetting);
    autoLoginToggleSetting.getLabelView().setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
    autoLoginToggleSwitch = autoLoginToggleSetting.getToggleSwitch();

    loginAttempts = AppData.getInt("LOGIN_ATTEMPTS");
    PLog.i(getTag(), "current login attempts = " + loginAttempts);
  }

  public void onSignInButtonClick(View view) {
    // The lock check comes first, so a locked user cannot send even a correctly sized PIN; for
    // example, a stored count of 3 shows the locked alert whatever was typed.
    if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
      ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message),
          () -> pinTextBox.setText(""));
    } else if (pinTextBox.getText().length() == 4) {
      logInWithPin(pinTextBox.getText().toString());
    } else if (pinTextBox.getText().length() > 0) {
      // Any non-empty length other than four, such as three digits, gets the length error, while
      // an empty box gets its own message.
      ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_invalid_pin_length),
          this::clearInput);
    } else {
      ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_empty_pin),
          this::clearInput);
    }
  }

  public void beginPinResetProcess(View view) {
    showSpinner(Strings.get(R.string.loading));

    // The server reply decides the reset path: no data object shows a generic API error, a
    // bypassid leads to CreatePinActivity carrying that id, and anything else leads to
    // CardUpdateActivity. A JSONException thrown while building either intent's extras falls into
    // the catch below.
    PRestService.beginPinReset(response -> {
      hideSpinner();

      try {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
          ViewUtils.showApiErrorMessage();
        } else if (data.has("bypassid")) {
          // Show the PIN bypass flow
          final Intent PIN_RESET_BYPASS_INTENT = Router.newIntent(CreatePinActivity.class, new HashMap<String, Object>() {{
            put("pinResetBypassId", data.getString("bypassid"));
          }});

          // The confirmation dialog is built on the UI thread; confirming marks a reset in
          // progress and routes from the root with the bypass intent.
          runOnUiThread(() -> {
            PDialog dialog = new PDialog(this, Strings.get(R.string.pin_reset_bypass_title), Strings.get(R.string.pin_reset_bypass_message),
                () -> {
                  Session.setIsPinResetInProgress(true);
                   Router.goFromRoot(PIN_RESET_BYPASS_INTENT);
                });
            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.show();
          });
        } else {
          // Show the new CC flow
          final Intent CC_UPDATE_INTENT = Router.newIntent(CardUpdateActivity.class, new HashMap<String, Object>() {{
            // newCardOK is false when the key is absent; confirmCardTail is added only when
            // cardDetails exists, and is empty if that object has no tail.
            put("newCardOK", data.has("newCardOk") && data.getBoolean("newCardOk"));
            if (data.has("cardDetails")) {
              put("confirmCardTail", data.getJSONObject("cardDetails").optString("tail"));
            }
          }});

          // Cancel passes null, so dismissing leaves the user on this screen with no reset flag
          // set.
          ViewUtils.alertOkCancel(this, Strings.get(R.string.lw_reset_pin_title),
              Strings.get(R.string.lw_reset_pin_message),
              () -> {
                Session.setIsPinResetInProgress(true);
                Router.go(CC_UPDATE_INTENT);
              }, null);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        ViewUtils.showApiErrorMessage();
      }
    }, error -> {
      hideSpinner();
      ViewUtils.showApiErrorMessage(error);
    });
  }

  private void logInWithPin(String pin) {
    showSpinner(Strings.get(R.string.lw_progress_message));

    // The third callback only hides the spinner and leaves the attempt count alone.
    LoginUtils.logInWithPin(pin, () -> {
      hideSpinner();
      loginComplete();
    }, () -> {
      hideSpinner();
      handleFailure();
    }, this::hideSpinner);
  }

  private void loginComplete() {
    // A successful login clears the failure count and records whether auto-login was on; when it
    // is on, the typed PIN is stored under PIN, otherwise any stored PIN is removed.
    AppData.remove("LOGIN_ATTEMPTS");
    AppData.setBoolean("LOGIN_AUTOMATICALLY", autoLoginToggleSwitch.isEnabled());

    if (autoLoginToggleSwitch.isEnabled()) {
      AppData.setString("PIN", pinTextBox.getText().toString());
    } else {
      AppData.remove("PIN");
    }

    LoginUtils.loginComplete();
  }

  private void handleFailure() {
    // The incremented count is written back at once so the next screen creation reads it; stored
    // auto-login data is dropped on every failure.
    this.loginAttempts++;
    AppData.setInt("LOGIN_ATTEMPTS", loginAttempts);

    AppData.remove("LOGIN_AUTOMATICALLY", "PIN");

    // in case they had auto pin on, set toggle to off
    runOnUiThread(() -> autoLoginToggleSwitch.toggle(false));

    // Worked counts: 1 shows the plain error, 2 shows the warning with 3 - 2 = 1 left, and 3
    // locks. The lock request to the server does nothing on success and only reports errors.
    if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
      final HashMap<String, String> OPTIONS = new HashMap<String, String>() {{
        put("pinCode", "LOCK");
      }};

      // lock the parker's PIN on the server
      PRestService.updateParkerPin(OPTIONS, response -> {
      }, error -> {
        ViewUtils.showApiErrorMessage(error);
      });

      // Unlike the other failure alerts, dismissing this one only empties the box and does not
      // refocus it.
      ViewUtils.alert(this, Strings.get(R.string.lw_locked_title),
          Strings.get(R.string.lw_locked_message),
          () -> {
            pinTextBox.setText("");
          });
    } else if (loginAttempts > MIN_LOGIN_ATTMEPTS
        && loginAttempts <= MAX_LOGIN_ATTEMPTS) {
      ViewUtils.alert(this, Strings.get(R.string.lw_warning_title),
          Strings.get(R.string.lw_warning_message,
          MAX_LOGIN_ATTEMPTS - loginAttempts),
          this::clearInput);
    } else {
      ViewUtils.alert(this, Strings.get(R.string.lw_error_title),
          Strings.get(R.string.lw_error_message), this::clearInput);
    }
  }

  /**
   * Used as the dismiss action of the retry alerts: it empties the PIN and puts focus and the
   * keyboard back on the box.
   */
  final void clearInput() {
    pinTextBox.setText("");
    setFocusShowKeyboard(pinTextBox);
  }
}
