// Stand-in for the Facebook Android SDK's FacebookActivity (the login screen): returns at once with the local
// identity set by LoginManager.setLocalIdentity (RESULT_OK), or RESULT_CANCELED when none is set.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject identity = LoginManager.getLocalIdentity();
        if (identity == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent().putExtra(LoginManager.EXTRA_IDENTITY, identity.toString());
            if (getIntent().hasExtra(LoginManager.EXTRA_PERMISSIONS))
                data.putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
