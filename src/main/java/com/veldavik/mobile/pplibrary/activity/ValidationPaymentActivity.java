/*
 * Shows a screen where the user types a validation code and, when the operator setting turns it
 * on, downloads HTML for the current zone's validation sites and shows it in a WebView.
 * initComponents builds the URL from the API base, the Whitelabel id and the zone id.
 * getWebViewContent downloads it on a background thread and hands any non-empty text to
 * initMerchantWebView on the UI thread. The spinner shown before the download is hidden when the
 * page finishes, when the WebView reports an error, or when the download yields no text. A
 * non-empty code is stored in Session with billing type "3" before SessionHelper.startParking
 * runs; an empty code clears the box and shows an alert.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ValidationPaymentActivity extends PActivity {
    private EditText validationTextBox;

    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    private SessionHelper sessionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation_payment);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the helper to this activity on each resume; the null check skips this if
        // initComponents has not yet assigned it.
        if (sessionHelper != null) {
            sessionHelper.setParams(this, this);
        }
    }

    private void initComponents() {
        sessionHelper = new SessionHelper(this, this);

        validationTextBox = findViewById(R.id.validationTextBox);
        validationMerchantsWebView = findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = findViewById(R.id.webViewSpinner);

        final PZone currentZone = Session.getZone();

        // The setting is an int flag, and only the exact value 1 starts the fetch; any other value
        // leaves the web view and spinner as the layout defines them.
        if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
            final String url = PRestService.getApiBaseUrl() +
                    "getvalidationsiteswebviewcontent?operatorid=" +
                    Whitelabel.getId() + "&zoneid=" + currentZone.getZoneId();
            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    private void getWebViewContent(final String url) {

        webViewSpinner.setVisibility(View.VISIBLE);

        // Network I/O runs on a plain thread because Android forbids it on the main thread, so
        // every view change made from here is posted back with runOnUiThread.
        new Thread(() -> {
            // Starts empty so the check after the try can tell a non-empty body from an exception,
            // a null stream or an empty body, which all leave length 0.
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();

            try {
                HttpResponse response = httpclient.execute(new HttpGet(url));
                InputStream inputStream = response.getEntity().getContent();

                if (inputStream != null) {
                    result = convertInputStreamToString(inputStream);
                    PLog.i(getTag(), "Result: " + result);

                    // Only non-empty text is rendered; in that case the WebViewClient callbacks
                    // hide the spinner, not this thread.
                    if (result.length() > 0) {
                        final String finalResult = result;
                        runOnUiThread(() -> initMerchantWebView(finalResult));
                    }

                } else {
                    PLog.i(getTag(), "No response received");
                }
            } catch (Exception e) {
                // Exceptions are only printed; if reading threw, result is still "", so the length
                // check below still hides the spinner.
                e.printStackTrace();
            } finally {
                // Releases the client's connections whether the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }

            // Covers every path that renders nothing, since then no page load will reach
            // onPageFinished to hide the spinner.
            if (result.length() == 0) {
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }
        }).start();
    }

    /**
     * Line breaks are dropped while joining, so "a\nb" becomes "ab". The stream is closed also
     * when reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // No charset is given, so bytes are decoded with the platform default charset even though
        // the text is later loaded as UTF-8.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        String result = "";

        try {
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }

    private void initMerchantWebView(final String webViewContent) {
        // The client is set before the load below so its callbacks apply to that load.
        validationMerchantsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewSpinner.setVisibility(View.GONE);

                view.setVisibility(View.VISIBLE);
                view.getSettings();

                view.setBackgroundColor(Color.TRANSPARENT); //to change the the background color
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Defers to the default WebViewClient handling, which cancels the load when the
                // certificate check fails.
                super.onReceivedSslError(view, handler, error);
            }
        });

        // With a null base URL the page is treated as about:blank, so relative links in the
        // fetched HTML have nothing to resolve against.
        validationMerchantsWebView.loadDataWithBaseURL(null, webViewContent, "text/html", "UTF-8", null);

    }

    public void onValidateButtonClick(View v) {
        if (isInputValid()) {
            validate();
        } else {
            clearValidateTextBox();

            ViewUtils.alert(ValidationPaymentActivity.this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate() {
        // Both values are written before startParking is called, so they are already in Session
        // when it runs.
        Session.setBillingTypeId("3");
        Session.setValidationCode(validationTextBox.getText().toString());

        sessionHelper.startParking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empties the box, puts the cursor at its start and asks for the soft keyboard so the user can
     * retype at once.
     */
    private void clearValidateTextBox() {
        validationTextBox.requestFocus();
        validationTextBox.setText("");
        validationTextBox.setSelection(0);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isInputValid() {
        // Any non-empty text passes, including text made only of spaces.
        return validationTextBox.getText().length() > 0;
    }
}
