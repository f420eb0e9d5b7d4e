/*
 * Turns a push payload with a title and message into an in-app alert dialog when an activity is in
 * the foreground, or into a system notification otherwise. Subclasses supply the dialog's button
 * listener and the intent the notification opens through the two protected hooks.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;

public class PushNotification {
    private final String title;
    private final String message;

    /**
     * Bound to the main looper so the dialog is built on the UI thread whatever thread delivers
     * the push.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Because the ID is fixed, each notification posted here replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    public PushNotification(Bundle extras) {
        title = extras.getString("ppnotification_title");
        message = extras.getString("ppnotification");

        // Both extras are required; a payload missing either is rejected with an exception the
        // caller must handle.
        if (title == null || message == null) {
            throw new IllegalArgumentException();
        }
    }

    private void presentNotification() {
        mainHandler.post(() -> {
            new AlertDialog.Builder(MobileApp.getActivityContext()).setTitle(title)
                    .setMessage(message).setPositiveButton(
                    Strings.get(R.string.ok), getClickListener()).show();
        });
    }

    protected DialogInterface.OnClickListener getClickListener() {
        // A null listener leaves the OK button simply dismissing the dialog.
        return null;
    }

    protected Intent createNotificationIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SessionActivity.class);
        return intent;
    }

    public void sendNotification() {
        // Foreground means the app is not paused and an activity context exists, which the dialog
        // needs.
        if (!MobileApp.isApplicationPaused() && MobileApp.getActivityContext() != null) {
            presentNotification();
            return;
        }
        // Without an activity, the application context builds and posts the notification.
        Context context = MobileApp.getActivityContext() != null ? MobileApp.getActivityContext()
                : MobileApp.getCustomAppContext();

        /* Intent opened when the notification is tapped; falls back to the launcher intent. */
        Intent resultIntent = createNotificationIntent(context);
        if (resultIntent == null) {
            resultIntent = MobileApp.getLauncherIntent();
        }
        // Clears activities above the target on the back stack
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT makes an existing pending intent take the new intent's extras
        // instead of keeping stale ones.
        final NotificationCompat.Builder builder = NotificationUtils.buildNotification(
                context, title, message, "", new NotificationCompat.BigTextStyle().bigText(message),
                null, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT, true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
