/*
 * Shows the operator's terms page in a WebView, loading the URL returned by getTermsURL().
 * onCreate calls showSpinner before the layout is set, and the WebView client calls hideSpinner
 * once a page finishes. The fromSideMenu activity parameter decides whether the menu icon or the
 * back button is visible.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class TermsActivity extends PActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showSpinner(Strings.get(R.string.loading));
    setContentView(R.layout.activity_terms);
    setupUI(findViewById(R.id.parent));
    initComponent();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initComponent() {
    // The parameter defaults to false when the key is absent. The two visibility calls below use
    // menuEnabled in opposite senses, so one of the menu icon and the back button is shown and the
    // other is hidden.
    setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
    setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
    setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
    WebView termsWebView = (WebView) findViewById(R.id.termsWebView);
    WebSettings webSettings = termsWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // setLayerType exists only from API 11, so older devices skip the software layer.
    if(Build.VERSION.SDK_INT >= 11){
      termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    termsWebView.setWebViewClient(new WebViewClient() {
      // Every clicked link is loaded in this same WebView instead of being passed to another app,
      // and returning true marks the URL as handled.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }

      public void onPageFinished(WebView view, String url) {
        hideSpinner();
      }

      // Both alert buttons call handler.cancel, so a page with a certificate error stops loading
      // whichever button the user picks.
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        ViewUtils.alertOkCancel(TermsActivity.this,
            Strings.get(R.string.ssl_error_title),
            Strings.get(R.string.ssl_error_message),
            handler::cancel, handler::cancel);
      }
    });
    termsWebView.loadUrl(MobileApp.getOperatorSettings().getTermsURL());
  }
}
