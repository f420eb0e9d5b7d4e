/*
 * Entry screen offering to join or create a family account; each button opens the chosen screen
 * and finishes this one, and back opens the family account select screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;

/**
 * Lets the user choose between joining and creating a family account.
 */
public class FamilyAccountStartActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_start);
        setupUI(findViewById(R.id.parent));
    }

    public void onJoinFamilyClick(View button) {
        Intent start = new Intent(this, JoinFamilyAccountActivity.class);
        startActivity(start);

        // Finishing removes this screen from the back stack once the next screen starts.
        finish();
    }

    public void onCreateFamilyClick(View button) {
        Intent start = new Intent(this, FamilyAccountCreateActivity.class);
        startActivity(start);

        finish();
    }

    @Override
    public void navigateBack() {
        startActivity(new Intent(FamilyAccountStartActivity.this, FamilyAccountSelectActivity.class));
        finish();
    }
}
