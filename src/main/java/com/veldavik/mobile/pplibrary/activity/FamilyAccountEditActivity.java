/*
 * Lets the user delete a family account after confirming in a dialog. It also keeps the extras it
 * was launched with so that back navigation can rebuild the manage screen. The delete button calls
 * confirmFamilyDelete. Its dialog starts deleteFamilyAccount, whose worker thread calls
 * parseDeleteResponse. On status 200 that shows an alert whose callback opens the selection
 * screen. Only familyId reaches the server; walletId, invites and members are passed back
 * unchanged.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONObject;

/**
 * FamilyAccountEditActivity lets the user delete the Family Account.
 */
public class FamilyAccountEditActivity extends PActivity {
    // locals
    private String walletId;
    /**
     * invites and members are kept as strings and only forwarded in navigateBack.
     */
    private String invites;
    private String members;
    private String familyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_edit);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * A missing key leaves its field null, and that null is then put into the back-navigation
     * intent.
     */
    private void initComponents() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("walletId")) {
                walletId = extras.getString("walletId");
            }
            if (extras.containsKey("invites")) {
                invites = extras.getString("invites");
            }
            if (extras.containsKey("members")) {
                members = extras.getString("members");
            }
            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }
        }
    }

    /**
     * Navigate to the screen that allows users to select a Family Account.
     */
    final void navigateToFamilySelect() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        // Finishing drops this screen, so back from the selection screen does not return to a
        // deleted family.
        finish();
    }

    final void deleteFamilyAccount() {
        // The request and parseDeleteResponse both run on this worker thread.
        Thread thread = new Thread(() -> parseDeleteResponse(PRestService.deleteFamilyAccount(familyId)));
        thread.start();
    }

    private void parseDeleteResponse(PResponse response) {
        JSONObject jsonObject = response.response;
        try {
            // A null body or a missing status throws here and is caught by the general handler
            // below.
            int status = jsonObject.getInt("status");
            // Only 200 counts as success here, unlike the 200-or-302 rule on the details screen.
            if (status == 200) {
                ViewUtils.alert(this,
                        Strings.get(R.string.fae_delete_success_title),
                        Strings.get(R.string.fae_delete_success_message),
                        () -> navigateToFamilySelect());
            } else {
                ViewUtils.showApiErrorMessage(jsonObject,
                        Strings.get(R.string.fae_delete_account_failure_title),
                        Strings.get(R.string.fae_delete_account_failure_message));
            }
        } catch (Exception ex) {
            // Any exception, including a null JSON body, shows the generic API error.
            ViewUtils.showApiErrorMessage();
        }
    }

    private void confirmFamilyDelete() {
        PDialog alert = new PDialog(
                this,
                Strings.get(R.string.fae_confirm_delete_title),
                Strings.get(R.string.fae_confirm_delete_message),
                () -> new Thread(() -> deleteFamilyAccount()).start(), null);

        alert.setPositiveButtonText(Strings.get(R.string.yes));
        alert.setNegativeButtonText(Strings.get(R.string.no));
        alert.show();
    }

    public void onDeleteFamilyBtnClick(View v) {
        confirmFamilyDelete();
    }

    @Override
    public void navigateBack() {
        // Passes the four saved extras back so the manage screen can reload the same family.
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
