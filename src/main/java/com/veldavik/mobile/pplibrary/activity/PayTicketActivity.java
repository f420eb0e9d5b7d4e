/*
 * Pays a parking ticket in two server round trips. The user types a citation number, and a worker
 * thread sends it to the queryticket function. The reply is handled on the UI thread: it shows
 * either the amount due with a confirm dialog or an error. Confirming starts a second worker
 * thread that sends the same number to payticket and then shows success or an error. Both requests
 * reuse the citationNumber field captured at the first click, so that field must be set before
 * either thread starts.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class PayTicketActivity extends PActivity {
    /**
     * Server error codes. The switch statements below compare against the same literals directly.
     */
    private static final String ERR_TICKET_EXPIRED = "1103";
    private static final String ERR_TICKET_NOT_FOUND = "1101";
    private static final String ERR_TICKET_NOT_PAYABLE = "1102";
    private static final String ERR_TICKET_PAID = "1104";
    /**
     * Set in onSendButtonClick and read by ticketParams on both worker threads.
     */
    private String citationNumber;
    private EditText citationNumberTextBox;
    /**
     * Built once in initComponents. Once setDialogsToNull clears it, dismissProgressDialog does
     * nothing.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ticket);
        setupUI(findViewById(R.id.parent));
        // initComponents needs the layout set above, since it looks up the text box by id.
        initComponents();
    }

    private void initComponents() {
        this.citationNumberTextBox = (EditText) findViewById(R.id.citationNumberTextBox);
        this.progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pt_verifying_ticket));
    }

    public void onSendButtonClick(View v) {
        // The raw text is used as-is, without trimming, so a field holding only spaces passes the
        // length check below.
        this.citationNumber = this.citationNumberTextBox.getText().toString();
        // An empty field never reaches the worker thread.
        if (this.citationNumber.length() <= 0) {
            ViewUtils.toast(this, Strings.get(R.string.pt_empty_message), Toast.LENGTH_SHORT);
            return;
        }
        this.progressDialog.show();
        // The network call blocks, so it runs off the UI thread. The dialog shown just before
        // stays up until parseQueryResponse dismisses it.
        new Thread(this::queryTicket).start();
    }

    private HashMap<String, String> ticketParams() {
        // Both API calls send this single key, for example ticketnumber=A123 for citation A123.
        HashMap<String, String> params = new HashMap<>();
        params.put("ticketnumber", this.citationNumber);
        return params;
    }

    void queryTicket() {
        PResponse response = PRestService.callApiFunction("queryticket", ticketParams());
        // The confirmation dialog is built on the UI thread.
        runOnUiThread(() -> parseQueryResponse(response));
    }

    private void parseQueryResponse(PResponse response) {
        dismissProgressDialog();
        JSONObject jsonObj = response.response;
        // A null body means there is no usable reply, and the generic API error is shown.
        if (jsonObj != null) {
            try {
                // getInt throws JSONException when status is absent, which leads to the generic
                // error in the catch.
                if (jsonObj.getInt("status") == 200) {
                    // The data field arrives as a JSON string, so it is parsed a second time into
                    // its own object.
                    JSONObject data = new JSONObject(jsonObj.getString("data"));
                    String ticketNumber = Strings.get(R.string.pt_ticket_number) + " " + this.citationNumber + "\n";
                    // optInt yields 0 when amountincents is missing, so 0 cents is then converted.
                    // For citation A123 the message is the ticket-number label, a space, A123 and
                    // a newline, followed by the amount line.
                    showConfirmationMessage(ticketNumber + (Strings.get(R.string.pt_ticket_amount) + " " + ViewUtils.getDollarsFromCents(data.optInt("amountincents")) + "\n"));
                    return;
                }
                String title = "";
                String message = "";
                // Codes outside these four cases leave title and message empty, and they are
                // passed on that way. A missing errorcode throws and ends in the generic error.
                switch (jsonObj.getString("errorcode")) {
                    case "1101":
                        title = Strings.get(R.string.pt_not_found_title);
                        message = Strings.get(R.string.pt_not_found_message);
                        break;
                    case "1102":
                        title = Strings.get(R.string.pt_not_payable_title);
                        message = Strings.get(R.string.pt_not_payable_message);
                        break;
                    case "1103":
                        title = Strings.get(R.string.pt_expired_title);
                        message = Strings.get(R.string.pt_expired_message);
                        break;
                    case "1104":
                        title = Strings.get(R.string.pt_already_paid_title);
                        message = Strings.get(R.string.pt_already_paid_message);
                        break;
                }
                // navigateBack is handed over as the follow-up action of the error message.
                ViewUtils.showApiErrorMessage(jsonObj, title, message, this::navigateBack);
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage();
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void showConfirmationMessage(String message) {
        // confirmPayment is the action passed for confirming; null is passed as the second
        // callback.
        PDialog dialog = new PDialog(this, Strings.get(R.string.pt_confirmation_title), message, this::confirmPayment, null);
        dialog.setPositiveButtonText(Strings.get(R.string.pt_ok_confirmation));
        dialog.show();
    }

    void confirmPayment() {
        // The payment request runs on a new thread, keeping the blocking call off the UI thread.
        new Thread(this::requestPayment).start();
    }

    void requestPayment() {
        parsePayResponse(PRestService.callApiFunction("payticket", ticketParams()));
    }

    protected void parsePayResponse(PResponse response) {
        dismissProgressDialog();
        JSONObject jsonObj = response.response;
        if (jsonObj != null) {
            try {
                // On success, an OK/Cancel alert is shown with navigateBack as its action. A
                // missing status throws and ends in the generic error.
                if (jsonObj.getInt("status") == 200) {
                    ViewUtils.alertOkCancel(this, Strings.get(R.string.pt_success_title), Strings.get(R.string.pt_success_message), this::navigateBack, null);
                    return;
                }
                String title = "";
                String message = "";
                // Same code-to-text mapping as in parseQueryResponse, so a change to one switch
                // should be mirrored in the other.
                switch (jsonObj.getString("errorcode")) {
                    case "1101":
                        title = Strings.get(R.string.pt_not_found_title);
                        message = Strings.get(R.string.pt_not_found_message);
                        break;
                    case "1102":
                        title = Strings.get(R.string.pt_not_payable_title);
                        message = Strings.get(R.string.pt_not_payable_message);
                        break;
                    case "1103":
                        title = Strings.get(R.string.pt_expired_title);
                        message = Strings.get(R.string.pt_expired_message);
                        break;
                    case "1104":
                        title = Strings.get(R.string.pt_already_paid_title);
                        message = Strings.get(R.string.pt_already_paid_message);
                        break;
                }
                ViewUtils.showApiErrorMessage(jsonObj, title, message, this::navigateBack);
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage();
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissProgressDialog() {
        // Any exception while dismissing is swallowed, so a dialog whose window is already gone
        // cannot break the response handler.
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setDialogsToNull() {
        // Only the reference is dropped; the null check in dismissProgressDialog then skips the
        // dialog.
        this.progressDialog = null;
    }
}
