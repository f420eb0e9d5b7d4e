/*
 * Home screen that sends its buttons to the map, pay-to-park, tutorial, favorites and FAQ screens
 * through Router. onCreate lays out the view and then pushes the main content below the menu
 * button. Paying needs a logged-in user. When AppData says nobody is logged in, the intended
 * ZoneActivity intent is stored in Session and a login or welcome screen opens first. Otherwise
 * that intent is launched at once.
 */
package com.veldavik.mobile.pplibrary.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.FAQActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.tutorials.ParkRightTutorial;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;

import java.util.HashMap;

public class ParkRightHomeActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_right_home);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents(){
        setMenuEnabled(true);
        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        // Measuring with a zero spec, which is UNSPECIFIED, gives the button its natural height
        // before the first layout pass has run.
        menuButton.measure(0, 0);
        int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);
        // Top padding is the button height plus the form padding. For example, a 96 px button and
        // 24 px padding give 120 px, so the content starts below the button; the other three sides
        // get 24.
        findViewById(R.id.mainContainer).setPadding(padding, menuButton.getMeasuredHeightAndState() + padding, padding, padding);

    }

    public void onGoToMapClick(View v){
        Router.go(ParkingMapActivity.class, new HashMap<String, Object>(){{
            put("fromHomeActivity", true);
        }});
    }

    public void onPayToParkClick(View v){
        // Built as an Intent rather than launched, so the same object can either be stored for
        // after login or started directly.
        Intent nextIntent = Router.newIntent(ZoneActivity.class, new HashMap<String, Object>(){{
            put("fromHomeActivity", true);
        }});
        if(!AppData.getBoolean("USER_IS_LOGGED_IN")){
            Session.setAfterLoginIntent(nextIntent);
            // A valid non-Facebook account goes straight to LoginActivity; otherwise
            // WelcomeActivity opens.
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class);
        }else{
            Router.go(nextIntent);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onHelpClick(View v){
        new ParkRightTutorial(){
            @Override
            public void onFinish() {
                // When the tutorial ends, this home screen is opened again from the root.
                Router.goFromRoot(ParkRightHomeActivity.class);
            }
        }.begin();
    }

    public void onFavoritesClick(View v){
        Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>(){{
            // favoritesMode makes the shared zone list act as a favorites list instead of a nearby
            // list.
            put("favoritesMode", true);
        }});
    }

    public void onAboutClick(View v){
        Router.go(FAQActivity.class);
    }
}
