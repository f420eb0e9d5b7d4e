/*
 * Lets the user choose the parking or transit flow. Each button starts the intent ViewUtils builds
 * for that flow and finishes this screen, so going back does not return to the choice.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class FlowSelectionActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_selection);
        setupUI(findViewById(R.id.parent));
    }

    public void onParkingButtonClick(View v) {
        Intent intent = ViewUtils.proceedToParkingFlow(this);
        startActivity(intent);
        finish();
    }

    public void onTransitButtonClick(View v) {
        Intent intent = ViewUtils.proceedToTransitFlow(this);
        startActivity(intent);
        finish();
    }
}
