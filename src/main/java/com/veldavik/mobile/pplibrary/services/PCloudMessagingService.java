/*
 * IntentService that fetches a GCM instance-ID token for the white-label sender id and registers
 * it with the server. It records the outcome in AppData under "REGISTERED_FOR_PUSH". The blocking
 * getToken call runs on the IntentService worker thread. PPInstanceIdListenerService starts it on
 * each token refresh.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.IntentService;
import android.content.Intent;

import com.annimon.stream.Optional;
import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class PCloudMessagingService extends IntentService {

    public PCloudMessagingService() {
        super(PCloudMessagingService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Optional<String> cloudMessagingSenderId = Whitelabel.getCloudMessagingSenderId();
            // With no sender id configured, nothing is fetched and the stored flag is left as it
            // was.
            if (cloudMessagingSenderId.isPresent()) {
                // getToken does blocking I/O. On IOException, the catch logs and the registration
                // flag is not changed.
                final String token = InstanceID.getInstance(this).getToken(cloudMessagingSenderId.get(), "GCM", null);
                // The anonymous map initializer captures token, which is why it is declared final.
                PRestService.registerForPush(new HashMap<String, String>() {{
                    put("registrationId", token);
                }}, new JSONCallback() {
                    @Override
                    public void call(JSONObject details) {
                        // Success and failure callbacks set the flag to true or false, so it
                        // reflects the last registration attempt that reached a callback.
                        AppData.setBoolean("REGISTERED_FOR_PUSH", true);
                    }
                }, new JSONCallback() {
                    @Override
                    public void call(JSONObject details) {
                        AppData.setBoolean("REGISTERED_FOR_PUSH", false);
                    }
                });
            }
        } catch (IOException e) {
            PLog.e("Failed to retrieve push notification token");
        }
    }
}
