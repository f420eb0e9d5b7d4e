/*
 * Holds a callback interface that hands an Activity to one onEvent handler.
 */
package com.veldavik.mobile.pplibrary.interfaces;

import android.app.Activity;

public final class Interfaces {
    public interface OnActivityEvent {
        void onEvent(Activity context);
    }
}
