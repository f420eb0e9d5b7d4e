/*
 * Editor-action listener for a text field that also carries an AutoSizeListView chosen at
 * creation. When the keyboard action fires, it passes that list view, the text view, the action id
 * and the key event to the activity and returns the result. The key event may be null. Per the
 * Android contract, true means the action was handled and the default keyboard behaviour is
 * skipped.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.KeyEvent;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$9 implements TextView.OnEditorActionListener {
    private final ParkingMapActivity activity;
    private final AutoSizeListView listView;

    private ParkingMapActivity$$Lambda$9(ParkingMapActivity parkingMapActivity, AutoSizeListView autoSizeListView) {
        this.activity = parkingMapActivity;
        this.listView = autoSizeListView;
    }

    public static TextView.OnEditorActionListener lambdaFactory$(ParkingMapActivity parkingMapActivity, AutoSizeListView autoSizeListView) {
        return new ParkingMapActivity$$Lambda$9(parkingMapActivity, autoSizeListView);
    }

    @Override
    @LambdaForm$Hidden
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return this.activity._lambda$initMapComponents$12(this.listView, textView, i, keyEvent);
    }
}
