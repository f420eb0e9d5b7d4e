/*
 * Router starts activities relative to whichever Activity MobileApp reports as current, turning a
 * map of named values into Intent extras. Overloads without params pass an empty map and funnel
 * into private methods that attach the bundle, then call startActivity or startActivityForResult,
 * or, for goFromRoot, start with flags that clear the task. back finishes the current activity,
 * optionally setting a result intent first. Every call depends on currentActivity() returning a
 * live Activity at the moment of the call.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Router {

    public static void go(Class<?> targetActivity) {
        go(targetActivity, new HashMap<>());
    }

    public static void go(Class<?> targetActivity, HashMap<String, Object> params) {
        Intent intent = Router.newIntent(targetActivity);
        go(intent, params);
    }

    public static void go(Intent intent) {
        go(intent, new HashMap<>());
    }

    private static void go(Intent intent, HashMap<String, Object> params) {
        intent.putExtras(createBundleFromParams(params));
        currentActivity().startActivity(intent);
    }

    public static void goForResult(Class<?> targetActivity, int requestCode) {
        goForResult(targetActivity, requestCode, new HashMap<>());
    }

    public static void goForResult(Class<?> targetActivity, int requestCode, HashMap<String, Object> params) {
        Intent intent = Router.newIntent(targetActivity);
        goForResult(intent, requestCode, params);
    }

    public static void goForResult(Intent intent, int requestCode) {
        goForResult(intent, requestCode, new HashMap<>());
    }

    private static void goForResult(Intent intent, int requestCode, HashMap<String, Object> params) {
        intent.putExtras(createBundleFromParams(params));
        currentActivity().startActivityForResult(intent, requestCode);
    }

    public static void goFromRoot(Class<?> targetActivity) {
        goFromRoot(targetActivity, new HashMap<>());
    }

    public static void goFromRoot(Class<?> targetActivity, HashMap<String, Object> params) {
        Intent intent = Router.newIntent(targetActivity);
        goFromRoot(intent, params);
    }

    public static void goFromRoot(Intent intent) {
        goFromRoot(intent, new HashMap<>());
    }

    private static void goFromRoot(Intent intent, HashMap<String, Object> params) {
        // A flag counts as true only when its value is a Boolean true; a missing key or a value of
        // another type reads as false.
        boolean forceNavigation = params.get("forceNavigation") instanceof Boolean &&
                ((Boolean) params.get("forceNavigation"));
        // Intents built by newIntent always carry a component; a raw Intent without one would fail
        // here on getClassName().
        boolean newActivity = !intent.getComponent().getClassName().equals(currentActivity().getClass().getName());
        boolean fromSideMenu = params.get("fromSideMenu") instanceof Boolean &&
                ((Boolean) params.get("fromSideMenu"));

        // From the side menu to the already shown activity: only a session with another parker entry is reopened
        if (!forceNavigation && !newActivity && fromSideMenu) {
            // The && short-circuits, so the int cast runs only when the target is SessionActivity,
            // and then params must hold an Integer under "parkerentryid". The shown activity's
            // missing extra reads as 0. Example: the current session shows entry 5; a request for
            // entry 7 reopens it, while a request for 5 returns without starting anything.
            boolean isSessionActivityWithDifferentPED = (SessionActivity.class.getName().equals(intent.getComponent().getClassName()) &&
                   ((int) params.get("parkerentryid") != currentActivity().getIntent().getIntExtra("parkerentryid", 0)));

            if (!isSessionActivityWithDifferentPED) {
                return;
            }
        }

        intent.putExtras(createBundleFromParams(params));
        // Together these flags make the target the only activity in a fresh task, so pressing back
        // will not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        currentActivity().startActivity(intent);
        // This is called after startActivity on the launching activity, replacing the default
        // transition with the library's own animations.
        currentActivity().overridePendingTransition(R.anim.appear, R.anim.disappear);
    }

    public static void back() {
        currentActivity().finish();
    }

    public static void back(int resultCode) {
        back(resultCode, new HashMap<>());
    }

    public static void back(int resultCode, HashMap<String, Object> params) {
        Intent intent = new Intent();
        intent.putExtras(createBundleFromParams(params));
        // The result must be set before finish() runs in back(), or the caller of goForResult
        // would not receive it.
        currentActivity().setResult(resultCode, intent);
        back();
    }

    public static Intent newIntent(Class<?> targetActivity) {
        return new Intent(currentActivity(), targetActivity);
    }

    public static Intent newIntent(Class<?> targetActivity, HashMap<String, Object> params) {
        Intent intent = newIntent(targetActivity);
        intent.putExtras(createBundleFromParams(params));
        return intent;
    }

    public static Activity currentActivity() {
        return MobileApp.getActivityContext();
    }

    /**
     * Checks run in order, so an object that is both Parcelable and Serializable is stored as
     * Parcelable. Types not listed fall through to the later checks: a Long of 5 is stored through
     * putSerializable, not putLong. Null values, and objects that are neither Parcelable nor
     * Serializable, are silently dropped.
     */
    private static Bundle createBundleFromParams(HashMap<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) entry.getValue());
            } else if (entry.getValue() instanceof Parcelable) {
                bundle.putParcelable(entry.getKey(), (Parcelable) entry.getValue());
            } else if (entry.getValue() instanceof Serializable) {
                bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
        }
        return bundle;
    }
}
