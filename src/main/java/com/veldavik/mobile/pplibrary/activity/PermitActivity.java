package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * Shows an operator's permit page in a WebView. The operator is the "subdomain" extra (the zone's
 * permit options), or else the app-wide permit subdomain stored at start-up.
 */
public class PermitActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_permit);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }

    private void initComponent() {
        // Opened from the parking flow the screen gets a back button, otherwise the side menu.
        setMenuEnabled(!activityParams.getBoolean("fromParkingFlow", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        String subdomain = activityParams.getString("subdomain", AppData.getString("PERMITS_SUBDOMAIN"));

        WebView permitWebView = findViewById(R.id.permitWebView);
        permitWebView.getSettings().setDomStorageEnabled(true);
        PrivacyActivity.showPage(this, permitWebView, PRestService.getOurDomain() + "permits/" + subdomain);
    }
}
