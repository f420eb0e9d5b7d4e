/*
 * Builds a notification for the caller to post, with an icon chosen by API level, a title and
 * text, an optional ticker, style and sound, a fixed vibration, and a tap action that opens the
 * given intent.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.R;

public class NotificationUtils {

    public static NotificationCompat.Builder buildNotification(
            Context context,
            String title,
            String messageBody,
            String matchParkIdentifier,
            NotificationCompat.Style notificationStyle,
            Uri parkReminderNotificationSound,
            int requestCode,
            Intent intent,
            int flags,
            boolean autodismiss) {
        // The builder is created outside the try, so it is returned even when a later step throws;
        // in that case the caller gets a partly configured builder.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //use the launcher icon as small icon earlier than Lollipop.
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            }
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(messageBody);
            // Only the empty string skips the ticker, and a null identifier is still passed on.
            if (!"".equals(matchParkIdentifier)) {
                notificationBuilder.setTicker(matchParkIdentifier);
            }
            if (notificationStyle != null) {
                notificationBuilder.setStyle(notificationStyle);
            }
            // The first value is the delay, followed by alternating on and off times in
            // milliseconds: four 300 ms buzzes, each followed by a 1000 ms pause.
            notificationBuilder.setVibrate(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(2);
            }
            // The sound plays only when a URI is given and the REMINDER_SOUND setting is on.
            if (parkReminderNotificationSound != null && AppData.getBoolean("REMINDER_SOUND")) {
                notificationBuilder.setSound(parkReminderNotificationSound);
            }
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    flags));
            notificationBuilder.setAutoCancel(autodismiss);
        } catch (Exception e){
            PLog.e("NotificationUtils", "Exception in generating builder");
        }
        return notificationBuilder;
    }
}
