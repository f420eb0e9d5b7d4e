/*
 * Shows one family account's name from the launch extras, loads its owner's name and contact
 * details, and lets the user leave the family after confirming in a dialog. Each server request
 * runs on a new worker thread. Its result goes to a parse method that moves back to the UI thread
 * with runOnUiThread before reading the JSON and updating views. familyId and ownerId are read
 * from the extras in initComponents and used later by the requests. A successful leave, like back
 * navigation, opens the family selection screen and finishes this one.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FamilyAccountDetailsActivity displays all relevant information about the
 * selected Family Account, including a button to leave the Family Account.
 */
public class FamilyAccountDetailsActivity extends PActivity {
    // Locals
    private String familyId;
    /**
     * ownerId, like familyId above, is set only from the launch extras, so either stays null when
     * its key is absent.
     */
    private String ownerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_details);
        setupUI(findViewById(R.id.parent));
        // Runs after setContentView because it looks up views from that layout.
        initComponents();
    }

    private void initComponents() {
        Bundle extras = getIntent().getExtras();
        // With no extras, no field is set and no owner request is made, so the owner views keep
        // their layout defaults.
        if (extras != null) {
            if (extras.containsKey("familyName")) {
                setFamilyNameText(extras.getString("familyName"));
            }

            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }

            if (extras.containsKey("ownerId")) {
                ownerId = extras.getString("ownerId");
            }

            // request detailed information about the owner of this family
            Thread thread = new Thread(() -> {
                // The request runs on the worker thread, and parseOwnerResponse then hands the
                // view work back to the UI thread.
                parseOwnerResponse(
                        PRestService.getFamilyAccountOwnerDetails(ownerId));
            });
            thread.start();
        }
    }

    /**
     * Populate the controls on this screen with information about the selected
     * Family Account.
     */
    private void setFamilyNameText(String familyName) {
        TextView familyNameText = (TextView) findViewById(R.id.familyNameText);
        familyNameText.setText(familyName);
    }

    public void onLeaveFamilyButtonClick(View v) {
        // Confirming starts a new thread that calls leaveFamilyAccount, which starts the request
        // thread itself.
        PDialog alert = new PDialog(
                this,
                Strings.get(R.string.fagd_leave_confirm_btn),
                Strings.get(R.string.fagd_leave_family_confirmation_message),
                () -> new Thread(() -> leaveFamilyAccount()).start(), null);

        alert.setPositiveButtonText(Strings.get(R.string.yes));
        alert.setNegativeButtonText(Strings.get(R.string.no));
        alert.show();
    }

    /**
     * Leave the selected Family Account.
     */
    @SuppressWarnings("WeakerAccess")
    final void leaveFamilyAccount() {
        // familyId must already have been read from the extras, or null is sent with the request.
        Thread thread = new Thread(() -> {
            parseLeaveResponse(PRestService.leaveFamily(familyId));
        });
        thread.start();
    }

    /**
     * Parse response details about the Owner of the selected Family Account.
     */
    private void parseOwnerResponse(PResponse response) {
        // Views may only be touched on the UI thread, so the whole parse runs there.
        runOnUiThread(() -> {
            JSONObject jsonObject = response.response;
            if (null == jsonObject) {
                ViewUtils.showApiErrorMessage();
            } else {
                try {
                    int status = jsonObject.getInt("status");

                    // Both 200 and 302 count as success.
                    if (status == 200 || status == 302) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        TextView ownerNameText = (TextView) findViewById(R.id.ownerNameText);
                        PPTextView ownerNameTextLabel = (PPTextView) findViewById(R.id.ownerNameTextLabel);

                        String ownerName = "" + data.getString("first_name");
                        ownerName += " ";
                        ownerName += data.getString("last_name");
                        // A JSON null read as a string gives the text "null", which is removed
                        // here. For example, "Ana" and null give "Ana null", then "Ana ", then
                        // "Ana". Two nulls end as the empty string.
                        ownerName = ownerName.replace("null", "").trim();

                        // With no usable name, both the label and the value are hidden, not shown
                        // blank.
                        if (ownerName.isEmpty()) {
                            ownerNameTextLabel.setVisibility(View.GONE);
                            ownerNameText.setVisibility(View.GONE);
                        } else {
                            ownerNameTextLabel.setVisibility(View.VISIBLE);
                            ownerNameText.setVisibility(View.VISIBLE);
                            ownerNameText.setText(ownerName);
                        }

                        TextView ownerContactText = (TextView) findViewById(R.id.ownerContactText);
                        // The contact text is set whenever the status succeeds, whether or not a
                        // name was shown.
                        ownerContactText.setText(data.getString("contact_info"));
                    } else {
                        ViewUtils.showApiErrorMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type stops parsing at that point. Views already
                    // updated keep their new values and no message is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parse the result of requesting to leave a Family Account.
     */
    private void parseLeaveResponse(PResponse response) {
        runOnUiThread(() -> {
            boolean success;
            JSONObject jsonObject = response.response;
            if (null == jsonObject) {
                ViewUtils.showApiErrorMessage();
            } else {
                try {
                    int status = jsonObject.getInt("status");
                    // Uses the same 200-or-302 success rule as the owner request.
                    success = status == 200 || status == 302;

                    if (success) {
                        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen, so back cannot return to a family the
                        // user has left.
                        finish();
                    } else {
                        ViewUtils.showApiErrorMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void navigateBack() {
        // Back always opens the selection screen rather than whichever screen came before.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
