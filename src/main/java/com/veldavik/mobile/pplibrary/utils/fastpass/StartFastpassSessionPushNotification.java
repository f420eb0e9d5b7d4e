/*
 * Handles a push notification whose action is fastpass_end_session by sending the user to
 * ParkerHistoryActivity with the PARKING click type. The constructor rejects any other action.
 * createNotificationIntent picks either a direct intent or the launcher intent, depending on app
 * state. The dialog click listener refreshes parker status before it navigates.
 */
package com.veldavik.mobile.pplibrary.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class StartFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StartFastpassSessionPushNotification.class.getName();

    public StartFastpassSessionPushNotification(Bundle data) {
        super(data);

        // This check runs after super(data). A missing action makes getString return null, equals
        // then yields false, and construction ends with IllegalArgumentException.
        if (!"fastpass_start_session".equals(data.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context context) {
        Intent intent;

        // The direct intent is used only when an activity context exists and the stored login flag
        // is true. Otherwise SessionActivity and its extra are saved through Utils as the
        // alternate landing activity, and the plain launcher intent is returned.
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {
            intent = Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                put("show_fastpass_session", true);
            }});
        } else {
            Bundle extras = new Bundle();
            extras.putBoolean("show_fastpass_session", true);
            Utils.setAlternateLandingActivityWithParams(SessionActivity.class, extras);
            intent = MobileApp.getLauncherIntent();
        }

        return intent;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener(){
        Runnable runnable = () -> Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
            put("show_fastpass_session", true);
        }});

        // On click, parker status is requested first. Each of the three callbacks only logs and
        // posts the same runnable to mainHandler, so SessionActivity opens whether the request
        // finds an active session, finds none or fails.
        return (di, i) -> {
            PRestService.getParkerStatus(
                    (JSONObject responseObj) -> {
                        PLog.i(TAG, "Fastpass start session notification -- Loading active session" );
                        mainHandler.post(runnable);
                    },
                    (JSONObject responseObj) -> {
                        PLog.e(TAG, "Fastpass start session notification -- No active sessions. Still loading Session Activity" );
                        mainHandler.post(runnable);
                    },
                    (JSONObject responseObj) -> {
                        PLog.e(TAG, "Fastpass start session notification -- Could not reload sessions. Still loading Session Activity" );
                        mainHandler.post(runnable);
                    }
            );

        };
    }
}
