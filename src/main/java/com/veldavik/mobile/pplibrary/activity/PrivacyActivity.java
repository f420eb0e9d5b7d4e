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
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

/**
 * Shows the privacy policy in a WebView: the operator's "privacyurl" setting when it has one,
 * otherwise the privacy page on our own domain.
 */
public class PrivacyActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_privacy);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }

    private void initComponent() {
        // should show menu button only if navigated from side-menu.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        String privacyUrl = Whitelabel.getOperatorSettings().getString(PRestService.JSONKeys.PRIVACY_URL);
        showPage(this, findViewById(R.id.privacyWebView), !privacyUrl.isEmpty() ? privacyUrl : PRestService.getOurDomain() + "privacy");
    }

    /** Loads a page in the screen's WebView with JavaScript on; links stay inside it; the spinner ends with the load. */
    @SuppressLint("SetJavaScriptEnabled")
    static void showPage(PActivity screen, WebView webView, String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                screen.hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load; the spinner must not stay up after it.
                super.onReceivedSslError(view, handler, error);
                screen.hideSpinner();
            }
        });
        webView.loadUrl(url);
    }
}
