/*
 * Application subclass that holds process-wide static state: the application context, the activity
 * most recently created, started or resumed, whether an activity is currently resumed, the parsed
 * operator settings and a chat adapter shared between screens. The lifecycle callbacks registered
 * in onCreate keep the activity fields current. They also fire the one-shot listeners set through
 * notifyNewActivityStarted and notifyActivityLayoutComplete. On each resume, they restart the app
 * from its launcher intent when the API base URL is an empty string. The static helpers read these
 * fields, so they rely on onCreate or setCustomAppContext having run first.
 */
package com.veldavik.mobile.pplibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.adapters.ChatAdapter;
import com.veldavik.mobile.pplibrary.interfaces.Interfaces;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static
    @SuppressLint("StaticFieldLeak")
    Context applicationContext;

    /**
     * Set on every resume and cleared on every pause, so it is null between one activity's pause
     * and the next resume; isApplicationPaused reads only this field.
     */
    private static
    @SuppressLint("StaticFieldLeak")
    Activity activeActivity = null;

    private static
    @SuppressLint("StaticFieldLeak")
    Activity currentActivity = null;

    private static
    @SuppressLint("StaticFieldLeak")
    ChatAdapter chatAdapter = null;

    /**
     * Starts with a default instance, and every assignment stores a new instance, so
     * getOperatorSettings never returns null.
     */
    private static POperatorSettings operatorSettings = new POperatorSettings();

    /**
     * One-shot listeners: each fires at most once and is then cleared by the lifecycle callbacks,
     * and setting a new one replaces any pending one.
     */
    private static Interfaces.OnActivityEvent onNewActivityStarted;
    private static Interfaces.OnActivityEvent onActivityLayoutComplete;

    public void onCreate() {
        super.onCreate();
        // Stored statically so the static helpers can reach a context without an instance of this
        // class.
        applicationContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here rather than in onCreate so classes in secondary dex files can
        // be loaded before onCreate runs.
        MultiDex.install(this);
    }

    public static Context getCustomAppContext() {
        return applicationContext;
    }

    public static void setCustomAppContext(Context context) {
        applicationContext = context;
    }

    public static boolean isApplicationPaused() {
        return (activeActivity == null);
    }

    public static Activity getActivityContext() {
        return currentActivity;
    }

    public static boolean isConnectedToNetwork() {
        // Needs the context set by onCreate or setCustomAppContext. It returns false when there is
        // no active network, which shows up as null NetworkInfo.
        ConnectivityManager connectivityManager = (ConnectivityManager) getCustomAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public static void loadOperatorSettings(JSONObject operatorSettingsJson) {
        try {
            // On malformed JSON the previous settings are not kept: they are replaced with
            // defaults.
            operatorSettings = new POperatorSettings(operatorSettingsJson);
        } catch (JSONException e) {
            e.printStackTrace();
            operatorSettings = new POperatorSettings();
        }
    }

    public static POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public static Intent getLauncherIntent() {
        return getCustomAppContext().getPackageManager().getLaunchIntentForPackage(getCustomAppContext().getPackageName());
    }

    public static void setChatActivityAdapter(ChatAdapter adapter) {
        chatAdapter = adapter;
    }

    public static ChatAdapter getChatActivityAdapter() {
        return chatAdapter;
    }

    synchronized public Optional<Tracker> getDefaultTracker() {
        return Whitelabel.getAnalyticsTracker();
    }

    public static void notifyNewActivityStarted(Interfaces.OnActivityEvent callback) {
        onNewActivityStarted = callback;
    }

    public static void notifyActivityLayoutComplete(Interfaces.OnActivityEvent callback) {
        onActivityLayoutComplete = callback;
    }

    public static boolean isInstanceValid() {
        // Only an exact empty string fails this check, so a null base URL still counts as valid.
        return (!"".equals(PRestService.getApiBaseUrl()));
    }

    public static void restart() {
        Router.goFromRoot(getLauncherIntent());
    }

    public static void refreshSideMenu() {
        // Refreshes only when the current activity extends one of these two base classes; any
        // other activity is left as is.
        if (getActivityContext() instanceof PActivity) {
            ((PActivity) getActivityContext()).refreshSideMenu();
        } else if (getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity) getActivityContext()).refreshSideMenu();
        }
    }

    /*
    |--------------------------------------------------------------------------
    | Application Life Cycle
    |--------------------------------------------------------------------------
    */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is still the one held, so a
        // late destroy of an older screen does not wipe a newer one.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activeActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        activeActivity = activity;
        // Calls the listener with the resumed activity and then clears it, so it runs once for the
        // next resume only.
        if (onNewActivityStarted != null) {
            onNewActivityStarted.onEvent(currentActivity);
            onNewActivityStarted = null;
        }
        // Checked on every resume, so an empty base URL sends the user back through the launcher
        // intent from any screen.
        if (!isInstanceValid()) {
            restart();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Fires on the first save-state callback after it is set, passing currentActivity rather
        // than the activity being saved, then clears itself.
        if (onActivityLayoutComplete != null) {
            onActivityLayoutComplete.onEvent(currentActivity);
            onActivityLayoutComplete = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
