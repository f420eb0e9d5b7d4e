/*
 * Broadcast receiver that turns an "entryid" extra into a session-expiry reminder. The
 * notification uses the entry id as its notification id and the launcher intent as its tap action.
 * Its sound is the white-label resource when one is configured, otherwise the default notification
 * sound. It then always starts LockScreenAlert with the same entry id, whether or not the device
 * is locked.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.NotificationUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PLog.i("ReminderReceiver", "broadcast received!!");
        // An empty Bundle stands in for missing extras, so a missing "entryid" yields 0.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        int entryId = extras.getInt("entryid", 0);

        generateReminderNotification(context, entryId);
    }

    private void generateReminderNotification(Context ctx, int id) {
        generateNotification(ctx, id, Strings.get(R.string.reminder_title), Strings.get(R.string.notification_expires));
    }

    private void generateNotification(Context ctx, int entryid, String title, String message) {
        Intent i = MobileApp.getLauncherIntent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The launcher intent carries the entry id under "parkerentryid", the key LockScreenAlert
        // also reads.
        i.putExtra("parkerentryid", entryid);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri sound = defaultSound;
        if (Whitelabel.getSessionExpiringSoundResource() != 0) {
            sound = Uri.parse("android.resource://" +
                    ctx.getApplicationContext().getPackageName() +
                    "/" +
                    Whitelabel.getSessionExpiringSoundResource());
        }
        NotificationCompat.Builder builder = NotificationUtils.buildNotification(ctx, title, message, message, null, sound, 0, i, PendingIntent.FLAG_UPDATE_CURRENT, true);
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each entry id gets its own notification, and a repeat for the same entry replaces the
        // earlier one. Missing extras all share id 0.
        notificationManager.notify(entryid, builder.build());
        Intent intent = new Intent(ctx, LockScreenAlert.class);
        // NEW_TASK is needed to start an activity from a receiver's context. Unlike
        // LogoutReceiver, there is no keyguard check before the start.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("parkerentryid", entryid);
        ctx.startActivity(intent);
    }
}
