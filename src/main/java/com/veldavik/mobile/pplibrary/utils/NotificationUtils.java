package com.veldavik.mobile.pplibrary.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.aw;

import com.veldavik.mobile.pplibrary.R;

public class NotificationUtils {

    /**
     * Returns the builder without posting it. Any exception is logged and the builder is returned
     * as configured up to that point.
     */
    public static aw.d buildNotification(
            Context context,
            String title,
            String messageBody,
            String matchParkIdentifier,
            aw.t notificationStyle,
            Uri parkReminderNotificationSound,
            int requestCode,
            Intent intent,
            int flags,
            boolean autodismiss) {
        aw.d notificationBuilder = new aw.d(context);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //use the launcher icon as small icon earlier than Lollipop.
                notificationBuilder.a(R.drawable.ic_launcher);
            } else {
                notificationBuilder.a(R.drawable.ic_notification);
            }
            notificationBuilder.a(title);
            notificationBuilder.b(messageBody);
            // Only an empty identifier is skipped. A null one still reaches the call.
            if (!"".equals(matchParkIdentifier)) {
                notificationBuilder.e(matchParkIdentifier);
            }
            if (notificationStyle != null) {
                notificationBuilder.a(notificationStyle);
            }
            notificationBuilder.a(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.d(2);
            }
            // The sound is applied only when one is given and REMINDER_SOUND is set.
            if (parkReminderNotificationSound != null && AppData.getBoolean("REMINDER_SOUND")) {
                notificationBuilder.a(parkReminderNotificationSound);
            }
            // Same requestCode and an equal intent match an existing PendingIntent. flags decide
            // how it is reused.
            notificationBuilder.a(PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    flags));
            notificationBuilder.e(autodismiss);
        } catch (Exception e){
            PLog.e("NotificationUtils", "Exception in generating builder");
        }
        return notificationBuilder;
    }
}
