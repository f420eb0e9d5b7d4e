/*
 * Shows the signed-in account's profile: the name, the email, an ID read from AppData, and
 * optionally a Facebook picture and a list of active deals. Each onResume calls loadData, which
 * fetches account info and, when transit is enabled, eligibility identifiers, each on its own
 * background thread. Their parse methods update views through runOnUiThread, and both may dismiss
 * the shared load dialog. Linking to Facebook goes through the login button callback, then
 * PFacebookUserData, then a server link call, then parseSaveResponse. The fields first_name,
 * last_name, emailaddress and id are written on the link worker thread and read back when the save
 * response is applied.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PEligibility;
import com.veldavik.mobile.pplibrary.utils.PFacebookUserData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends PActivity {

    private TextView usernameTextView;
    private TextView emailText;
    private TextView passportIdText;
    private Button btnUpdate;
    private LoginButton buttonFbLink;
    private ProfilePictureView profilePictureView;
    /**
     * Receives the activity results that onActivityResult forwards, so the callback registered on
     * the Facebook login button can fire.
     */
    private CallbackManager callbackManager;
    private PFacebookUserData pFacebookUserData;
    private LinearLayout linkFbView;
    private ProgressDialog loadProgressDialog;
    private ProgressDialog saveProgressDialog;
    private ProgressDialog facebookSignupDialog;

    private final String birthday = "";
    /**
     * This and the following name, gender and timezone fields are filled from PFacebookUserData on
     * the link thread, sent to the server, and after a 200 reply cached in AppData.
     */
    private String emailaddress = "";
    private String id = "";
    private String first_name = "";
    private String last_name = "";
    /**
     * Set to false when the transit section is built and recomputed on every eligibility load; it
     * stays null when transit is disabled.
     */
    private Boolean activeDealPresent;
    /**
     * Created only when transit is enabled, and the eligibility request that feeds it is only
     * started under that same setting.
     */
    private PEligibilityListAdapter activeDealListAdapter;
    private String gender = "";
    private String timezone = "";

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        pFacebookUserData = PFacebookUserData.getInstance();
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_profile_preview);
        setupUI(findViewById(R.id.parent));
        // Marks the result as cancelled for any caller that started this screen for a result;
        // nothing in this class sets another result.
        setResult(RESULT_CANCELED);
        // The views and dialogs must exist before onResume, because loadData shows
        // loadProgressDialog straight away.
        initComponents();
    }

    @Override
    public void setDialogsToNull() {
        // The dismiss helpers null-check these fields, so once they are cleared those helpers do
        // nothing.
        loadProgressDialog = null;
        saveProgressDialog = null;
        facebookSignupDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from the edit screen opened by
        // onUpdateButtonClick loads the account again.
        loadData();
    }

    private void initComponents() {

        setMenuEnabled(true);
        usernameTextView = (TextView) findViewById(R.id.username);
        emailText = (TextView) findViewById(R.id.activity_profile_email_id);
        passportIdText = (TextView) findViewById(R.id.passportIdText);
        btnUpdate = (Button) findViewById(R.id.update);
        profilePictureView = (ProfilePictureView) findViewById(R.id.profile_picture);
        linkFbView = (LinearLayout) findViewById(R.id.linkToFbView);
        buttonFbLink = (LoginButton) findViewById(R.id.fbloginButton);
        facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));
        saveProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));
        // The deals list, its labels and its adapter exist only in transit mode; the list starts
        // empty and is filled by updateUIwithUserDeals.
        if (MobileApp.getOperatorSettings().isTransitEnabled()) {
            activeDealPresent = false;
            ArrayList<PEligibility> peligibilityArrayList = new ArrayList<>();
            activeDealListAdapter = new PEligibilityListAdapter(getApplicationContext(), peligibilityArrayList, null);
            ListView activeDealList = (ListView) findViewById(R.id.activeDealsList);
            activeDealList.setAdapter(activeDealListAdapter);
            findViewById(R.id.eligibility).setVisibility(View.VISIBLE);
            findViewById(R.id.listMyActiveDeal).setVisibility(View.VISIBLE);
            findViewById(R.id.activeEligibilityLabel).setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        loadProgressDialog.show();
        // Network calls run off the UI thread. The two requests are independent and may finish in
        // either order, and either one can dismiss the load dialog.
        new Thread(() -> parseLoadResponse(PRestService.getAccountInfo())).start();
        if (MobileApp.getOperatorSettings().isTransitEnabled()) {
            new Thread(() -> parseEligibilityActiveResponse(PRestService.getIdentifiers())).start();
        }
    }

    private void parseLoadResponse(PResponse pResponse) {
        // A missing body, a non-200 status and malformed JSON all end here; it runs on the calling
        // worker thread, not via runOnUiThread.
        Runnable showError = () -> {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        };
        JSONObject resp = pResponse.response;
        if (resp == null) {
            showError.run();
        } else {
            try {
                int status = resp.getInt("status");
                if (status == 200) {
                    // A null or absent key yields an empty string, so the UI code never sees null;
                    // a missing data object or status throws JSONException and goes to showError.
                    String fname = resp.getJSONObject("data").isNull("firstname") ? "" : resp.getJSONObject("data").getString("firstname");
                    String lname = resp.getJSONObject("data").isNull("lastname") ? "" : resp.getJSONObject("data").getString("lastname");
                    String email = resp.getJSONObject("data").isNull("emailaddress") ? "" : resp.getJSONObject("data").getString("emailaddress");
                    String fbId = resp.getJSONObject("data").isNull("fb_id") ? "" : resp.getJSONObject("data").getString("fb_id");
                    runOnUiThread(() -> {
                        // For example, first name "First" and last name "Last" give "First Last",
                        // while an empty first name gives just "Last" with no leading space.
                        String name = fname + (fname.length() > 0 ? " " : "") + lname;
                        usernameTextView.setText(name);

                        if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
                            // Read permissions are requested only when a Facebook access token
                            // already exists.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                PLog.i("requesting facebook permissions");
                                buttonFbLink.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
                            }
                            // For a linked account, the code caches the id and display name, shows
                            // the picture and hides the link prompt; the update button appears
                            // only when the server holds no email.
                            if (!fbId.isEmpty()) {
                                AppData.setString("FACEBOOK_ID", fbId);
                                AppData.setString("FACEBOOK_NAME", name);
                                profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
                                profilePictureView.setVisibility(View.VISIBLE);
                                if (email.length() > 0) {
                                    btnUpdate.setVisibility(View.GONE);
                                } else {
                                    btnUpdate.setVisibility(View.VISIBLE);
                                }
                                linkFbView.setVisibility(View.GONE);
                                runOnUiThread(this::initMenuHelper);
                            } else {
                                profilePictureView.setVisibility(View.GONE);
                                btnUpdate.setVisibility(View.VISIBLE);
                                linkFbView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // When Facebook login is disabled for the operator, only manual
                            // updating is offered.
                            profilePictureView.setVisibility(View.GONE);
                            btnUpdate.setVisibility(View.VISIBLE);
                            linkFbView.setVisibility(View.GONE);
                        }
                        emailText.setText(email);
                        // The email row is hidden when the address is empty.
                        findViewById(R.id.activity_profile_email_row).setVisibility(email.length() != 0 ? View.VISIBLE : View.GONE);
                        // The ID shown here comes from AppData, not from this response.
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        dismissLoadDialog();
                    });
                } else {
                    showError.run();
                }
            } catch (JSONException e) {
                showError.run();
            }
        }
    }

    private void parseEligibilityActiveResponse(final PResponse pResponse) {
        JSONObject resp = pResponse.response;
        if (resp != null) {
            try {
                // A 200 status fills the deals list, a 404 empties it, and any other status shows
                // the server's error message.
                if (resp.getInt("status") == 200) {
                    JSONArray data = resp.getJSONArray("data");
                    // This is called from the worker thread; dismissLoadDialog ignores any
                    // exception the dismiss throws.
                    dismissLoadDialog();
                    PLog.i("Get user specific deals response", data.toString());

                    updateUIwithUserDeals(data);
                } else if (resp.getInt("status") == 404) {
                    runOnUiThread(() -> activeDealListAdapter.clear());
                    dismissLoadDialog();
                } else {
                    ViewUtils.showApiErrorMessage(resp);
                    dismissLoadDialog();
                }
            } catch (JSONException e) {
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        } else {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void updateUIwithUserDeals(JSONArray data) throws JSONException {
        // Reset before scanning, so an earlier load cannot leave it true.
        activeDealPresent = false;
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            PEligibility eligibility = new PEligibility(obj);
            PLog.i("default value", eligibility.getDefaultValue());
            // Only entries whose default value is "1" count as active. Each match posts a clear
            // followed by an add, and posted runnables run in order, so the list ends with only
            // the last match. With matches at indexes 1 and 3, entry 3 remains.
            if (eligibility.getDefaultValue().equals("1")) {
                activeDealPresent = true;
                eligibility.loadImage(activeDealListAdapter);
                runOnUiThread(() -> {
                    activeDealListAdapter.clear();
                    activeDealListAdapter.add(eligibility);
                    activeDealListAdapter.notifyDataSetChanged();
                });
            }
        }
        // When nothing matched, one placeholder entry with a fixed message replaces the list
        // contents.
        if (!activeDealPresent) {
            PEligibility eligibility = new PEligibility("No Active Deals Found");
            runOnUiThread(() -> {
                activeDealListAdapter.clear();
                activeDealListAdapter.add(eligibility);
                activeDealListAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * The isShowing check skips a hidden dialog, and any exception from dismiss is ignored, so
     * both load threads can call this.
     */
    private void dismissLoadDialog() {
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Layout click handler; it registers the Facebook login callback on buttonFbLink.
     */
    public void onLinkToFbClick(View view) {
        onFbLogin();
    }

    /**
     * user authentication with facebook
     */
    private void onFbLogin() {
        PLog.i("Logging into Facebook");
        // The callback fires once callbackManager gets the login result. On success it loads the
        // Facebook user, and it links the account on the server only if a non-null object comes
        // back. Cancel and error do nothing.
        buttonFbLink.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                PLog.i("Returned from call into Facebook");
                pFacebookUserData.loadFbUser((object) -> {
                    if (object != null) {
                        linkFbToParker();
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded to the Facebook callback manager, after which the
        // callback is registered again; any other result just dismisses the Facebook signup
        // dialog.
        if (resultCode == RESULT_OK) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            PLog.i("fb session");
            onFbLogin();
        } else {
            dismissFacebookDialog();
        }
    }

    /**
     * update server
     */
    private void linkFbToParker() {
        // The save dialog is dismissed in parseSaveResponse on the UI thread.
        saveProgressDialog.show();
        new Thread(() -> {
            // These are stored in fields so that parseSaveResponse can cache and display the same
            // values once the server accepts them.
            emailaddress = pFacebookUserData.getEmail();
            gender = pFacebookUserData.getGender();
            timezone = pFacebookUserData.getTimeZone();
            first_name = pFacebookUserData.getFirstName();
            last_name = pFacebookUserData.getLastName();
            id = pFacebookUserData.getFacebookId();

            // The response comes back synchronously, so this call must stay on the worker thread.
            PResponse r = PRestService.linkFbToParker(id, first_name, last_name, emailaddress, gender, timezone, "");
            parseSaveResponse(r);
        }).start();
    }

    private void parseSaveResponse(final PResponse pResponse) {
        // The whole response is handled on the UI thread; a null body only dismisses the dialog
        // and shows nothing.
        runOnUiThread(() -> {
            try {
                if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
                    saveProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject resp = pResponse.response;
            if (resp != null) {
                try {
                    if (resp.getInt("status") == 200) {
                        // On success the values sent to the server are cached. The stored name
                        // joins first and last name with a newline, while the on-screen name uses
                        // a space.
                        AppData.setString("FACEBOOK_ID", id);
                        AppData.setString("FACEBOOK_NAME", this.first_name + "\n" + last_name);
                        AppData.setString("EMAIL_ADDRESS", emailaddress);
                        btnUpdate.setVisibility(View.GONE);
                        linkFbView.setVisibility(View.GONE);
                        profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
                        String name = first_name + (first_name.length() > 0 ? " " : "") + last_name;
                        usernameTextView.setText(name);
                        runOnUiThread(this::initMenuHelper);
                    } else {
                        ViewUtils.showApiErrorMessage(resp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }
        });
    }

    private void dismissFacebookDialog() {
        try {
            if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
                facebookSignupDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }


    public void onUpdateButtonClick(View view) {
        // Opens the profile edit screen; onResume reloads this screen when the user comes back.
        Intent intent = new Intent(ProfilePreviewActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    public void onEligibilityButtonClick(View view) {
        Intent intent = new Intent(ProfilePreviewActivity.this, EligibilitySystemActivity.class);
        startActivity(intent);
    }
}
