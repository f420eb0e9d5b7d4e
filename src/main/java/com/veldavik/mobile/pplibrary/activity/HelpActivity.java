/*
 * Help screen whose options are shown or hidden from operator settings, with the app version shown
 * at the bottom. Fix-session and dispute clicks show an explanatory alert and then open parking
 * history from the root. The call click either dials the help number or shows it formatted. Chat,
 * FAQ and bug report clicks route onward, with chat and bug report getting a fromHelpActivity
 * flag.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.Permissions;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

public class HelpActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        setMenuEnabled(true);

        // GONE hides an option without leaving space for it. The call and chat settings are
        // compared with the int 1, while the other two are booleans.
        findViewById(R.id.disputeTicketView).setVisibility(MobileApp.getOperatorSettings().isDisputeTicketEnabled() ? View.VISIBLE : View.GONE);
        // The call option also requires READ_PHONE_STATE, the permission getLine1Number needs in
        // onCallButtonClick.
        findViewById(R.id.callButtonView).setVisibility(MobileApp.getOperatorSettings().isCallEnabled() == 1 && Permissions.isGranted(Manifest.permission.READ_PHONE_STATE) ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatRequestButtonView).setVisibility(MobileApp.getOperatorSettings().isChatEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.fixSessionView).setVisibility(MobileApp.getOperatorSettings().isSessionFixEnabled() ? View.VISIBLE : View.GONE);

        TextView appVersionLabel = (TextView) findViewById(R.id.app_version_label);
        // The label is the localized version prefix, a space, then the app version.
        appVersionLabel.setText(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());
    }

    public void onFixSessionButtonClick(View v) {
        // The route runs only from the alert's callback. Fix-session and dispute reach the same
        // screen and click type and differ only in their texts.
        ViewUtils.alert(HelpActivity.this, Strings.get(R.string.ha_fix_session_process_title), Strings.get(R.string.ha_fix_session_process_message), () ->
                Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                    put("clicktype", PSlideMenuItems.ClickType.PARKING);
                }})
        );
    }

    public void onDisputeTicketButtonClick(View v) {
        ViewUtils.alert(HelpActivity.this, Strings.get(R.string.ha_dispute_process_title), Strings.get(R.string.ha_dispute_process_message), () ->
                Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                    put("clicktype", PSlideMenuItems.ClickType.PARKING);
                }})
        );
    }

    @SuppressLint("HardwareIds")
    public void onCallButtonClick(View v) {
        // An empty help number skips calling entirely and shows the generic API error.
        String number = MobileApp.getOperatorSettings().getHelpnumber();

        if (!number.isEmpty()) {
            // Without a known line number or the call permission the device cannot place the call,
            // so the number is shown instead
            boolean showDialog = true;
            Uri numberUri = Uri.parse("tel:" + number);
            // The intent is built up front but started only in the branch that dials.
            Intent intentCallerHelp = new Intent(Intent.ACTION_CALL, numberUri);

            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // A null TelephonyManager leaves showDialog true, so the number is shown rather than
            // dialed.
            if (tm != null) {
                final String phoneNumber = tm.getLine1Number();
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    showDialog = false;
                }
            }

            // The number is dialed only when a line number is known and CALL_PHONE is granted.
            // Otherwise the alert shows it formatted for the operator's country_iso_code.
            if (showDialog || !Permissions.isGranted(Manifest.permission.CALL_PHONE)) {
                ViewUtils.alert(HelpActivity.this, Strings.get(R.string.ha_call_us),
                        PhoneNumberUtils.formatPhoneNumber(number, Whitelabel.getOperatorSettings().getString("country_iso_code")));
            } else {
                startActivity(intentCallerHelp);
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    public void onChatRequestClick(View v) {
        // The fromHelpActivity flag tells the chat screen where it was opened from, and the log
        // report click below passes it the same way.
        Router.go(ChatActivity.class, new HashMap<String, Object>() {{ put("fromHelpActivity", true); }});
    }

    public void onFAQButtonClick(View v) {
        Router.go(FAQActivity.class);
    }

    public void onBugClick(View v) {
        Router.go(SendLogReportActivity.class, new HashMap<String, Object>() {{ put("fromHelpActivity", true); }});
    }
}
