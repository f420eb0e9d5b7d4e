/*
 * A PDialog that shows the text_field_dialog layout and, when its OK callback runs, hands the text
 * typed into textField to a SubmitValueCallback. It is built on MobileApp's activity context, and
 * the cancel callback is passed straight to PDialog.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PDialog;

public class TextFieldDialog extends PDialog {

    //
    // Listeners
    //

    public interface SubmitValueCallback {
        void submitValue(String value);
    }

    public TextFieldDialog(String title, String message, final SubmitValueCallback callback, Runnable cancelCallback) {
        // No OK callback is given to the superclass here because the one installed below needs
        // this instance in order to read the input.
        super(MobileApp.getActivityContext(), title, message, null, cancelCallback);
        this.setOkCallback(new Runnable() {
            @Override
            public void run() {
                callback.submitValue(TextFieldDialog.this.getInput());
            }
        });
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_field_dialog);

        // Clearing these two window flags lets the dialog take focus and lets the soft keyboard
        // appear for the text field.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        initComponents();
    }

    //
    // Private methods
    //

    private String getInput() {
        // The field is looked up on each call, so this works only after onCreate has set the
        // content view.
        EditText field = (EditText) findViewById(R.id.textField);
        return field.getText().toString();
    }
}
