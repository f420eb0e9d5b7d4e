package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        // Opened from the parking flow the screen gets a back button, otherwise the side menu.
        setMenuEnabled(!activityParams.getBoolean("fromParkingFlow", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        String subdomain = activityParams.getString("subdomain", AppData.getString("PERMITS_SUBDOMAIN"));

        WebView permitWebView = findViewById(R.id.permitWebView);
        WebSettings webSettings = permitWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            permitWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        permitWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The permit purchase stays inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                hideSpinner();
            }
        });

        permitWebView.loadUrl(PRestService.getOurDomain() + "permits/" + subdomain);
    }
}
