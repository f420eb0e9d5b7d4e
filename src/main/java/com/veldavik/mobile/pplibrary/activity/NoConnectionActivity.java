/*
 * Shown when there is no network: it opens the system wireless settings, and on retry it restarts
 * the app if the router's current activity is the task root, or goes back once a connection
 * exists.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Router;

public class NoConnectionActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        setupUI(findViewById(R.id.parent));
    }

    @Override
    public void navigateBack() {
        // Back is ignored unless that activity is the task root.
        if (Router.currentActivity().isTaskRoot()) {
            super.navigateBack();
        }
    }

    public void onSettingsButtonClick(View v) {
        Intent settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(settingsIntent);
    }

    public void onTryAgainButtonClick(View v) {
        if (Router.currentActivity().isTaskRoot()) {
            MobileApp.restart();
        } else if (MobileApp.isConnectedToNetwork()) {
            Router.back();
        }
    }
}
