/*
 * Collects an email address, checks it on the device, asks the user to confirm it, then requests a
 * verification code by email and opens the code entry screen. onSendButtonClick does the checks,
 * and confirmEmail builds a yes/no dialog. Only its yes answer reaches startVerification, which
 * calls the REST service. On success it routes to the next screen; on failure it shows the API
 * error.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class EmailVerificationActivity extends PActivity
{
    private EditText emailTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_verification);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents()
    {
        emailTextBox = findViewById(R.id.emailTextBox);
    }

    public void onSendButtonClick(View v)
    {
        // An empty box gets its own alert before the format check, so the user sees a blank-field
        // message rather than a format one. Dismissing either alert puts focus and the keyboard
        // back on the box.
        if (emailTextBox.getText().length() == 0)
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.evw_empty_email_title),
                    Strings.get(R.string.evw_empty_email),
                    () -> {
                        setFocusShowKeyboard(emailTextBox);
            });

            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailTextBox.getText()).matches())
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.evw_invalid_format_title),
                    Strings.get(R.string.evw_invalid_format),
                    () -> {
                setFocusShowKeyboard(emailTextBox);
            });

            return;
        }

        confirmEmail();
    }

    private void confirmEmail()
    {
        final String emailAddress = emailTextBox.getText().toString();
        // The confirmation text places the address on its own line, with a blank line above and
        // below, between the two confirmation strings.
        final String newLine = System.getProperty("line.separator");

        String message = Strings.get(R.string.evw_confirmation_message) + newLine + newLine;
        message += emailAddress;
        message += newLine + newLine;
        message += Strings.get(R.string.evw_confirmation_message_is_correct);

        // Create alert dialog and set a listener event on the "OK" button
        PDialog dialog = new PDialog(this, Strings.get(R.string.evw_confirmation_title), message,
                () -> {
                    // Only the yes button starts the request; no returns the user to editing the
                    // address.
                    startVerification(emailAddress);
                },
                () -> {
                    setFocusShowKeyboard(emailTextBox);
                });

        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));

        dialog.show();
    }

    private void startVerification(String emailAddress)
    {
        // The spinner message is built from the progress string with the company name filled in.
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));

        PRestService.requestVerificationCode(new HashMap<String, String>()
        {{
            put("email", emailAddress);
            put("type", "EMAIL");      // send verification code by email
        }},
        (JSONObject callback) ->
        {
            // The spinner is hidden on both outcomes before anything else appears.
            hideSpinner();

            // Navigate to the code verification screen.
            Router.go(CodeVerificationActivity.class, new HashMap<String, Object>()
            {{
                // The next screen receives the address and the EMAIL method under these keys.
                put("emailAddress", emailAddress);
                put("verificationMethod", "EMAIL");
            }});
        },
        (JSONObject callback) ->
        {
            hideSpinner();

            ViewUtils.showApiErrorMessage(callback);
        });
    }
}
