/*
 * Fetches the signed-in user's profile from the Facebook Graph API and caches it in one shared
 * instance, so later getters can read fields without another request. loadFbUser sends an
 * asynchronous "me" request with a fixed field list. On completion the JSON result is stored in
 * fbUser and then passed to the caller's callback. The getters read only from that cached object,
 * so they return their defaults until a load has completed and stored a non-null result.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public class PFacebookUserData {

    private static PFacebookUserData instance;

    private JSONObject fbUser;

    /**
     * Creates the shared instance on the first call; every later call returns that same object, so
     * all callers share one cached profile.
     */
    public static PFacebookUserData getInstance() {
        if (instance == null) {
            instance = new PFacebookUserData();
        }
        return instance;
    }

    private void saveParkerInfo(JSONObject object) {
        fbUser = object;
    }

    public void loadFbUser(final FacebookUserDataCallback callback) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        // The result is cached before the callback runs, so getters called inside
                        // the callback already see it; a null object clears the cache and getters
                        // fall back to defaults.
                        saveParkerInfo(object);
                        callback.callback(object);
                    }
                });

        Bundle parameters = new Bundle();
        // Only these keys are requested; a getter asking for any other key finds it absent in the
        // cached object.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,timezone,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private String getFbUserString(String param, String defaultValue) {
        String retVal = "";
        // optString returns an empty string, never null, for a missing key, so the default applies
        // only while no profile is cached; a cached profile without the key yields "".
        if ((fbUser != null) && (fbUser.optString(param) != null)) {
            retVal = fbUser.optString(param);
        } else {
            retVal = defaultValue;
        }
        return retVal;
    }

    private Double getFbUserDouble(String param, Double defaultValue) {
        Double retVal = 0.0;
        // isNull is true for a missing key and for JSON null alike, so both give the default; a
        // non-numeric value passes this check and optDouble turns it into NaN.
        if ((fbUser != null) && (!fbUser.isNull(param))) {
            retVal = fbUser.optDouble(param);
        } else {
            retVal = defaultValue;
        }
        return retVal;
    }

    public String getFacebookId() {
        return getFbUserString("id", "");
    }

    public String getFirstName() {
        return getFbUserString("first_name", "");
    }

    public String getLastName() {
        return getFbUserString("last_name", "");
    }

    public String getEmail() {
        return getFbUserString("email", "");
    }

    public String getGender() {
        return getFbUserString("gender", "");
    }

    public String getTimeZone() {
        // A missing or null timezone yields 25.0, which fails the < 25.0 test and returns ""; NaN
        // also fails it. A cached -5 becomes "-5.0" through String.valueOf.
        Double tz = getFbUserDouble("timezone", 25.0);
        if (tz < 25.0) {
            return String.valueOf(tz);
        } else {
            return "";
        }
    }

    /**
     * Receives the same object that was just stored in fbUser, possibly null.
     */
    public interface FacebookUserDataCallback {
        public void callback(JSONObject object);
    }

}
