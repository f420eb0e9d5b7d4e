/*
 * Chooses how a transit trip starts: by scanning the code at the stop, or by picking a fare from a
 * list. When the operator allows only one method, the screen opens that method's screen and closes
 * at once. Otherwise it stays up and shows one button for each method the operator enables.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.utils.PLog;

public class MethodActivity extends PActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PLog.i("MethodActivity onCreate Called");
        setContentView(R.layout.activity_transit_method);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents()
    {
        // With only one method enabled, scan wins if both flags are set. If neither flag is set,
        // nothing forwards and control falls through to the setup below, where neither button is
        // made visible.
        if(MobileApp.getOperatorSettings().isOnlyTransitMethodEnabled())
        {
            if(MobileApp.getOperatorSettings().isTransitMethodScanEnabled())
            {
                startActivity(new Intent(MethodActivity.this, ScanActivity.class));
                // finish() takes this screen off the back stack, so Back from the forwarded screen
                // does not land here; return skips the menu and button setup.
                finish();
                return;
            }
            else if(MobileApp.getOperatorSettings().isTransitMethodSkipscanEnabled())
            {
                startActivity(new Intent(MethodActivity.this, SelectFareActivity.class));
                finish();
                return;
            }
        }

        // Reached only when this screen stays up, so it becomes a menu destination.
        this.setMenuEnabled(true);

        if(MobileApp.getOperatorSettings().isTransitMethodScanEnabled())
        {
            findViewById(R.id.scanButton).setVisibility(View.VISIBLE);
        }

        if(MobileApp.getOperatorSettings().isTransitMethodSkipscanEnabled())
        {
            findViewById(R.id.skipScanButton).setVisibility(View.VISIBLE);
        }
    }

    public void onScanButtonClick(View v) {
        startActivity(new Intent(MethodActivity.this, ScanActivity.class));
    }

    public void onSkipScanButtonClick(View v) {
        startActivity(new Intent(MethodActivity.this, SelectFareActivity.class));
    }

}
