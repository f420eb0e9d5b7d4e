/*
 * Shows the operator's FAQ page in a JavaScript-enabled WebView, with a loading spinner that stays
 * up from creation until the page finishes or an SSL error is reported. How the screen was opened
 * decides whether it shows a menu icon or a back button.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class FAQActivity extends PActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The spinner is shown before the layout is set, so it covers the whole load; the
        // WebViewClient callbacks below are what hide it.
        showSpinner(Strings.get(R.string.loading));

        setContentView(R.layout.activity_faq);
        setupUI(findViewById(R.id.parent));

        initComponent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent()
    {
        // should show menu button only if navigated from side-menu.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        // Only one of the menu icon and the back button is visible. The choice follows the
        // fromSideMenu parameter, which defaults to false and so gives the back button.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        WebView mWebView = findViewById(R.id.faqWebView);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB)
        {
            // force software rendering for API 11 and above.
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link loads inside this WebView instead of going to another app, and
                // returning true tells the WebView the navigation is handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
                // The spinner is hidden here as well, after the default SSL handling runs, so a
                // certificate error does not leave it on screen.
                hideSpinner();
            }
        });

        mWebView.loadUrl(MobileApp.getOperatorSettings().getFaqURL());
    }
}
