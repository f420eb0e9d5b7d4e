/*
 * Handles a push notification whose action is fastpass_end_session by sending the user to
 * ParkerHistoryActivity with the PARKING click type. It follows the same pattern as the
 * start-session notification: the action is validated, the intent depends on login state, and a
 * click refreshes parker status before navigating.
 */
package com.veldavik.mobile.pplibrary.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class StopFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StopFastpassSessionPushNotification.class.getName();

    public StopFastpassSessionPushNotification(Bundle data) {
        super(data);

        // Any other action, including an absent one where getString returns null, makes the
        // constructor throw IllegalArgumentException after super(data) has already run.
        if (!"fastpass_end_session".equals(data.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context context) {
        Intent intent;

        // With a live activity context and the login flag set, the intent targets
        // ParkerHistoryActivity directly. In every other case the target and its extras go to
        // Utils as the alternate landing activity, and the launcher intent is returned.
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {
            intent = Router.newIntent(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                put("clicktype", PSlideMenuItems.ClickType.PARKING);
            }});
        } else {
            Bundle extras = new Bundle();
            // The extra is stored with putSerializable because the click type is an enum constant,
            // and Java enums are Serializable.
            extras.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);
            Utils.setAlternateLandingActivityWithParams(ParkerHistoryActivity.class, extras);
            intent = MobileApp.getLauncherIntent();
        }

        return intent;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener(){
        Runnable runnable = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
            put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }});

        // The runnable is built once per getClickListener call and is shared by all three status
        // callbacks. Parking History therefore opens after the status request whatever its
        // outcome; only the log line differs.
        return (di, i) -> {
            PRestService.getParkerStatus(
                    (JSONObject responseObj) -> {
                        PLog.i(TAG, "Fastpass stop session notification -- Active session present. Loading Parking History" );
                        mainHandler.post(runnable);
                    },
                    (JSONObject responseObj) -> {
                        PLog.e(TAG, "Fastpass stop session notification -- No active sessions. Loading Parking History" );
                        mainHandler.post(runnable);
                    },
                    (JSONObject responseObj) -> {
                        PLog.e(TAG, "Fastpass stop session notification -- Could not reload sessions. Still loading Parking History" );
                        mainHandler.post(runnable);
                    }
            );
        };
    }
}
