// Stand-in for the Facebook Android SDK's LoginButton: a plain Button; a click first runs the app's own click listener,
// then logs out when a token is current, else starts the stand-in login (see LoginManager) for the hosting activity.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions;
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        readPermissions = new ArrayList<>();
        super.setOnClickListener(this::onLoginClick);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void setReadPermissions(String... permissions) {
        setReadPermissions(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private void onLoginClick(View view) {
        if (externalOnClickListener != null)
            externalOnClickListener.onClick(view);
        if (AccessToken.getCurrentAccessToken() != null) {
            // Logs out at once, whereas the SDK's button by default first asks in a confirmation
            // dialog.
            LoginManager.getInstance().logOut();
            return;
        }
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        // With no Activity found the click does nothing here, while the SDK throws a
        // FacebookException.
        if (context instanceof Activity)
            LoginManager.getInstance().logInWithReadPermissions((Activity) context, readPermissions);
    }
}
