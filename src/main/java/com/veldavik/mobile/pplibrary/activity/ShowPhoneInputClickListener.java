/*
 * Dialog click listener that forwards an EditText, fixed at creation, together with the clicked
 * dialog and button index to the activity's lambdaShowPhoneInputDialog.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.DialogInterface;
import android.widget.EditText;

final class ShowPhoneInputClickListener implements DialogInterface.OnClickListener {

    private final SessionActivity activity;

    /**
     * Passed ahead of the dialog and index, so every click on this listener hands the activity the
     * same input field.
     */
    private final EditText text;

    private ShowPhoneInputClickListener(final SessionActivity activity, final EditText text) {
        this.activity = activity;
        this.text = text;
    }

    /**
     * Builds a new listener on each call, bound to this activity and field.
     */
    public static DialogInterface.OnClickListener create(final SessionActivity activity, final EditText text) {
        return new ShowPhoneInputClickListener(activity, text);
    }

    @Override
    public void onClick(final DialogInterface d, final int i) {
        activity.lambdaShowPhoneInputDialog(text, d, i);
    }
}
