package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * PayPal approval page for the "token" extra from authorizepaypaluser. PayPal ends the approval
 * by sending the browser back to our domain with the token, plus "PayerID" once the parker has
 * approved, or "error" when it failed. Results: ADD_PAYPAL_SUCCESS (approved), ADD_PAYPAL_CANCELED
 * (returned without approval, or back pressed) and ADD_PAYPAL_ERROR (with an optional "error"
 * extra).
 */
public class PaypalLoginActivity extends PActivity {

    private static final String TAG = "PaypalLoginActivity";

    private boolean resultSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_login);
        setupUI(findViewById(R.id.parent));
        // Leaving the screen any other way counts as cancelled.
        setResult(SessionHelper.ADD_PAYPAL_CANCELED);
        initComponents();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponents() {
        String token = activityParams.getString("token");
        if (token == null || token.isEmpty()) {
            finishWithResult(SessionHelper.ADD_PAYPAL_ERROR, null);
            return;
        }

        WebView paypalWebView = findViewById(R.id.paypalWebView);
        WebSettings webSettings = paypalWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        paypalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isReturnUrl(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect straight to our domain may not pass through shouldOverrideUrlLoading.
                if (isReturnUrl(url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PLog.e(TAG, "PayPal page failed: " + errorCode + " " + description);
                finishWithResult(SessionHelper.ADD_PAYPAL_ERROR, description);
            }
        });

        showSpinner(Strings.get(R.string.loading));
        paypalWebView.loadUrl(Uri.parse(PRestService.getPaypalUrl()).buildUpon()
                .appendQueryParameter("token", token).build().toString());
    }

    /**
     * True when PayPal has sent the parker back to our domain; the result is then set and the
     * screen closes.
     */
    private boolean isReturnUrl(String url) {
        String ourDomain = PRestService.getOurDomain();
        if (url == null || ourDomain.isEmpty() || !url.startsWith(ourDomain)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("PayerID") != null) {
            finishWithResult(SessionHelper.ADD_PAYPAL_SUCCESS, null);
        } else if (uri.getQueryParameter("error") != null) {
            finishWithResult(SessionHelper.ADD_PAYPAL_ERROR, uri.getQueryParameter("error"));
        } else {
            finishWithResult(SessionHelper.ADD_PAYPAL_CANCELED, null);
        }
        return true;
    }

    private void finishWithResult(int resultCode, String error) {
        // Only the first outcome counts; later page events of the closing WebView are ignored.
        if (resultSent) {
            return;
        }
        resultSent = true;
        hideSpinner();
        Intent data = new Intent();
        if (error != null) {
            data.putExtra("error", error);
        }
        setResult(resultCode, data);
        finish();
    }
}
