/*
 * GCM listener that routes each push payload to the first handler that accepts it. The order is
 * hotspot validation, fastpass start, fastpass stop, then a general notification. Each handler's
 * constructor signals a non-matching payload by throwing IllegalArgumentException, which moves
 * control to the next try. A payload that several handlers could parse goes only to the earliest
 * one. If even the general notification rejects it, the payload is logged and dropped.
 */
package com.veldavik.mobile.pplibrary.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.fastpass.StartFastpassSessionPushNotification;
import com.veldavik.mobile.pplibrary.utils.fastpass.StopFastpassSessionPushNotification;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpotValidationPushNotification;

public class PNotificationReceiver extends GcmListenerService {
    private final static String TAG = "PNotificationReceiver";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        boolean notificationSent = false;

        // Try HotSpot
        try {
            HotSpotValidationPushNotification notification = new HotSpotValidationPushNotification(data);
            // A hotspot validation goes to the HotSpot singleton instead of being shown as a
            // notification.
            HotSpot.getInstance().setCompletedValidation(notification);
            // Set only after the handler succeeds, so a rejected payload falls through to the next
            // handler.
            notificationSent = true;
        } catch (IllegalArgumentException e) {
        }

        // Try Fastpass start
        if (!notificationSent) {
            try {
                new StartFastpassSessionPushNotification(data).sendNotification();
                notificationSent = true;
            } catch (IllegalArgumentException e) {
            }
        }

        // Try Fastpass stop
        if (!notificationSent) {
            try {
                new StopFastpassSessionPushNotification(data).sendNotification();
                notificationSent = true;
            } catch (IllegalArgumentException e) {
            }
        }

        // Try general notification
        if (!notificationSent) {
            try {
                // Last resort with no flag to set, since nothing follows. Rejection here is the
                // only case that is logged.
                new PushNotification(data).sendNotification();
            } catch (IllegalArgumentException e) {
                PLog.e(TAG, "Failed to handle push notification " + data.toString());
            }
        }
    }
}
