/*
 * Joins the user to a family account with an invite code. The code's format is checked locally,
 * then it is sent on a background thread. A response status of 200 records family counts of one
 * and opens the success screen, and anything else shows an error. Back navigation goes to the
 * family account selection screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinFamilyAccountActivity extends PActivity {
    /**
     * The text is read twice: once for validation on click, and again on the background thread
     * when sending.
     */
    private EditText code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        code = (EditText) findViewById(R.id.joinFamilyTextBox);
    }

    public void onJoinFamily(View v) {
        String codeTxt = code.getText().toString();
        // For example, "AB12CD34EF" passes, while "AB12-CD34E" has ten characters but fails the
        // alphanumeric check because of the hyphen.
        if (verifyInviteCode(codeTxt)) {
            joinFamilyAccount();
        } else {
            ViewUtils.alert(JoinFamilyAccountActivity.this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_invalid_message));
        }
    }

    /**
     * A valid code has exactly 10 characters and is alphanumeric. An empty entry always fails on
     * length.
     */
    private boolean verifyInviteCode(String code) {
        return code.length() == 10 && StringUtils.isAlphanumeric(code);
    }

    private void joinFamilyAccount() {
        // The request runs off the main thread, and parseResponse runs on that same background
        // thread.
        new Thread(() -> {
            PResponse r = PRestService.joinFamilyAccount(code.getText().toString());
            parseResponse(r);
        }).start();
    }

    private void parseResponse(PResponse r) {
        JSONObject response = r.response;
        // A null body means no usable reply, so only the generic error is shown.
        if (response == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            // Only a status field of exactly 200 counts as joined. Any other value shows the API
            // error with the join error texts.
            if (response.getInt("status") == 200) {
                Session.setCurrentFamilyCount(1);
                Session.setCurrentMemberFamilyCount(1);
                Intent i = new Intent(JoinFamilyAccountActivity.this, JoinFamilyAccountSuccessActivity.class);
                startActivity(i);
                // Finishing here means going back from the success screen does not return to code
                // entry.
                finish();
            } else {
                ViewUtils.showApiErrorMessage(response, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void navigateBack() {
        // Going back always opens family account selection as a new screen and closes this one.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
