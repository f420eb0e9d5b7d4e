/*
 * Takes parking details from the start intent, then on background threads fetches the account and
 * makes sure a partner user id is stored under VALIDATION_USER_ID, registering one when the
 * account has none. It then reports the park to the partner with that id. Control runs
 * onStartCommand, initService, loadData and then parseLoadResponse, which calls the two partner
 * methods in order and then stops the service. The id stored in AppData is the shared state:
 * registration writes it before the park call reads it.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;

import torvevel.com.hotspotsdk.HotSpotException;
import torvevel.com.hotspotsdk.ApiJson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that takes parking details from intent extras and registers the session with the
 * Hotspot validation partner on a worker thread, then stops itself.
 */
public class ValidationTask extends Service {
    private static final String TAG = "Validation Service";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.i(TAG, "--> Validation Service started");
        // When the intent or a key is missing, these defaults are passed on unchanged: empty
        // strings and zeros.
        String entryidString = "";
        double parkingDuration = 0;
        String operatorKey = "";
        int currentFee = 0;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("parkerentryid")) {
                    entryidString = String.valueOf(extras.getInt("parkerentryid"));
                }
                if (extras.containsKey("parkingduration")) {
                    PLog.i(TAG, "Duration Received" + extras.getInt("parkingduration"));
                    // seconds to hours
                    parkingDuration = extras.getInt("parkingduration") / 60.0 / 60.0;
                }
                if (extras.containsKey("hotspotoperatorkey")) {
                    // The key arrives as an int extra but is sent onward as its decimal string.
                    operatorKey = String.valueOf(extras.getInt("hotspotoperatorkey"));
                }
                if (extras.containsKey("currentparkingfee")) {
                    currentFee = extras.getInt("currentparkingfee");
                }
            }
        }

        // These are effectively final copies so the lambda below can capture them.
        final String entryid = entryidString;
        final double duration = parkingDuration;
        final String hotspotopkey = operatorKey;
        final int currentparkingfee = currentFee;

        // onStartCommand runs on the main thread, so the network work moves to a worker thread.
        new Thread(() -> initService(entryid, duration, hotspotopkey, currentparkingfee)).start();

        // A service killed before it stops itself is restarted with the same intent, so the
        // restart registers the same park.
        return Service.START_REDELIVER_INTENT;
    }

    private void initService(String entryid, double duration, String hotspotopkey, int currentparkingfee) {
        PLog.i(TAG, "* initService *");

        // The context and API key must be set before any ApiJson call made through loadData.
        ApiJson.setContext(this.getApplicationContext());
        ApiJson.setApiKey("YOUR_HOTSPOT_API_KEY");

        // loadData starts yet another thread and returns at once, so initService ends before the
        // account data arrives.
        loadData(entryid, duration, hotspotopkey, currentparkingfee);


        PLog.i(TAG, "* exit initService *");
    }


    private void registerValidationUser(String fullName, String phone, String email, String facebookId) {
        try {
            String userId = ApiJson.registerWithFacebookId(fullName, phone, email, facebookId);
            PLog.i("Validation UserID: " + userId);
            // The id is kept both in the SDK and in AppData, where the park call later reads it.
            ApiJson.saveUserId(userId);
            AppData.setString("VALIDATION_USER_ID", userId);

            HashMap<String, String> info = new HashMap<>();
            info.put("partnervalidationuserid", userId);
            // Saving the id to the account makes later getAccountInfo replies carry it, so the
            // next run skips registration.
            PRestService.updateAccountInfo(info);

        } catch (HotSpotException e) {
            e.printStackTrace();
            PLog.i(TAG, "Hotspot Exception: " + e.getMessage());
        }
    }

    private void registerParkingSessionwithValidationPartner(String entryid, double duration, String hotspotopkey, int currentparkingfee) {
        try {

            PLog.i(TAG, "Hotspot Register Park");
            PLog.i(TAG, "User: " + AppData.getString("VALIDATION_USER_ID"));
            PLog.i(TAG, "ParkerEntry: " + entryid);
            PLog.i(TAG, "Duration: " + duration);
            PLog.i(TAG, "operatorkey: " + hotspotopkey);
            PLog.i(TAG, "cpfee: " + currentparkingfee);

            // Failures are only logged, and the caller goes on to stop the service either way.
            ApiJson.park(AppData.getString("VALIDATION_USER_ID"), entryid, duration, hotspotopkey
                    , entryid, currentparkingfee);

        } catch (HotSpotException e) {
            PLog.i(TAG, "Hotspot Exception: " + e.getMessage());

        }
    }

    private void loadData(String entryid, double duration, String hotspotopkey, int currentparkingfee) {
        new Thread(() -> parseLoadResponse(PRestService.getAccountInfo(), entryid, duration, hotspotopkey, currentparkingfee)).start();
    }

    private void parseLoadResponse(PResponse pResponse, String entryid, double duration, String hotspotopkey, int currentparkingfee) {
        // Only a non-null body with status 200 leads to partner calls; otherwise the service just
        // stops.
        JSONObject response = pResponse.response;
        try {
            if (response != null) {
                if (response.getInt("status") == 200) {
                    JSONObject details = response.getJSONObject("data");
                    // JSON nulls become empty strings, so the name and contact fields are never
                    // null.
                    String firstName = details.isNull("firstname") ? "" : details.getString("firstname");
                    String lastName = details.isNull("lastname") ? "" : details.getString("lastname");
                    String phoneNumber = details.isNull("phonenumber") ? "" : details.getString("phonenumber");
                    String emailAddress = details.isNull("emailaddress") ? "" : details.getString("emailaddress");
                    String validationUserId = details.isNull("partnervalidationuserid") ? "" : details.getString("partnervalidationuserid");

                    // need to get validation user id set for later use
                    if (!"".equals(validationUserId)) {
                        AppData.setString("VALIDATION_USER_ID", validationUserId);
                    } else {
                        // no partner user id yet, so register one
                        String name = firstName + " " + lastName;
                        // The names are joined with one space, so missing parts still yield a
                        // string, e.g. "Ann " when there is no last name.
                        registerValidationUser(name, phoneNumber, emailAddress, AppData.getString("FACEBOOK_ID"));
                    }

                    // This runs after the id is stored, or after registration failed and left any
                    // earlier stored value, because the park call reads VALIDATION_USER_ID from
                    // AppData.
                    registerParkingSessionwithValidationPartner(entryid, duration, hotspotopkey, currentparkingfee);
                }
            }
        } catch (JSONException e) {

        }
        // The work is done (or has failed), so the service stops.
        stopSelf();
    }
}
