/*
 * Shows the confirmation screen after joining a family account and fills its bottom help label
 * with a string formatted with the app name. The back action and the continue button both open
 * FamilyAccountSelectActivity and then finish this screen, so it does not stay on the back stack.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class JoinFamilyAccountSuccessActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family_success);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * The help label text comes from the fajs_secondary_help_label resource, with the app_name
     * resource passed in as its format argument.
     */
    private void initComponents() {
        ((PPTextView) findViewById(R.id.familyJoinSuccessBottomLabel)).setText(Strings.get(R.string.fajs_secondary_help_label, getResources().getString(R.string.app_name)));
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The View parameter matches the signature Android requires for a layout onClick handler. The
     * method does the same as navigateBack.
     */
    public void onContinue(View view) {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
