/*
 * Shows one family member's details from intent extras and lets the user remove that member.
 * initComponents copies the member fields and the family's walletId, familyId, members and invites
 * strings into fields, and writeMemberDetails shows the name and either the phone or the email.
 * Removal first asks for confirmation through a PDialog; deleteFamilyMember then calls the removal
 * service on a new thread, drops the matching entry from the members JSON string and calls
 * navigateBack, which relaunches the family manage screen with the current strings.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays an existing member of a family account.
 */
public class FamilyAccountManageMemberActivity extends PActivity {
    /**
     * Used both for the removal request and to find the member's entry in the members JSON.
     */
    private String memberId;

    private String familyId;
    private String invites;
    private String members;

    private String walletId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage_member);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    /**
     * Loads the component views with data.
     */
    private void initComponents() {
        String memberName = null;
        String memberPhone = null;
        String memberEmail = null;

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is written and all fields stay null.
        if (extras != null) {
            if (extras.containsKey("memberId")) {
                memberId = extras.getString("memberId");
            }

            if (extras.containsKey("memberName")) {
                memberName = extras.getString("memberName");
            }

            if (extras.containsKey("memberPhone")) {
                memberPhone = extras.getString("memberPhone");
            }

            if (extras.containsKey("memberEmail")) {
                memberEmail = extras.getString("memberEmail");
            }

            // Kept as raw strings so navigateBack can hand them back to the manage screen.
            walletId = extras.getString("walletId");
            familyId = extras.getString("familyId");
            members = extras.getString("members");
            invites = extras.getString("invites");

            writeMemberDetails(memberName, memberPhone, memberEmail);
        }
    }

    private void writeMemberDetails(String name, String phone, String email) {
        PPTextView nameValue = (PPTextView)findViewById(R.id.manageFamilyMemberNameData);
        PPTextView phoneValue = (PPTextView)findViewById(R.id.manageFamilyMemberPhoneData);
        PPTextView emailValue = (PPTextView)findViewById(R.id.manageFamilyMemberEmailData);

        PPTextView nameLabel = (PPTextView)findViewById(R.id.manageFamilyMemberNameLabel);
        PPTextView phoneLabel = (PPTextView)findViewById(R.id.manageFamilyMemberPhoneLabel);
        PPTextView emailLabel = (PPTextView)findViewById(R.id.manageFamilyMemberEmailLabel);

        // A null, empty or whitespace-only name hides both the name value and its label.
        if (name != null && !name.trim().equals("")) {
            nameValue.setText(name);
        } else {
            nameValue.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
        }

        // A phone number takes precedence: when present the email row is hidden even if an email
        // was given; otherwise the email row is shown, even when email is null.
        if (phone != null) {
            phoneValue.setText(phone);
            emailValue.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);
        } else {
            emailValue.setText(email);
            phoneValue.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the specified member from the family account.
     */
    final void deleteFamilyMember() {
        // The network call and the JSON editing run off the UI thread.
        new Thread(() -> {
            // The local members list is edited only after this call returns.
            PRestService.removeFamilyMember(memberId);

            try {
                JSONArray newMembers = new JSONArray(members);
                for (int i = 0; i < newMembers.length(); i++) {
                    JSONObject jsonObject = newMembers.getJSONObject(i);
                    if (jsonObject.getString("id").equals(memberId)) {
                        // JSONArray.remove exists only from API 19; older versions rebuild the
                        // array from a list with that index removed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            newMembers.remove(i);
                        } else {
                            ArrayList<JSONObject> tempList = JSONUtils.jsonArrayToList(newMembers);
                            tempList.remove(i);

                            newMembers = new JSONArray(tempList);
                        }

                        // This updated string is what navigateBack forwards; for example, three
                        // members with the second matching leaves a two-element array.
                        members = newMembers.toString();

                        navigateBack();

                        // Stops at the first matching id; if no id matches, members is unchanged
                        // and no navigation happens.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Prompts the user for confirmation that they would like to delete the selected family member
     * from the family account.
     */
    public void onRemoveMemberBtnClick(View button) {
        // deleteFamilyMember is passed as the dialog's action, so removal runs only through this
        // dialog.
        PDialog confirmDialog =
                new PDialog(
                        this,
                        "Confirm",
                        "Are you sure you would like to delete this member from your family?",
                        this::deleteFamilyMember,
                        null);

        confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
        confirmDialog.setNegativeButtonText(Strings.get(R.string.no));
        confirmDialog.show();
    }

    @Override
    public void navigateBack() {
        // Relaunches the manage screen with the current family data instead of returning to the
        // previous screen.
        Intent manageActivity = new Intent(this, FamilyAccountManageActivity.class);
        manageActivity.putExtra("walletId", walletId);
        manageActivity.putExtra("members", members);
        manageActivity.putExtra("invites", invites);
        manageActivity.putExtra("familyId", familyId);
        startActivity(manageActivity);

        finish();
    }
}
