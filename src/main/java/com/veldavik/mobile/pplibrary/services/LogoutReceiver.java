/*
 * Broadcast receiver that posts a session-expiry reminder under a fixed notification id. The
 * reminder opens the app's launcher intent. If the device is at the keyguard, the receiver also
 * starts LockScreenAlert so the reminder appears over the lock screen. Unlike ReminderReceiver, it
 * carries no entry id anywhere.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.NotificationUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Always uses notification id 1. Each broadcast replaces the previous notification with
        // that id; it is no entry id, so the lock-screen alert gets none.
        generateReminderNotification(context, 1);
    }

    private void generateReminderNotification(Context ctx, int id) {
        generateNotification(ctx, id, Strings.get(R.string.reminder_title), Strings.get(R.string.notification_expires));
    }

    private void generateNotification(Context ctx, int entryid, String title, String message) {
        // The launcher intent gets no "parkerentryid" extra, so tapping the notification just
        // opens the app.
        Intent i = MobileApp.getLauncherIntent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // With FLAG_UPDATE_CURRENT, a matching pending intent that already exists keeps its
        // identity but takes this intent's extras.
        NotificationCompat.Builder builder = NotificationUtils.buildNotification(ctx, title, message, message, null, alarmSound, 0, i, PendingIntent.FLAG_UPDATE_CURRENT, true);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id doubles as the notification id, so a later notify with the same id replaces this
        // one.
        notificationManager.notify(entryid, builder.build());

        KeyguardManager myKM = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // The alert activity starts only while the keyguard restricts input. When unlocked, the
        // notification alone is shown.
        if (myKM.inKeyguardRestrictedInputMode()) {
            Intent intent = new Intent(ctx, LockScreenAlert.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // 0: no entry, so OK on the alert only closes it.
            intent.putExtra("parkerentryid", 0);
            ctx.startActivity(intent);
        }
    }
}
