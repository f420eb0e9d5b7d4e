package com.veldavik.mobile.pplibrary.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's progress spinner: a platform progress dialog whose message uses the app's default
 * font.
 */
public class PPProgressDialog extends ProgressDialog {

    public PPProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = (TextView) findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(ViewUtils.getDefaultTypeFace(getContext()));
        }
    }
}
