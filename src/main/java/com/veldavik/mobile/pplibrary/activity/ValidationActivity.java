/*
 * Lets a user submit a validation code for a parking entry and, when the operator setting allows
 * it, shows a list of validation merchants fetched as HTML. onCreate reads parkerentryid and
 * zoneid from the intent extras before initComponents runs, because the merchant URL uses zoneId.
 * The merchant fetch and the validate request each run on their own worker thread, and every view
 * change is posted back through runOnUiThread. parseResponse turns the server's JSON status into
 * either a success alert that finishes the activity or an error message. setDialogsToNull can
 * clear the dialog fields at any time, so each dismiss checks them for null first.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends PActivity
{
    /**
     * Stays null when the intent has no extras, and is then passed to PRestService.validate as
     * null.
     */
    private String parkerEntryId;

    /**
     * When there are no extras this stays null, and string concatenation puts the text null into
     * the URL, so the query ends in zoneid=null.
     */
    private String zoneId;
    private EditText validationTextBox;
    private ProgressDialog validateDialog;
    private ProgressDialog facebookSignupDialog;
    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        setupUI(findViewById(R.id.parent));
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // getInt returns 0 for a missing key, so a bundle without parkerentryid gives the
            // string "0". With no bundle at all, the field stays null.
            parkerEntryId = "" + extras.getInt("parkerentryid");
            zoneId = "" + extras.getInt("zoneid");
            PLog.i("extra zoneid: " + zoneId);
        }
        initComponents();
    }

    private void initComponents()
    {
        validationTextBox = (EditText) findViewById(R.id.validationTextBox);

        validateDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message));
        Typeface help_face = ViewUtils.getHelpTypeFace(getApplicationContext());
        TextView header = (TextView) findViewById(R.id.overlay_header);
        header.setTypeface(help_face);
        TextView description = (TextView) findViewById(R.id.overlay_description);
        description.setTypeface(help_face);
        facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));
        showHelpOverlay();

        validationMerchantsWebView = (WebView) findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = (ProgressBar) findViewById(R.id.webViewSpinner);
        webViewSpinner.setVisibility(View.GONE);
        // The merchant list is fetched only when this setting is exactly 1. Any other value leaves
        // the WebView as laid out and the spinner hidden.
        if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1)
        {
            // For example, with operator id 7 and zone 12, the API base URL gets
            // getvalidationsiteswebviewcontent?operatorid=7&zoneid=12 appended.
            String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent?operatorid=" + Whitelabel.getId() + "&zoneid=" + zoneId;
            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    private void getWebViewContent(final String url)
    {
        // The spinner is shown on the UI thread before the worker starts. Each worker path
        // (content, empty body, null stream or exception) hides it again through runOnUiThread,
        // because views may only be changed on the UI thread.
        webViewSpinner.setVisibility(View.VISIBLE);
        new Thread(() ->
        {
            // Making HTTP request
            // defaultHttpClient
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null)
                {
                    String result = convertInputStreamToString(inputStream);
                    PLog.i("Result: " + result);
                    // An empty body hides the merchant WebView entirely instead of loading blank
                    // HTML.
                    if (result.length() > 0)
                    {
                        runOnUiThread(() -> {
                            webViewSpinner.setVisibility(View.GONE);
                            initMerchantWebView(result);
                        });

                    }
                    else
                    {
                        runOnUiThread(() -> {
                            validationMerchantsWebView.setVisibility(View.GONE);
                            webViewSpinner.setVisibility(View.GONE);
                        });
                    }
                }
                else
                {
                    PLog.i("No response received");
                    runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
                }
            }
            catch (Exception e)
            {
                // Error connecting
                e.printStackTrace();
                // Any exception from the request or the read only hides the spinner, and nothing
                // is shown to the user.
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }
            finally
            {
                // Runs on every path, so the client's connections are released once this single
                // request is done.
                httpClient.getConnectionManager().shutdown();
            }
        }).start();
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so a body with
     * the lines a and b becomes "ab". The finally block closes the stream even if reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        try
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                result += line;
            }
        }
        finally
        {
            inputStream.close();
        }
        return result;
    }

    private void initMerchantWebView(String webViewContent)
    {
        // A new client is set each time content arrives. It makes the WebView visible and its
        // background transparent only after the HTML has rendered.
        validationMerchantsWebView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.getSettings();
                // 0x00000000 is fully transparent ARGB, so the layout behind the WebView shows
                // through.
                view.setBackgroundColor(0x00000000);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ViewUtils.alertOkCancel(ValidationActivity.this,
                    Strings.get(R.string.ssl_error_title),
                    Strings.get(R.string.ssl_error_message),
                    handler::cancel, handler::cancel);
            }
        });
        // With a null base URL the page loads as about:blank, so relative links in the HTML do not
        // resolve against the API server.
        validationMerchantsWebView.loadDataWithBaseURL(null, webViewContent, "text/html", "UTF-8", null);
    }

    public void onValidateButtonClick(View v)
    {
        // The analytics value sent is the button's resource id, not a count.
        sendAnalyticsEvent(new HitBuilders.EventBuilder().setCategory("discount_screen").setAction("button_click").setLabel("discount_me").setValue(R.id.validateButton).build());
        // Only emptiness is checked here. A code made of spaces passes and is left for the server
        // to judge.
        if (isInputValid())
        {
            validate();
        }
        else
        {
            clearValidateTextBox();
            ViewUtils.alert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate()
    {
        // The dialog is shown on the UI thread. The network call, parseResponse and the dismiss
        // below all run on the worker thread, which is why clearValidateTextBox posts its work to
        // the UI thread.
        validateDialog.show();
        PLog.i("parkeentryid = " + parkerEntryId);

        new Thread(() ->
        {
            PResponse result = PRestService.validate(validationTextBox.getText().toString(), parkerEntryId);
            parseResponse(result);

            try
            {
                // setDialogsToNull may run while the request is in flight, so the field is
                // null-checked. Any exception from dismissing is caught and printed.
                if (validateDialog != null && validateDialog.isShowing())
                    validateDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The response field holds the parsed JSON body. A null body, or a body whose status cannot be
     * read, shows the generic API error instead of a code-specific one.
     */
    private void parseResponse(PResponse response)
    {
        JSONObject json = response.response;

        if (json != null)
        {
            try {
                // getInt throws JSONException when status is missing or not numeric, which leads
                // to the generic error. A status of 200 shows the success alert, whose callback
                // finishes the activity.
                int status = json.getInt("status");
                if (status == 200) {
                    ViewUtils.alert(ValidationActivity.this,
                                    Strings.get(R.string.vw_success_title),
                                    Strings.get(R.string.vw_success_message),
                                    ValidationActivity.this::finish);
                }
                else
                {
                    // Any status other than 200 empties the input for a retry. The JSON is then
                    // passed with the failure title and the code-error message to
                    // showApiErrorMessage.
                    clearValidateTextBox();
                    ViewUtils.showApiErrorMessage(json, Strings.get(R.string.vw_verify_failure_title), Strings.get(R.string.vw_code_error_message));
                }
            }
            catch (JSONException e)
            {
                ViewUtils.showApiErrorMessage();
            }
        }
        else
        {
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result other than RESULT_OK dismisses the Facebook signup dialog. RESULT_OK just
        // logs.
        if (resultCode == RESULT_OK)
        {
            PLog.i("fb session");
        }
        else
        {
            dismissFacebookDialog();
        }
    }

    private void clearValidateTextBox()
    {
        // This runs on the UI thread because parseResponse calls the method from the worker
        // thread. It focuses and empties the box, then asks for the soft keyboard so the user can
        // type a new code.
        runOnUiThread(() -> {
            validationTextBox.requestFocus();
            validationTextBox.setText("");
            validationTextBox.setSelection(0);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private boolean isInputValid()
    {
        // Counts characters only, so any non-empty text, including whitespace, is valid.
        return validationTextBox.getText().length() > 0;
    }

    @Override
    public void setDialogsToNull() {
        validateDialog = null;
        facebookSignupDialog = null;
    }

    private void dismissFacebookDialog()
    {
        try
        {
            // The null check covers the case where setDialogsToNull has already cleared the field.
            if (facebookSignupDialog != null && facebookSignupDialog.isShowing())
                facebookSignupDialog.dismiss();
        }
        catch (Exception e)
        {
            // do not care
        }
    }
}
