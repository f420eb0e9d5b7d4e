/*
 * Home screen whose buttons each open another screen through Router, after onCreate inflates the
 * layout, sets up the UI from its parent view and turns the menu on. The map, chat and
 * email-support routes pass a fromHomeActivity flag set to true, so the screens they open can tell
 * they were reached from here. The pay route passes no extras.
 */
package com.veldavik.mobile.pplibrary.activity.home;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.ChatActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.SendLogReportActivity;
import com.veldavik.mobile.pplibrary.utils.Router;

import java.util.HashMap;

public class EasyParkHomeActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_park_home);
        setupUI(findViewById(R.id.parent));
        setMenuEnabled(true);
    }

    public void onPayHereButtonClick(View v){
        Router.go(NearbyZoneListActivity.class);
    }

    public void onFindLocationButtonClick(View v){
        // Double-brace initialisation: an anonymous HashMap subclass whose initializer puts the
        // single entry the target screen reads.
        Router.go(ParkingMapActivity.class, new HashMap<String, Object>(){{
            put("fromHomeActivity", true);
        }});
    }

    public void onOnlineChatButtonClick(View v){
        Router.go(ChatActivity.class, new HashMap<String, Object>(){{
            put("fromHomeActivity", true);
        }});
    }

    public void onEmailSupportButtonClick(View v){
        Router.go(SendLogReportActivity.class, new HashMap<String, Object>(){{
            put("fromHomeActivity", true);
        }});
    }
}
