/*
 * Collects a payment validation code for a transit purchase. A non-empty entry is stored in
 * `Session` with billing type "3", and `TransitSessionHelper.startTransit` is called. An empty
 * entry clears the box, shows the keyboard and raises an alert. Back returns to the payment method
 * screen.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.transit.utils.TransitSessionHelper;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class TransitValidationPaymentActivity extends PActivity {
    private EditText validationTextBox;
    private ProgressDialog validateDialog;
    private String ticketsPurchaseId;
    private TransitSessionHelper sessionHelper;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_validation_payment);
        setupUI(findViewById(R.id.parent));
        initComponents();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Concatenating with "" turns a missing extra into the text "null" rather than a null
            // reference. The value is only logged, in `validate`.
            ticketsPurchaseId = "" + bundle.getString("ticketspurchase_id");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebinds the helper to this activity on every resume.
        if(sessionHelper != null)
            sessionHelper.setParams(this,this);
    }

    private void initComponents() {
        sessionHelper = new TransitSessionHelper(this,this);
        validationTextBox = (EditText)findViewById(R.id.validationTextBox);
        validateDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message));

        Button validateButton = (Button)findViewById(R.id.validateButton);
        validateButton.setText(Strings.get(R.string.vw_validate_payment));
    }

    public void onValidateButtonClick(View v) {
        if(isInputValid()) {
            validate();
        }
        else {
            clearValidateTextBox();
            ViewUtils.alert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate(){
        PLog.i("ticketspurchase_id = " + ticketsPurchaseId);
        // The billing type and the entered code must be in `Session` before `startTransit` runs.
        Session.setBillingTypeId("3");
        Session.setValidationCode(validationTextBox.getText().toString());
        sessionHelper.startTransit();

        // Any exception from dismissing is printed and swallowed, so `validate` still returns
        // normally. The null check covers the case where `setDialogsToNull` has run.
        try {
            if (validateDialog != null && validateDialog.isShowing())
                validateDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the box, puts the cursor at the start and asks for the soft keyboard, so the user
     * can type again.
     */
    private void clearValidateTextBox() {
        validationTextBox.requestFocus();
        validationTextBox.setText("");
        validationTextBox.setSelection(0);
        InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isInputValid() {
            // Any non-empty text passes, including text made only of spaces.
            return validationTextBox.getText().length() > 0;
    }

    @Override
    public void navigateBack() {
        startActivity(new Intent(this, TransitPaymentMethodActivity.class));
        finish();
    }

    @Override
    public void setDialogsToNull()
    {
        // Clearing the reference makes `validate` skip the dismiss.
        validateDialog = null;
    }
}
