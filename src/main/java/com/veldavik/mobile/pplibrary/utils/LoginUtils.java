/*
 * Runs the parker login flows by PIN and by Facebook, and logout, keeping login state in AppData
 * and the session. A PIN login stores the returned session key, then either shows new terms or
 * fetches parker status before the caller's success callback runs. A Facebook login loads the
 * profile, saves it to the server, stores the returned keys, fetches parker status and calls
 * loginComplete. loginComplete marks the user logged in, registers for push once, then routes on.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtils {

    /**
     * The logged-in flag is set first in both cases, and navigation waits for push registration
     * only while REGISTERED_FOR_PUSH is false.
     */
    public static void loginComplete() {
        // First we set the session is logged in flag...
        AppData.setBoolean("USER_IS_LOGGED_IN", true);

        // Then we either register the device or go forward.
        if(!AppData.getBoolean("REGISTERED_FOR_PUSH")) {
            ServiceUtils.registerDevice(() -> navigateForwardAfterLoginComplete());
        } else {
            navigateForwardAfterLoginComplete();
        }
    }

    static void navigateForwardAfterLoginComplete() {
        // Figure out what the destination should be...
        Intent destination = ViewUtils.getLandingScreenIntent(MobileApp.getActivityContext());

        // If an after-login intent was set, use a copy of it as the destination instead...
        if(Session.getAfterLoginIntent() != null) {
            // The stored intent is cloned and then cleared, so it is used once and a later login
            // falls back to the landing screen.
            destination = (Intent) Session.getAfterLoginIntent().clone();
            Session.setAfterLoginIntent(null);
        }

        // Then, navigate to the destination...
        Router.goFromRoot(destination);
    }

    public static void logInWithPin(final String pin, final Runnable onSuccess, final Runnable onFailure, final Runnable onTermsDeclined) {
        PRestService.verifyPin(new HashMap<String, String>() {{
            put("pinCode", pin);
        }}, response -> {
            // Handle successful pin verify request...
            try {
                // Set session data and check for new Terms and Conditions...
                JSONObject data = response.getJSONObject("data");
                // The session key is stored before the terms check, so it stays set even if
                // reading the term array then throws and onFailure runs.
                AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));
                // Only the first entry of a non-empty term array is shown, and an empty array goes
                // straight to parker status and then onSuccess.
                if(data.getJSONArray("term").length() > 0) {
                    JSONObject newTerms = data.getJSONArray("term").getJSONObject(0);
                    promptNewTerms(newTerms.getString("term_url"), newTerms.getString("condition_url"), onSuccess, onTermsDeclined);
                } else {
                    // ... there aren't any so we can continue with the login process...
                    PRestService.getParkerStatus(onSuccess);
                }
            } catch (JSONException e) {
                // A missing or mistyped response field is reported through onFailure, the same as
                // a failed request.
                e.printStackTrace();
                onFailure.run();
            }
        }, errorResponse -> onFailure.run());
    }

    /**
     * Accepting sends the acceptance to the server. If that succeeds, parker status is fetched
     * before onAccept; if it fails, onAccept runs directly, so the login continues either way.
     * Declining runs onDecline.
     */
    private static void promptNewTerms(String termUrl, String conditionUrl, final Runnable onAccept, final Runnable onDecline) {
        // Prompt the user with the new Terms and Conditions...
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog dialog = new PDialog(
                    MobileApp.getActivityContext(),
                    Strings.get(R.string.term_update_acceptance_title),
                    Strings.get(R.string.term_update_acceptance_message),
                    () -> PRestService.acceptTermsAndConditions(
                            response -> PRestService.getParkerStatus(onAccept),
                            response -> onAccept.run()
                    ),
                    () -> {
                        PLog.i("user chose to reject new terms and conditions");
                        onDecline.run();
                    });
            dialog.setPositiveButtonText(Strings.get(R.string.term_update_accept));
            dialog.setNegativeButtonText(Strings.get(R.string.term_update_decline));

            // termUrl goes under the terms label and conditionUrl under the privacy label.
            dialog.addLink(Strings.get(R.string.term_update_ts_and_cs_link), termUrl);
            dialog.addLink(Strings.get(R.string.term_update_privacy_link), conditionUrl);

            dialog.show();
        });
    }

    /**
     * True when both the parker ID and the verification key are stored, whichever login wrote
     * them.
     */
    private static boolean isAccountValid() {
        return AppData.has("PARKER_ID") && AppData.has("VERIFICATION_KEY");
    }

    public static boolean isNonFacebookAccountValid() {
        // Facebook logins set LOGGED_IN_THROUGH_FB, which makes this false.
        return isAccountValid() && !AppData.getBoolean("LOGGED_IN_THROUGH_FB");
    }

    public static boolean isFacebookAccountValid() {
        return isAccountValid() && AccessToken.getCurrentAccessToken() != null;
    }

    public static void logInWithFacebook() {
        PFacebookUserData.getInstance().loadFbUser(response -> {
            // A null profile ends the flow with no callback and no error shown.
            if(response != null) {
                syncParkerWithFacebookProfile(() -> PRestService.getParkerStatus(() -> loginComplete()));
            }
        });
    }

    private static void syncParkerWithFacebookProfile(final Runnable onComplete) {
        final PFacebookUserData pFacebookUserData = PFacebookUserData.getInstance();

        PRestService.saveFacebookParker(new HashMap<String, String>() {{
            put("emailAddress", pFacebookUserData.getEmail());
            put("facebookId", pFacebookUserData.getFacebookId());
            put("firstName", pFacebookUserData.getFirstName());
            put("gender", pFacebookUserData.getGender());
            put("lastName", pFacebookUserData.getLastName());
            put("timezone", pFacebookUserData.getTimeZone());
        }}, response -> {
            // Handle success response...
            try {
                JSONObject data = response.getJSONObject("data");

                // Store the data in app data...
                AppData.setString("EMAIL_ADDRESS", pFacebookUserData.getEmail());
                AppData.setString("PARKER_ID", data.getString("parkerid"));
                AppData.setString("FACEBOOK_ID", pFacebookUserData.getFacebookId());
                // First and last names are joined with a newline, giving a two-line name.
                AppData.setString("FACEBOOK_NAME", pFacebookUserData.getFirstName() + "\n" + pFacebookUserData.getLastName());
                AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));
                AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
                AppData.setBoolean("LOGGED_IN_THROUGH_FB", true);
                if(onComplete != null) {
                    onComplete.run();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, errorMessage -> ViewUtils.showApiErrorMessage(errorMessage));
    }

    public static void logout() {
        // These four keys are cleared on every logout.
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN", "SESSION_KEY", "USER_IS_LOGGED_IN");
        // The Facebook branch also drops the Facebook and parker IDs, signs out of the Facebook
        // SDK and clears the session. The other branch keeps PARKER_ID and VERIFICATION_KEY, so
        // isNonFacebookAccountValid can still be true afterwards.
        if(FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {
            AppData.remove("FACEBOOK_ID", "PARKER_ID");
            LoginManager.getInstance().logOut();
            Session.clear();
            Router.goFromRoot(Whitelabel.hasHomeActivity() ? Whitelabel.getHomeActivityClass() : WelcomeActivity.class);
        } else {
            Router.goFromRoot(LoginActivity.class);
        }
    }

}
