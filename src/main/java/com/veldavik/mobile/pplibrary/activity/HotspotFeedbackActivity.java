/*
 * Hosts the HotSpot SDK feedback screen. It fetches a user token, logs in with it, loads feedback,
 * and only on success places the feedback fragment into its container. A failure at any step is
 * logged and leaves the container empty. On destroy, the SDK is cleaned up and its stored user id
 * cleared, but only when no parked session remains.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import torvevel.com.hotspotsdk.HotSpotException;
import torvevel.com.hotspotsdk.HotSpotSDK;
import torvevel.com.hotspotsdk.ApiJson;
import torvevel.com.hotspotsdk.ui.feedback.FeedbackFragment;
import torvevel.com.hotspotsdk.ui.feedback.FeedbackManager;

public class HotspotFeedbackActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_feedback);

        HotSpot.getInstance().getUserToken(token -> {
            try {
                HotSpot.getInstance().login(token);
                // The fragment is set up only after login returns, since a login exception skips
                // this call.
                setupFragment();
            } catch (HotSpotException e) {
                PLog.i("Hotspot Exception: " + e.getMessage());
            }
        });
    }

    private void setupFragment() {
        try {
            FeedbackManager.getInstance().loadFeedback(null, new FeedbackManager.FeedbackCallback() {
                @Override
                public void success() {
                    // Replace swaps out whatever the container holds, and the fragment is tagged
                    // FEEDBACK_FRAGMENT.
                    HotspotFeedbackActivity.this.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.feedbackFragment, FeedbackFragment.newInstance(null), "FEEDBACK_FRAGMENT")
                            .commit();
                }

                @Override
                public void failed(Exception e) {
                    PLog.i("Hotspot Exception: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // SDK state is kept while any parked session exists. Cleanup happens only when the list is
        // empty.
        if (Session.getParkedSessions().size() < 1) {
            HotSpotSDK.getInstance(this).cleanup();
            // A failure to clear the user id is caught and printed, so it cannot stop the destroy.
            try {
                ApiJson.clearUserId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
