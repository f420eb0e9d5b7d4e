/*
 * Activity that shows a non-cancelable reminder dialog, able to turn the screen on and appear over
 * the lock screen. When OK is pressed with a non-zero "parkerentryid" extra, it opens
 * SessionActivity for that entry. If MobileApp reports no valid instance, it instead hands Session
 * an after-login intent for the entry and starts the launcher. The activity finishes after OK in
 * every case.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.HashMap;

public class LockScreenAlert extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is set, since requestWindowFeature must precede
        // setContentView. The dialog is then the only visible UI.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showAlertDialog();
    }


    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Strings.get(R.string.reminder_title));
        builder.setMessage(Strings.get(R.string.notification_expires));

        builder.setPositiveButton(Strings.get(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int entryid = 0;
                if (getIntent().getExtras() != null) {
                    entryid = getIntent().getExtras().getInt("parkerentryid", 0);
                }
                // An entry id of 0 means no entry (LogoutReceiver passes 0), so OK only closes the
                // alert.
                if (entryid != 0) {
                    Intent sessionIntent = new Intent(LockScreenAlert.this, SessionActivity.class);
                    sessionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sessionIntent.putExtra("parkerentryid", entryid);

                    // With no valid app instance, the session intent is handed to
                    // Session.setAfterLoginIntent and the launcher intent is started in its place.
                    if (!MobileApp.isInstanceValid()) {
                        // The anonymous HashMap subclass can only capture an effectively final
                        // local, hence the copy.
                        final int finalEntryid = entryid;
                        Session.setAfterLoginIntent(Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                            put("parkerentryid", finalEntryid);
                        }}));
                        sessionIntent = MobileApp.getLauncherIntent();
                    }
                    startActivity(sessionIntent);
                }
                finish();
            }
        });
        // Not cancelable, so Back or tapping outside does not dismiss it. Only OK ends the
        // activity.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
            // These flags let this window show over the keyguard and wake the screen. They are
            // added once the window is attached.
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
