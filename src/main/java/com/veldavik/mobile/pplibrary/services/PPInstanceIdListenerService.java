/*
 * Starts PCloudMessagingService whenever the instance-ID token is refreshed. That service fetches
 * the new token and registers it with the server again.
 */
package com.veldavik.mobile.pplibrary.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.veldavik.mobile.pplibrary.utils.PLog;

public class PPInstanceIdListenerService extends InstanceIDListenerService {
    private static final String TAG = PPInstanceIdListenerService.class.getName();

    @Override
    public void onTokenRefresh() {
        PLog.i(TAG, "Refreshing GCM token");
        Intent intent = new Intent(this, PCloudMessagingService.class);
        startService(intent);
    }
}
