/*
 * Stateless dialog click listener that forwards the dialog and clicked button index to the static
 * SessionActivity.lambdaShowPhoneInputDialog overload, which takes no EditText.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.DialogInterface;

final class ShowPhoneInputDefaultClickListener implements DialogInterface.OnClickListener {

    /**
     * Single shared instance, built at class initialization and returned by every create call.
     */
    private static final ShowPhoneInputDefaultClickListener instance = new ShowPhoneInputDefaultClickListener();

    private ShowPhoneInputDefaultClickListener() {
    }

    public static DialogInterface.OnClickListener create() {
        return instance;
    }

    @Override
    public void onClick(final DialogInterface d, final int i) {
        SessionActivity.lambdaShowPhoneInputDialog(d, i);
    }
}
