/*
 * Lets a parker dispute a citation tied to one parking entry, whose id comes from the launching
 * intent's extras. onCreate must run initComponents before loadData, because loadData shows
 * loadProgressDialog and its response handler writes into the detail text views. Account details
 * are fetched on a background thread and shown in the read-only fields. The send button checks the
 * citation number and email, then posts the dispute on another background thread. parseResponse
 * closes the send dialog and shows the server's outcome, and the confirmation callback navigates
 * back.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkerDisputeActivity extends PActivity {

    private EditText emailTextBox;
    private EditText citationIdentifier;
    private EditText commentsTextBox;

    private TextView nameText;
    private TextView passportIdText;
    private TextView phonenumber;
    private TextView emailText;
    private TextView sessionNumberText;
    /**
     * Stays null when the intent carries no "parkerentryid" extra, and is sent unchanged with
     * either dispute request and shown as the session number.
     */
    private String parkerEntryId;

    private ProgressDialog progressDialog;
    private ProgressDialog loadProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_dispute);

        setupUI(findViewById(R.id.parent));
        initComponents();

        loadData();
    }

    private void initComponents() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("parkerentryid")) {
                parkerEntryId = bundle.getString("parkerentryid");
            }
        }

        LinearLayout emailLayout = (LinearLayout) findViewById(R.id.emailView);
        emailTextBox = (EditText) findViewById(R.id.emailTextBox);
        citationIdentifier = (EditText) findViewById(R.id.citationIdentifier);
        commentsTextBox = (EditText) findViewById(R.id.commentsTextBox);

        progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));

        // The address field is only a fallback: onSendButtonClick falls back to the displayed
        // account email when the field is left empty.
        if (AppData.has("EMAIL_ADDRESS")) { // email address already stored: no input needed
            emailLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
        }

        nameText = (TextView) findViewById(R.id.parkername);
        passportIdText = (TextView) findViewById(R.id.parkerid);
        phonenumber = (TextView) findViewById(R.id.parkerphone);
        emailText = (TextView) findViewById(R.id.parkeremail);
        sessionNumberText = (TextView) findViewById(R.id.parkersessionnumber);
    }

    private void loadData() {
        loadProgressDialog.show();
        // The network call runs off the main thread, and parseLoadResponse is called on that same
        // worker thread.
        new Thread( () -> {
            PResponse response = PRestService.getAccountInfo();
            parseLoadResponse(response);
        }).start();
    }

    /**
     * This runs on the worker thread, so the view updates on success are posted through
     * runOnUiThread. When the response is null, the load dialog is dismissed and the generic
     * error is shown.
     */
    private void parseLoadResponse(PResponse ppResponse) {
        JSONObject response = ppResponse.response;
        if (response != null) {
            try {
                int status = response.getInt("status");
                if (status == 200) { // success

                    JSONObject data = response.getJSONObject("data");
                    // Missing or null JSON fields become empty strings, so the text views and the
                    // phone formatter get "" rather than null.
                    final String firstName = (data.isNull("firstname")) ? "" : data.getString("firstname");
                    final String lastName = (data.isNull("lastname")) ? "" : data.getString("lastname");
                    final String phoneNumber = (data.isNull("phonenumber")) ? "" : data.getString("phonenumber");
                    final String email = (data.isNull("emailaddress")) ? "" : data.getString("emailaddress");

                    runOnUiThread( () -> {
                        // Only the first name is trimmed, so firstname "Ann" with a null lastname
                        // shows as "Ann " with a trailing space.
                        nameText.setText(firstName.trim() + " " + lastName);
                        // The parker id comes from AppData, not from this response.
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        phonenumber.setText(PhoneNumberUtils.formatPhoneNumber(phoneNumber));
                        emailText.setText(email);
                        sessionNumberText.setText(parkerEntryId);
                        dismissLoadDialog();
                    });

                } else { // failure
                    dismissLoadDialog();
                    ViewUtils.showApiErrorMessage(response);
                }
            } catch (JSONException e) {
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        } else {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissLoadDialog() {
        // Exceptions from dismiss are swallowed, and the null check covers the fields after
        // setDialogsToNull has cleared them.
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception ignore) {}
    }

    public void onSendButtonClick(View v) {

        // A typed address takes precedence; if the field is empty, the email loaded from the
        // account info is used instead.
        String emailAddress = emailTextBox.getText().toString();
        if (emailAddress.length() == 0) {
            emailAddress = emailText.getText().toString();
        }

        String citationNumber = citationIdentifier.getText().toString();
        String comments = commentsTextBox.getText().toString();

        // Checks run in order: a missing citation alerts before the email is looked at, and only
        // one alert is shown per click.
        if (! checkCitationNumber(citationNumber)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_ticket_message));
        } else if (! ViewUtils.validateEmail(emailAddress)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_email_message));
        } else if (emailAddress.length() > 0) {
            disputeTicket(emailAddress, citationNumber, comments);
        } else {
            disputeTicket(citationNumber, comments);
        }
    }

    private void disputeTicket(final String emailAddress, final String citationNumber, final String comments) {
        // The shared progressDialog is shown here and dismissed by parseResponse once the request
        // returns.
        progressDialog.show();
        new Thread( () -> {
            PResponse presponse = PRestService.parkerDispute(parkerEntryId, citationNumber, comments, emailAddress);
            parseResponse(presponse);
        }).start();
    }

    private void disputeTicket(final String citationNumber, final String comments) {
        progressDialog.show();
        new Thread( () -> {
            PResponse presponse = PRestService.parkerDispute(parkerEntryId, citationNumber, comments);
            parseResponse(presponse);
        }).start();
    }

    /**
     * Any non-empty text passes, including whitespace: " " has length 1 and is accepted.
     */
    private boolean checkCitationNumber(String citationNumber) {
        if (citationNumber.length() > 0) {
            return true;
        }
        return false;
    }

    private void parseResponse(PResponse ppResponse) {

        // The dialog is closed before the response is examined, so it goes away on every outcome,
        // including a null response or a JSON error.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {}

        JSONObject response = ppResponse.response;
        if (response != null) {
            try {
                int status = response.getInt("status");
                // Status 200 shows the dispute-submitted title and message, and navigateBack runs
                // from that dialog's callback.
                if (status == 200) { // success
                    ViewUtils.showApiErrorMessage(response,
                            Strings.get(R.string.ph_dispute_ticket_title),
                            Strings.get(R.string.ph_dispute_ticket_message),
                            () -> navigateBack()
                    );

                } else { // failure
                    // Every status other than 200 shows the "already submitted" title and message,
                    // also with a callback that navigates back.
                    ViewUtils.showApiErrorMessage(response,
                            Strings.get(R.string.ph_dispute_already_submitted_title),
                            Strings.get(R.string.ph_dispute_already_submitted_message),
                            () -> navigateBack()
                    );
                }
            } catch (JSONException e) {
                // A response without a readable integer "status" shows the API error message for
                // that response, with no callback to navigate back.
                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            // A null response body shows the generic error and leaves the user on this screen.
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void setDialogsToNull() {
        progressDialog = null;
        loadProgressDialog = null;
    }

}
