/*
 * Offers the login choices that the operator settings allow (phone, email and Facebook) and routes
 * to the matching verification screen. When Facebook is the only valid method, the screen hides
 * its components and clicks the Facebook button itself. onActivityResult then either completes the
 * Facebook login or navigates back.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.Arrays;

public class LoginMethodActivity extends PActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppData.remove("USER_IS_LOGGED_IN");

    setContentView(R.layout.activity_login_method);

    setupUI(findViewById(R.id.parent));

    initComponents();
  }

  private void initComponents() {
    // The header text is the lt_message string filled in with the company name.
    setViewText(findViewById(R.id.loginTypeHeader),
        Strings.get(R.string.lt_message, Strings.get(R.string.company_name)));
    setViewVisibility(findViewById(R.id.phoneButton), MobileApp.getOperatorSettings().isPhoneLoginEnabled());
    setViewVisibility(findViewById(R.id.emailButton), MobileApp.getOperatorSettings().isEmailLoginEnabled());

    LoginButton fbLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
    setViewVisibility(fbLoginButton, MobileApp.getOperatorSettings().isFbLoginEnabled());

    if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
      PLog.i(getTag(), "requesting facebook permissions");
      // These permissions are set before the automatic click below, so that click requests them.
      fbLoginButton.setReadPermissions(
          Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));

      if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
        hideComponents();
        fbLoginButton.performClick();
      }
    }
  }

  public void onPhoneButtonClick(View view) {
    // Choosing phone or email clears the Facebook marker before routing.
    AppData.remove("LOGGED_IN_THROUGH_FB");
    Router.go(MobileVerificationActivity.class);
  }

  public void onEmailButtonClick(View view) {
    AppData.remove("LOGGED_IN_THROUGH_FB");
    Router.go(EmailVerificationActivity.class);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      // A successful result is passed to a newly created CallbackManager before LoginUtils
      // completes the Facebook login.
      CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
      LoginUtils.logInWithFacebook();
    } else if (MobileApp.getOperatorSettings().isFbLoginEnabled()
        && MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
      // Any other result, when Facebook is the sole method and was clicked automatically, sends
      // the user back.
      navigateBack();
    }
  }
}
