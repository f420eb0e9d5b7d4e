/*
 * An Android screen that checks an eligibility identification against a partner verification
 * program and, once it is accepted, offers to make it the default deal. onCreate reads the intent
 * extras into fields, and initComponents binds the views and starts an asynchronous logo download.
 * A button click validates the input and runs the associate lookup on a worker thread; the result
 * goes back to the UI thread and is handled by the JSON "status" code. On 200, a yes/no dialog's
 * positive action runs setDefaultDeal on another worker thread, and its handler can swap the input
 * panel for the success panel. One progress dialog and the text box are shared across these steps.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityAvailableDealActivity extends PActivity {

    private LinearLayout enterVerificationDetails;
    private LinearLayout associateSuccessLayout;
    private ProgressDialog loadProgressDialog;
    private ImageView availableDealIcon;

    private String partnerName;
    private String verificationId;
    private String verificationTypeLogoUrl;
    private String verificationSignupInstructions;

    private EditText eligibilityIdentificationTextBox;
    private TextView associateSuccessIdText;
    private TextView associateSuccessMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_available_deal);
        // Extras can be absent, in which case all four string fields stay null and the views are
        // given null text.
        Bundle startActivityParameters = getIntent().getExtras();

        if (null != startActivityParameters) {
            // The cast throws ClassCastException if the extra is not a String, while getString on
            // the next lines returns null for a wrong type instead.
            partnerName = (String) startActivityParameters.get("PARTNER_NAME");
            verificationId = (String) startActivityParameters.get("VERIFICATION_ID");
            verificationTypeLogoUrl = startActivityParameters.getString("VERIFICATION_TYPE_LOGO_URL");
            verificationSignupInstructions = startActivityParameters.getString("VERIFICATION_SIGNUP_INSTRUCTIONS");
        }

        initComponents();

        // The result starts as canceled, so a caller that started this screen for a result sees
        // RESULT_CANCELED unless it is set again later.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Any exception from dismissal is swallowed, so every response path can call this whether or
     * not the dialog is still showing or attached.
     */
    private void dismissDialog() {
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing())
                loadProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void initComponents() {
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
        enterVerificationDetails = (LinearLayout) findViewById(R.id.eligibilityIdentification);
        associateSuccessLayout = (LinearLayout) findViewById(R.id.eligibilityAssociateSuccess);
        TextView signupInstructionsView = (TextView) findViewById(R.id.eligibilitySignupInstructions);
        TextView headerView = (TextView) findViewById(R.id.viewHeader);
        signupInstructionsView.setText(verificationSignupInstructions);
        headerView.setText(partnerName);

        eligibilityIdentificationTextBox = (EditText) findViewById(R.id.eligibilityIdentificationTextBox);
        associateSuccessIdText = (TextView) findViewById(R.id.associateSuccessIdNumber);
        associateSuccessMessage = (TextView) findViewById(R.id.associateSuccessMessage);
        availableDealIcon = (ImageView) findViewById(R.id.eligibilityAvailableIcon);

        // Only the logo URL is passed; a null or malformed URL makes the task log a failure and
        // leave the icon unchanged.
        new ImageLoadTask().execute(verificationTypeLogoUrl);
    }

    private String getEligibilityIdentification() {
        return eligibilityIdentificationTextBox.getText().toString();
    }

    /**
     * Posting through runOnUiThread lets this be called from the UI thread or from a worker
     * thread; on the UI thread the runnable runs immediately.
     */
    private void clearEligibilityIdentification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eligibilityIdentificationTextBox.requestFocus();
                eligibilityIdentificationTextBox.setText("");
                eligibilityIdentificationTextBox.setSelection(0);
            }
        });
    }

    private boolean isInputValid() {
        String userInput = eligibilityIdentificationTextBox.getText().toString();

        // Only empty input is rejected, so a value of a single space has length 1 and is sent to
        // the server.
        return userInput.length() > 0;
    }

    public void onFindEligibilityButtonClick(View view) {
        // Read on the UI thread before the worker starts and kept final so the runnable can
        // capture it.
        final String eligibilityIdentification = getEligibilityIdentification();
        if (isInputValid()) {
            loadProgressDialog.show();

            // The network call runs off the main thread, where Android would throw
            // NetworkOnMainThreadException. The progress dialog stays up until a response handler
            // dismisses it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PResponse response = PRestService.getAssociates(eligibilityIdentification, verificationId);
                    parseEligibilityAssociatesResponse(response);
                }
            }).start();
        } else {
            clearEligibilityIdentification();
            ViewUtils.alert(this,
                    Strings.get(R.string.eligibility_input_error_title),
                    Strings.get(R.string.eligibility_input_error_message));
        }
    }

    /**
     * Called from the worker thread, so all handling is posted to the UI thread. A missing or
     * non-integer "status" throws JSONException and is handled like an unknown status.
     */
    private void parseEligibilityAssociatesResponse(final PResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = response.response;
                if (null != json) {
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            dismissDialog();
                            // The box is read again here rather than reusing the value that was
                            // sent, so whatever it holds when the response arrives is what
                            // setDefaultDeal receives.
                            final String eligibilityIdentification = getEligibilityIdentification();
                            PDialog alert = new PDialog(EligibilityAvailableDealActivity.this,
                                    Strings.get(R.string.eligibility_enroll_success_title),
                                    Strings.get(R.string.eligibility_enroll_success_message) + " " + Strings.get(R.string.eligibility_activate_program_message),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PResponse apiResponse = PRestService.setDefaultDeal(eligibilityIdentification);

                                                    parseSetActiveDealResponse(apiResponse);
                                                }
                                            }).start();
                                        }
                                    },
                                    null);
                            alert.setPositiveButtonText(Strings.get(R.string.yes));
                            alert.setNegativeButtonText(Strings.get(R.string.no));
                            alert.show();
                        } else if (status == 404) {
                            String alertTitle = Strings.get(R.string.eligibility_enrollment_failure_title);
                            String alertMessage = Strings.get(R.string.eligibility_enrollment_failure_message);
                            dismissDialog();
                            ViewUtils.showApiErrorMessage(json, alertTitle, alertMessage);
                            clearEligibilityIdentification();
                        } else {
                            ViewUtils.showApiErrorMessage(json);
                            dismissDialog();
                            clearEligibilityIdentification();
                        }
                    } catch (JSONException e) {
                        dismissDialog();
                        clearEligibilityIdentification();
                        ViewUtils.showApiErrorMessage(json);
                    }
                } else {
                    dismissDialog();
                    clearEligibilityIdentification();
                    ViewUtils.showApiErrorMessage();
                }
            }
        });
    }

    /**
     * Runs on the worker thread started from the confirmation dialog. Only showSuccessAssociation
     * is explicitly posted to the UI thread.
     */
    private void parseSetActiveDealResponse(PResponse response) {
        JSONObject json = response.response;
        if (null != json) {
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    dismissDialog();
                    // getString throws JSONException when "message" is missing, which moves
                    // handling to the catch block even though the status was 200.
                    String responseMessage = json.getString("message");
                    PLog.i(responseMessage + "");
                    // Shows the activation success title and message through the same helper that
                    // is used for errors.
                    ViewUtils.showApiErrorMessage(json, Strings.get(R.string.eligibility_activation_success_title), Strings.get(R.string.eligibility_activation_success_message));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessAssociation();
                        }
                    });
                } else if (status == 404) {
                    // A 404 here only dismisses the dialog and shows no message.
                    dismissDialog();
                } else {
                    ViewUtils.showApiErrorMessage(json);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(json);
            }
        } else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    final void showSuccessAssociation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enterVerificationDetails.setVisibility(View.GONE);
                associateSuccessMessage.setText(Strings.get(R.string.eligibility_verified));
                associateSuccessIdText.setText(partnerName + " No . " + getEligibilityIdentification());
                clearEligibilityIdentification();
                associateSuccessLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The View parameter is unused; the public void (View) signature is the form a layout click
     * handler needs.
     */
    public void navigateToProfile(View v) {
        Intent startProfileActivity = new Intent(this, ProfilePreviewActivity.class);
        startActivity(startProfileActivity);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs on the UI thread, so only
     * onPostExecute touches availableDealIcon.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // Only the first URL is used. Any exception, including a null or malformed URL,
                // leaves the bitmap null.
                bitmap = getBitmapFromURL(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap means the download or decoding failed, and the icon keeps whatever the
            // layout set.
            if (bitmap != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image in available deals detail page!");
                availableDealIcon.setImageBitmap(bitmap);
            } else {
                PLog.e("ImageLoadTask", "Failed to load image in available deals detail page!");
            }

        }

        /**
         * Receives an URL as String and fetches bitmap from the URL.
         *
         * @param src the image URL
         * @return bitmap, or null if it could not be loaded
         */
        Bitmap getBitmapFromURL(String src) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();

                // decodeStream returns null when the bytes are not a decodable image, so a
                // successful HTTP response can still produce null.
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                // Log exception
                e.printStackTrace();
            } finally {
                // The stream is closed before the connection is disconnected, and a failure while
                // closing is ignored so that disconnect still runs.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bitmap;

        }
    }
}
