// Stand-in for the Facebook Android SDK's LoginManager: a login starts com.facebook.FacebookActivity for result
// (request code 64206, as the real SDK), which signs in the local identity a test or try has set, or cancels.
// Test hooks: LoginManager.setLocalIdentity(json) sets the identity (the "me" JSON: id, first_name, last_name, email,
// gender, timezone...; null makes the login cancel); LoginManager.signInLocalIdentity() makes it signed in at once.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final String EXTRA_IDENTITY = "com.facebook.login.identity";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    private static LoginManager instance;
    private static volatile JSONObject localIdentity;
    private static final Map<String, JSONObject> signedInIdentities = new HashMap<>();

    static {
        CallbackManagerImpl.registerStaticCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> getInstance().onActivityResult(resultCode, data, null));
    }

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /** Test hook: the identity the next login signs in (null: the user cancels). */
    public static void setLocalIdentity(JSONObject identity) {
        localIdentity = identity;
    }

    public static JSONObject getLocalIdentity() {
        return localIdentity;
    }

    /** Test hook: signs the local identity in at once, as a completed login does. */
    public static void signInLocalIdentity() {
        signIn(localIdentity, Collections.<String>emptyList());
    }

    /** The identity the token was signed in for, while it is the current token (used by GraphRequest). */
    public static JSONObject getSignedInIdentity(AccessToken accessToken) {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken())
            return null;
        synchronized (signedInIdentities) {
            return signedInIdentities.get(accessToken.getToken());
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_IDENTITY)) {
            List<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
            AccessToken token;
            try {
                token = signIn(new JSONObject(data.getStringExtra(EXTRA_IDENTITY)), permissions != null ? permissions : Collections.<String>emptyList());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            if (callback != null)
                callback.onSuccess(new LoginResult(token, new HashSet<>(token.getPermissions()), new HashSet<String>()));
        } else if (callback != null) {
            callback.onCancel();
        }
        return true;
    }

    private static AccessToken signIn(JSONObject identity, Collection<String> permissions) {
        if (identity == null)
            throw new IllegalStateException("no local identity set");
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), identity.optString("id"), permissions);
        synchronized (signedInIdentities) {
            signedInIdentities.put(token.getToken(), identity);
        }
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
