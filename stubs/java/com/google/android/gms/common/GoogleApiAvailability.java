// Stand-in for Google Play services' GoogleApiAvailability: reports the services as available (SUCCESS = 0).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** As the real one: missing (1), update required (2), disabled (3) and invalid (9) can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == 0)
            return null;
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
