/*
 * Client-side wrapper around the app's server API. Each public method targets one remote endpoint,
 * renames the caller's keys to the server's parameter names and hands back the parsed JSON. The
 * base URLs sit in static fields that start empty. setServerMode fills them from string resources
 * and persisted settings, and setCitationApiBase fills the separate citation-payment base, so
 * requests made before those calls run against an empty base. Methods that return PResponse send
 * the request on the caller's thread and report only whether it completed and parsed. Callback
 * methods go through getJSONWithPath, which works on a new thread and posts results to the main
 * looper, and their wrappers then route on the body's status against StatusCodes.
 */
package com.veldavik.mobile.pplibrary.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.NoConnectionActivity;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.RestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method and field here is static, so the class keeps no per-request state. The only mutable
 * shared state is the server mode and the base URLs, which every caller reads and setServerMode
 * and setCitationApiBase rewrite. Nested classes hold key names, codes and constants used across
 * the app.
 */
@SuppressLint("SimpleDateFormat")
public class PRestService {

    /**
     * Application context captured once when the class initialises. The resource-reading fields
     * below use it during that same initialisation, so the context must already exist the first
     * time any member of this class is touched.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Context appContext = MobileApp.getCustomAppContext();
    /**
     * File names of the two citation-payment entry points. Each is joined to PAY_CITATION_BASE_URL
     * plus a trailing slash to form the base URL handed to getJSONWithPath, with the endpoint name
     * passed separately as the path.
     */
    private static final String RMCPAY_BASE_INDEX = "index.php";
    private static final String RMCPAY_VIOLATION_INDEX = "violation_index.php";
    /**
     * Resource default for the host put into every mode-3 URL when AppData holds no override under
     * VIRTUAL_BOX_URL. It is read once at class load, so changing the resource needs a restart,
     * while the AppData override is re-read on every setServerMode call.
     */
    private static final String virtualBoxUrl = appContext.getString(R.string.VIRTUALBOX_URL);
    /**
     * Resource default for the build token in the mode-2 API and log URLs, used only when AppData
     * has no STAGING_BUILD_NUMBER entry. Like the host default it is fixed at class load.
     */
    private static final String stagingBuildNumber = appContext.getString(R.string.STAGING_BUILD_NUMBER);
    /**
     * Shared formatter for the entrytime and exittime parameters: year-month-day, then 24-hour
     * time with seconds, all zero-padded and separated by a single space. No time zone is set on
     * it, so it formats in the device's default zone. Locale.US keeps the digits and separators
     * ASCII whatever language the device uses.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Starting mode parsed from a string resource at class load, so a non-integer resource makes
     * class initialisation fail. setServerMode later replaces it with any value persisted under
     * SERVER_MODE and uses the current value as the fallback. Values 1 to 3 match ServerModes.
     */
    public static int SERVER_MODE = Integer.parseInt(appContext.getString(R.string.SERVER_MODE));
    /**
     * Each of these base URLs starts empty and is only set by setServerMode, except
     * PAY_CITATION_BASE_URL, which setCitationApiBase sets. The synchronous methods append the
     * endpoint name straight onto API_BASE_URL, so the stored value must end where an endpoint
     * name can follow directly.
     */
    private static String API_BASE_URL = "";
    private static String CARDSTORE_API_URL = "";
    private static String OUR_DOMAIN = "";
    private static String PAY_CITATION_BASE_URL = "";
    private static String PAYPAL_URL = "";
    private static String PLOGBACK_URL = "";

    /**
     * These getters return the values last chosen by setServerMode, which are empty strings until
     * that method has run with a mode from 1 to 3.
     */
    public static int getServerMode() {return SERVER_MODE;}
    public static String getApiBaseUrl() {
        return API_BASE_URL;
    }

    public static String getOurDomain() {
        return OUR_DOMAIN;
    }

    public static String getPaypalUrl() {
        return PAYPAL_URL;
    }

    public static String getPlogbackUrl() {
        return PLOGBACK_URL;
    }

    public static void setCitationApiBase() {
        PAY_CITATION_BASE_URL = !"".equals(Whitelabel.getRmcSubDomain()) ?
                "https://" + Whitelabel.getRmcSubDomain() + "." + appContext.getString(R.string.prod_rmc_domain) + "/api/" :
                "https://" + appContext.getString(R.string.prod_rmc_domain) + "/api/";
    }

    /**
     * Re-reads the mode from AppData, keeping the current SERVER_MODE as the default, and then
     * rewrites all five base URLs from that mode's string resources. Requests already started keep
     * the base they were given. The synchronous methods concatenate it at call time, and the
     * callback methods pass it by value to getJSONWithPath. For a mode outside 1 to 3 the switch
     * matches nothing and every URL keeps its previous value, which is empty on the first call.
     */
    public static void setServerMode(){
        PLog.i("-----", "Set server mode called");
        SERVER_MODE = AppData.getInt("SERVER_MODE", SERVER_MODE);
        switch(SERVER_MODE){
            case 1:
                API_BASE_URL = appContext.getString(R.string.prod_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.prod_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.prod_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.prod_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.prod_plogback_url);
                break;
            case 2:
                // Only the API and log URLs carry the STAGING_BUILD_NUMBER token. The card-store,
                // payment and domain URLs come from their staging resources unchanged. The build
                // number is read from AppData first and falls back to the resource default.
                API_BASE_URL = appContext.getString(R.string.staging_api_base_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                CARDSTORE_API_URL = appContext.getString(R.string.staging_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.staging_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.staging_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.staging_plogback_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                break;
            case 3:
                API_BASE_URL = appContext.getString(R.string.vbox_api_base_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                CARDSTORE_API_URL = appContext.getString(R.string.vbox_cardstore_api_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PAYPAL_URL = appContext.getString(R.string.vbox_paypal_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                OUR_DOMAIN = appContext.getString(R.string.vbox_our_domain).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PLOGBACK_URL = appContext.getString(R.string.vbox_plogback_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                break;
        }
        PLog.i("-----", "Server URL set: " + API_BASE_URL);
    }

    /**
     * Shortest overload: sends an empty parameter map and, through the next overload, turns both
     * secure and encrypted on.
     */
    private static void getJSONWithPath(String baseUrl, String path, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(baseUrl, path, new HashMap<>(), callback, failureCallback);
    }

    /**
     * Defaults secure and encrypted to true. Most callback endpoints use this form. The card
     * store, favourite zones, zone check and the three citation calls pass their own flags to the
     * full overload instead.
     */
    private static void getJSONWithPath(String baseUrl, String path, HashMap<String, String> params, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(baseUrl, path, true, true, params, callback, failureCallback);
    }

    /**
     * Runs one request on a newly started thread and delivers the outcome through a main-looper
     * Handler. This method returns at once, and both callbacks later run on the UI thread. The
     * secure flag goes to the RestService constructor unchanged, and encrypted chooses execute
     * over executeUnencrypted. Any exception from building, sending or parsing posts
     * failureCallback with null, or the shared API error message when no failure callback was
     * given. A null success callback drops a good response silently.
     */
    private static void getJSONWithPath(String baseUrl, String path, boolean secure, boolean encrypted, HashMap<String, String> params, JSONCallback callback, JSONCallback failureCallback) {
        new Thread(() -> {
            JSONObject responseObject;
            // The Handler is created on the worker thread but bound to the main looper. Every
            // callback below is posted through it instead of running here, so caller code never
            // runs on this worker thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            // With no network, neither callback fires. The spinner is hidden directly from this
            // worker thread, and navigation to NoConnectionActivity is posted to the main thread.
            // A caller that waits for success or failure to re-enable its UI is therefore never
            // resumed on this path.
            if (!MobileApp.isConnectedToNetwork()) {
                ViewUtils.hideCurrentActivitySpinner();
                handler.post(() -> Router.go(NoConnectionActivity.class));
            } else {
                try {
                    // A new RestService per request, given the caller's map. For the double-brace
                    // wrappers that map was filled on the caller's thread before this thread
                    // started, so values are fixed at call time.
                    RestService service = new RestService(baseUrl, path, secure);
                    service.addParams(params);
                    if (encrypted) {
                        service.execute();
                    } else {
                        service.executeUnencrypted();
                    }
                    // A bare JSON array response is wrapped under "data"
                    if (service.getResponse().startsWith("[")) {
                        responseObject = new JSONObject();
                        responseObject.put("data", new JSONArray(service.getResponse()));
                    } else {
                        // Any body that is neither an array nor a JSON object, including an empty
                        // body or plain text, makes the JSONObject constructor throw. That is
                        // handled by the catch below as a failure with a null argument.
                        responseObject = new JSONObject(service.getResponse());
                    }
                    // responseObject is assigned exactly once on each branch, so it is effectively
                    // final and the posted lambda can capture it.
                    if (callback != null) {
                        handler.post(() -> callback.call(responseObject));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (failureCallback != null) {
                        handler.post(() -> failureCallback.call(null));
                    } else {
                        // Fallback when the caller passed no failure callback: the shared API
                        // error message with a continuation that does nothing.
                        handler.post(() -> ViewUtils.showApiErrorMessage(null, () -> { }));
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the servertime endpoint with no parameters. A body with status SUCCESS goes to success,
     * any other status goes to failure with the body, and a body without an integer status goes to
     * failure with null. failure is also given to getJSONWithPath as its failure callback, so
     * transport and parse errors reach it with null too. Most callback methods below repeat this
     * routing and differ only in endpoint and parameters.
     */
    public static void getServerTime(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "servertime", (JSONObject response) ->{
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * PResponse pattern shared by every synchronous method: the request is built, executed and
     * read on the caller's thread. Status SUCCESS only means the request finished and the body
     * parsed as a JSON object. The server's own status field is left for the caller to read from
     * response.response. Any exception yields FAILURE with a null response. That includes a bare
     * JSON array body, which this path does not wrap the way getJSONWithPath does.
     */
    public static PResponse getNearbyMerchants(String zoneId, String VO, String lat, String lng) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getnearbymerchants");
            // Coordinates are sent only as a pair. They are left out when either string is empty,
            // and the server then receives only the zone and operator ids.
            if(!"".equals(lat) && !"".equals(lng)) {
                service.addParam("latitude", lat);
                service.addParam("longitude", lng);
            }
            service.addParam("zone_id", zoneId);
            service.addParam("vendor_operator_id", VO);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Maps the caller's keys to the server's names: email to email, phoneNumber to phonenumber,
     * phonePrefix to prefix, each only when the key is present. The double-brace map is filled on
     * the calling thread before the request thread starts, so later edits to parameters do not
     * reach the request.
     */
    public static void requestVerificationCode(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "requestverificationcode3", new HashMap<String, String>() {{
            if (parameters.containsKey(JSONKeys.EMAIL)) {
                put("email", parameters.get(JSONKeys.EMAIL));
            }
            if (parameters.containsKey("phoneNumber")) {
                put("phonenumber", parameters.get("phoneNumber"));
            }
            if (parameters.containsKey("phonePrefix")) {
                put("prefix", parameters.get("phonePrefix"));
            }
            // type is put even when the caller leaves it out, and the map then holds a null value
            // under that key.
            put("type", parameters.get("type"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The key set chooses the endpoint. An email key selects verifyemail2 and sends code plus
     * email, ignoring any phone fields. Otherwise verifyphonenumber3 gets code, phonenumber and,
     * if given, prefix. Example: {code, phoneNumber, phonePrefix} becomes code, phonenumber and
     * prefix sent to the phone endpoint. With neither email nor phoneNumber present, only code
     * goes to the phone endpoint.
     */
    public static void verifyCode(final HashMap<String, String> parameters, JSONCallback success, JSONCallback conflict, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, parameters.containsKey(JSONKeys.EMAIL) ? "verifyemail2" : "verifyphonenumber3", new HashMap<String, String>() {{
            put("code", parameters.get("code"));
            if (parameters.containsKey(JSONKeys.EMAIL)) {
                put("email", parameters.get(JSONKeys.EMAIL));
            } else if (parameters.containsKey("phoneNumber")) {
                put("phonenumber", parameters.get("phoneNumber"));
                if (parameters.containsKey("phonePrefix")) {
                    put("prefix", parameters.get("phonePrefix"));
                }
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else if (response.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND) {
                    conflict.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Runs postCallback once the parker status request ends, whatever the result, because the same
     * Runnable is used for the success, no-session and failure paths. On the no-network path of
     * getJSONWithPath it never runs.
     */
    public static void getParkerStatus(final Runnable postCallback) {
        getParkerStatus(postCallback, postCallback);
    }

    /**
     * Adapts two Runnables to JSONCallbacks that ignore the response object. Success and
     * no-session both map to the first Runnable, and failure maps to the second.
     */
    private static void getParkerStatus(final Runnable postCallback, final Runnable failureCallback) {
        getParkerStatus((JSONObject response) -> postCallback.run(), (JSONObject response) -> failureCallback.run());
    }

    /**
     * Uses one callback for both an active session and no active parking. Callers that do not need
     * the difference get the parsed body either way, while other statuses still go to
     * failureCallback.
     */
    public static void getParkerStatus(final JSONCallback postCallback, final JSONCallback failureCallback) {
        getParkerStatus(postCallback, postCallback, failureCallback);
    }

    /**
     * Requests parker status with zone info and the device details string, which is read on the
     * calling thread when the map is built. SUCCESS goes to postSessionCallback and
     * NO_ACTIVE_PARKING to postCallback. In both cases Utils.parseParkerStatus gets the body
     * first, so it runs before either callback. Any other status, or a body without an integer
     * status, goes to failureCallback.
     */
    public static void getParkerStatus(final JSONCallback postSessionCallback, final JSONCallback postCallback, final JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "parkerstatus2", new HashMap<String, String>() {{
            put("getzoneinfo", "1");
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, (JSONObject response) -> {
            try {
                switch (response.getInt(JSONKeys.STATUS)) {
                    case StatusCodes.SUCCESS:
                        Utils.parseParkerStatus(response);
                        postSessionCallback.call(response);
                        break;
                    case StatusCodes.NO_ACTIVE_PARKING:
                        Utils.parseParkerStatus(response);
                        postCallback.call(response);
                        break;
                    default:
                        failureCallback.call(response);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Report type and upper limit are fixed strings. Only isTransit comes from the caller, renamed
     * to istransit and sent only when present, so history requests differ only in that flag.
     */
    public static void getParkerHistory(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getparkerhistory", new HashMap<String, String>() {{
            put("reporttype", "5");
            put("upperlimit", "20");
            if (parameters.containsKey("isTransit")) {
                put("istransit", parameters.get("isTransit"));
            }
        }}, result -> {
            try {
                if (result.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(result);
                } else {
                    failure.call(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * disablesendreminder and verified are always "1", and pincode is always put, as null when the
     * caller gave no pinCode. prefix, phone and emailAddress (sent as emailaddress) are each
     * optional, so one method serves both phone and email sign-ups through the same saveparker
     * endpoint.
     */
    public static void saveParker(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            put("disablesendreminder", "1");
            put("verified", "1");
            put("pincode", parameters.get("pinCode"));
            if (parameters.containsKey("prefix")) {
                put("prefix", parameters.get("prefix"));
            }
            if (parameters.containsKey("phone")) {
                put("phone", parameters.get("phone"));
            }
            if (parameters.containsKey("emailAddress")) {
                put("emailaddress", parameters.get("emailAddress"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Same saveparker endpoint as saveParker, but for a social-login profile. Every field is put
     * unconditionally, null where the caller left it out, and the device details string is
     * captured on the calling thread. No verified or pincode field is sent here, unlike
     * saveParker.
     */
    public static void saveFacebookParker(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            put("disablesendreminder", "1");
            put(JSONKeys.EMAILADDRESS, parameters.get("emailAddress"));
            put("facebookid", parameters.get("facebookId"));
            put(JSONKeys.FIRST_NAME, parameters.get("firstName"));
            put("gender", parameters.get("gender"));
            put(JSONKeys.LAST_NAME, parameters.get("lastName"));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
            put("timezone", parameters.get("timezone"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Changes the PIN through the general updateaccountinfo endpoint, which both updateAccountInfo
     * overloads also use. pinresetbypassid is added only when the caller supplies
     * pinResetBypassId. Otherwise only the new pincode is sent.
     */
    public static void updateParkerPin(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            put("pincode", parameters.get("pinCode"));
            if (parameters.containsKey("pinResetBypassId")) {
                put("pinresetbypassid", parameters.get("pinResetBypassId"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends the entered PIN together with the device details string captured on the calling
     * thread. The status routing is the standard success/failure split.
     */
    public static void verifyPin(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "verifypin", new HashMap<String, String>() {{
            put("pincode", parameters.get("pinCode"));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fire-and-forget call on the caller's thread. No response is read, and every exception is
     * discarded, so the caller gets no indication of the outcome.
     */
    public static void setUserNotifiedFamily(String familyId) {
        try {
            RestService service = new RestService(API_BASE_URL + "setparkerfamilyalertshown");
            service.addParam("family_id", familyId);
            service.execute();
        } catch (Exception ignore) {}
    }

    /**
     * Creates a family account from a name, wallet id and contact email. contactEmail goes out
     * under a camel-case key while the other two use snake-case names, so each key has to be kept
     * exactly as the endpoint expects.
     */
    public static PResponse createFamilyAccount(String accountName, String walletId, String contactEmail) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "createfamilyaccount");
            service.addParam("familyaccount_name", accountName);
            service.addParam(JSONKeys.WALLET_ID, walletId);
            service.addParam("contactEmail", contactEmail);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends the id under familyAccountId, while leaveFamily and sendFamilyAccountInvite send it as
     * familyaccount_id. The key is tied to each endpoint, so these parameters are not
     * interchangeable.
     */
    public static PResponse deleteFamilyAccount(String familyId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletefamilyaccount");
            service.addParam("familyAccountId", familyId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The contact counts as an email address when it contains "@", and then no prefix is sent.
     * Otherwise it is treated as a phone number and inviteContactPrefix goes out as prefix.
     * Example: "x@y" sends name, contact and family id only, while a digits-only contact adds the
     * prefix. A null inviteContact throws on contains and returns FAILURE.
     */
    public static PResponse sendFamilyAccountInvite(String inviteContact, String familyId, String inviteName, String inviteContactPrefix) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "sendfamilyaccountinvite");
            service.addParam("invite_name", inviteName);
            service.addParam("invite_contact_info", inviteContact);
            service.addParam("familyaccount_id", familyId);
            if (!inviteContact.contains("@")) {
                service.addParam("prefix", inviteContactPrefix);
            }
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Lists family accounts without adding any parameters. As with every PResponse method, the
     * caller must read the status inside the returned body.
     */
    public static PResponse getFamilyAccounts() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getfamilyaccounts");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fetches one family account owner's details, sending the id under ownerid.
     */
    public static PResponse getFamilyAccountOwnerDetails(String ownerId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getfamilyaccountownerdetails");
            service.addParam("ownerid", ownerId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Removes one member from a family account through the deletefamilyaccountmember endpoint,
     * keyed by memberid.
     */
    public static PResponse removeFamilyMember(String memberId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletefamilyaccountmember");
            service.addParam("memberid", memberId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Leaves the given family account. The id uses the familyaccount_id key, as in
     * sendFamilyAccountInvite.
     */
    public static PResponse leaveFamily(String familyId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "leavefamilyaccount");
            service.addParam("familyaccount_id", familyId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The invite code string is passed through unparsed as invite_code, so any decoding of a
     * scanned or linked invite must happen before this call.
     */
    public static PResponse joinFamilyAccount(String inviteCodeData) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "joinfamilyaccount");
            service.addParam("invite_code", inviteCodeData);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Withdraws a pending invite by its id, sent under invite_id.
     */
    public static PResponse removePendingFamilyAccountInvite(String inviteId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletependingfamilyaccountinvite");
            service.addParam("invite_id", inviteId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Records acceptance of the terms with no parameters. Standard status routing.
     */
    public static void acceptTermsAndConditions(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "accepttermsandconditions", response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Place-detail lookup through the app server. Only placeId is forwarded, under the same key.
     * SUCCESS goes to callback, and anything else to failureCallback.
     */
    public static void googlePlacesDetail(final HashMap<String, String> parameters, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "googleplacesdetail", new HashMap<String, String>() {{
            put("placeId", parameters.get("placeId"));
        }}, (JSONObject result) -> {
            try {
                if (result.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(result);
                } else {
                    failureCallback.call(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Forwards the search text and both coordinates. All three are put even when absent, as null
     * values.
     */
    public static void googlePlacesAutocomplete(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "googleplacesautocomplete", new HashMap<String, String>() {{
            put("input", parameters.get("input"));
            put("latitude", parameters.get("latitude"));
            put("longitude", parameters.get("longitude"));
        }}, (JSONObject result) -> {
            try {
                if (result.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(result);
                } else {
                    failure.call(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Zone search around a point, with rate info always requested. When the operator has
     * map_availability_enabled, every stored map-filter toggle is flattened into the request as
     * its own key with "1" or "0". For example, {labelA: {covered: true, ev: false}} adds
     * covered=1 and ev=0. The filter labels themselves are not sent, so when two labels share a
     * toggle key, the one iterated last wins.
     */
    public static void getNearZonesWithOccupancy(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getnearzoneswithoccupancy", new HashMap<String, String>() {{
            put(JSONKeys.LATITUDE, parameters.get(JSONKeys.LATITUDE));
            put(JSONKeys.LONGITUDE, parameters.get(JSONKeys.LONGITUDE));
            put("searchradiusinfeet", parameters.get("searchRadiusInFeet"));
            put("getrateinfo", "1");
            if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                HashMap<String, HashMap<String, Boolean>> mapFilterSettings = Utils.loadMapFilterSettings();
                for (String mapFilterLabel : mapFilterSettings.keySet()) {
                    for (Map.Entry<String, Boolean> mapSetting : mapFilterSettings.get(mapFilterLabel).entrySet()) {
                        // The Boolean is unboxed while the map is built on the calling thread. A
                        // null value there throws before any request starts, and neither callback
                        // runs.
                        put(mapSetting.getKey(), mapSetting.getValue() ? "1" : "0");
                    }
                }
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Uses the full overload with encryption off. The caller's callback is passed straight through
     * with no status check, so it receives any body that parses, whatever its status. The id list
     * string is forwarded unchanged under a single key, and return_json is always "true".
     */
    public static void getFavoriteZones(final HashMap<String, String> parameters, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "getparkopediaspaceinfo", true, false, new HashMap<String, String>() {{
            put(JSONKeys.PARKOPEDIA_ID, parameters.get("parkopediaIds"));
            put("return_json", "true");
        }}, callback, failureCallback);
    }

    /**
     * Fetches the map filter definitions with no parameters. SUCCESS goes to callback, and
     * anything else to failureCallback.
     */
    public static void getMapFilters(JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "mapfilters", (JSONObject result) -> {
            try {
                if (result.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(result);
                } else {
                    failureCallback.call(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Looks up a zone by one identifier, chosen in priority order zoneNumber, zoneId, zoneIds. A
     * later key is ignored when an earlier one is present. With none present, only the flags are
     * sent. The request goes unencrypted. All five get flags are "true", so one round trip returns
     * lockouts, notifications, operator settings, rates and cash offers.
     */
    public static void zoneCheck(final HashMap<String, String> parameters, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "zoneexists", true, false, new HashMap<String, String>() {{
            if (parameters.containsKey("zoneNumber")) {
                put(JSONKeys.ZONENUMBER, parameters.get("zoneNumber"));
            } else if (parameters.containsKey("zoneId")) {
                put("zoneid", parameters.get("zoneId"));
            } else if (parameters.containsKey("zoneIds")) {
                // zoneIds is comma-separated and becomes indexed keys: "12,34" gives zoneid[0]=12
                // and zoneid[1]=34. split keeps surrounding spaces and drops trailing empty
                // pieces, so "12, 34," sends " 34" with its space and no third key.
                String[] zoneIds = parameters.get("zoneIds").split(",");
                for (int i = 0; i < zoneIds.length; i++) {
                    put("zoneid[" + i + "]", zoneIds[i]);
                }
            }
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");
            put("getrateinfo", "true");
            put("getzonecashoffers", "true");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(response);
                } else {
                    failureCallback.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Resolves the child zone for a parent id and space number. It uses the same lookup flags as
     * zoneCheck except getrateinfo, and the request is encrypted through the default overload.
     */
    public static void getZoneFromParentAndSpace(final HashMap<String, String> parameters, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "getzonefromparentandspace", new HashMap<String, String>() {{
            put("parentid", parameters.get("parentId"));
            put(JSONKeys.SPACE_NUMBER, parameters.get("spaceNumber"));
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");
            put("getzonecashoffers", "true");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(response);
                } else {
                    failureCallback.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Checks a zone number and space number pair, asking only for current lockouts and
     * notifications. Both values are put even when absent.
     */
    public static void spaceExists(final HashMap<String, String> parameters, JSONCallback callback, JSONCallback failureCallback) {
        getJSONWithPath(API_BASE_URL, "spaceexists", new HashMap<String, String>() {{
            put(JSONKeys.ZONENUMBER, parameters.get("zoneNumber"));
            put(JSONKeys.SPACE_NUMBER, parameters.get("spaceNumber"));
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(response);
                } else {
                    failureCallback.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failureCallback.call(null);
            }
        }, failureCallback);
    }

    /**
     * Starts a session by zone, using either a space number or a plate. Session must already hold
     * a zone, because getZone() is dereferenced inside the try. An exception there returns FAILURE
     * before anything is sent. The transaction uuid comes from SessionHelper at call time.
     */
    public static PResponse startParking(String zoneNumber, String zoneId, String spaceNumber, String state, String licensePlateNumber, Date entryTime, String logoffTimeInSeconds, String payOptions, String phoneDetails) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "startparking3");
            service.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            service.addParam(JSONKeys.ZONEID, zoneId);
            // Session flow answers are sent, as the string form of the stored answers, only when
            // the current zone defines questions.
            if (Session.getZone().hasSessionFlowQuestions()) {
                service.addParam("entryinfo",
                        Session.getSessionFlowQuestionAnswers().toString());
            }
            service.addParam("paymentoptions", payOptions);
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            // The payment options string is written to the log before the request is sent.
            PLog.i("PaymentOptions " + payOptions);
            // A null plate means space-based parking: spacenumber is sent and state and plate are
            // not. Any non-null plate, even an empty one, switches to plate mode, and spaceNumber
            // is then ignored.
            if (licensePlateNumber == null) {
                service.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                service.addParam(JSONKeys.STATE_ABBREVIATION, state);
                service.addParam(JSONKeys.LICENSE_PLATE_NUMBER, licensePlateNumber);
            }
            // A null entryTime makes the formatter throw, which lands in the catch and returns
            // FAILURE.
            service.addParam("entrytime", sdf.format(entryTime));
            // logoffTimeInSeconds is optional. When it is null the parameter is left out entirely,
            // not sent empty.
            if (logoffTimeInSeconds != null) {
                service.addParam("logofftimeinseconds", logoffTimeInSeconds);
            }
            service.addParam("phonedetailjson", phoneDetails);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Plate and state use the same key names in and out, JSONKeys.VEHICLE_LPN and VEHICLE_STATE.
     * friendlyName is renamed to friendlyname, and fastPassEnabled is sent only when present.
     */
    public static void saveParkerVehicle(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparkervehicle", new HashMap<String, String>() {{
            put(JSONKeys.VEHICLE_LPN, parameters.get(JSONKeys.VEHICLE_LPN));
            put(JSONKeys.VEHICLE_STATE, parameters.get(JSONKeys.VEHICLE_STATE));
            put("friendlyname", parameters.get("friendlyName"));
            if (parameters.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, parameters.get("fastPassEnabled"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Deletes one saved vehicle, with the id passed directly instead of through a map.
     */
    public static void deleteParkerVehicle(final String vehicleId, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "deleteparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", vehicleId);
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Plate and state cannot change here. Only the vehicle id, friendly name and optional
     * fast-pass flag are sent.
     */
    public static void updateParkerVehicle(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", parameters.get("vehicleId"));
            put("friendlyname", parameters.get("friendlyName"));
            if (parameters.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, parameters.get("fastPassEnabled"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Starts a PIN reset with no parameters. Standard status routing.
     */
    public static void beginPinReset(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "beginpinreset", response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Deletes a saved card, sending cardId under the cardid key.
     */
    public static void deleteCard(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "deleteparkercreditcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, parameters.get("cardId"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Marks a saved card as the default, using the same cardid key as deleteCard.
     */
    public static void updateDefaultCard(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updatedefaultcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, parameters.get("cardId"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Saves a card by its hash, with three outcomes. SUCCESS calls success. Any other status calls
     * failedToSaveCard with the body. A body without an integer status, or a transport or parse
     * failure, calls failedToSaveHash with null. All twelve fields are put unconditionally, null
     * where absent.
     */
    public static void saveCard(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failedToSaveCard, JSONCallback failedToSaveHash) {
        getJSONWithPath(API_BASE_URL, "savepaymentcard3", new HashMap<String, String>() {{
            put(JSONKeys.CARD_HASH, parameters.get("cardHash"));
            put("cardName", parameters.get("cardName"));
            put("cardtail", parameters.get("cardTail"));
            put(JSONKeys.CARD_TYPE, parameters.get("cardType"));
            put("cvv", parameters.get("cvv"));
            put(JSONKeys.CARD_EXP_MONTH, parameters.get("expMonth"));
            put(JSONKeys.CARD_EXP_YEAR, parameters.get("expYear"));
            put("multiplecardsupport", parameters.get("multipleCardSupport"));
            put("resetpin", parameters.get("resetPin"));
            put("useOnce", parameters.get("useOnce"));
            put("makeDefault", parameters.get("makeDefault"));
            put("zipcode", parameters.get("zipCode"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failedToSaveCard.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failedToSaveHash.call(null);
            }
        }, failedToSaveHash);
    }

    /**
     * Sends card details to the card-store base instead of the API base, with secure and encrypted
     * both false. That base is empty until setServerMode has run. Callback routing matches
     * saveCard. interface and both spellings of the app type key are fixed. cvv and zipCode are
     * optional, and the operator id comes from Whitelabel at call time.
     */
    public static void storeCard(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failedToSaveCard, JSONCallback failedToSaveHash) {
        getJSONWithPath(CARDSTORE_API_URL, "savepaymentcard2", false, false, new HashMap<String, String>() {{
            put("accesstoken", parameters.get("accessToken"));
            put("appType", "app");
            put("apptype", "app");
            put("cardnumber", parameters.get("cardNumber"));
            put("customerid", parameters.get("customerId"));
            if (parameters.containsKey("cvv")) {
                put("cvv", parameters.get("cvv"));
            }
            put(JSONKeys.CARD_EXP_MONTH, parameters.get("expMonth"));
            put(JSONKeys.CARD_EXP_YEAR, parameters.get("expYear"));
            put("interface", "android");
            put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
            if (parameters.containsKey("zipCode")) {
                put("zipcode", parameters.get("zipCode"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failedToSaveCard.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failedToSaveHash.call(null);
            }
        }, failedToSaveHash);
    }

    /**
     * Requests tokens with count fixed at "1". Standard status routing.
     */
    public static void getPCITokens(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getpcitokens", new HashMap<String, String>() {{
            put("count", "1");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches account info with no parameters. The caller checks the body's status.
     */
    public static PResponse getAccountInfo() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getaccountinfo");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The caller's map is sent as is, so its keys must already be the server's names. The callback
     * overload below instead renames camel-case keys.
     */
    public static PResponse updateAccountInfo(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "updateaccountinfo");
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Each of five settings is sent only when present, renamed to its server key: phoneNumber,
     * sendReminder, reminderSound, emailReceipts and setSMSOffers. An empty map sends an update
     * with no fields.
     */
    public static void updateAccountInfo(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            if (parameters.containsKey("phoneNumber")) {
                put(JSONKeys.PHONENUMBER, parameters.get("phoneNumber"));
            }
            if (parameters.containsKey("sendReminder")) {
                put(JSONKeys.SEND_REMINDER, parameters.get("sendReminder"));
            }
            if (parameters.containsKey("reminderSound")) {
                put("remindersound", parameters.get("reminderSound"));
            }
            if (parameters.containsKey("emailReceipts")) {
                put("emailreceipts", parameters.get("emailReceipts"));
            }
            if (parameters.containsKey("setSMSOffers")) {
                put("setsmsoffers", parameters.get("setSMSOffers"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Ends the session identified by its parker entry id.
     */
    public static PResponse stopParking(String entryId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "stopparking");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * When the session is paying through a family account, familyAccountId is added from Session
     * before the caller's params are copied in. The caller's map is otherwise sent unchanged.
     */
    public static PResponse calculateRate(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculaterate2");
            if (Session.getPayingWithFamily()) {
                service.addParam("familyAccountId", Session.getCurrentFamilyId());
            }
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Date-time variant of calculateRate, with the same family-account handling before the
     * caller's params.
     */
    public static PResponse calculateRateByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateratebydatetime2");
            if (Session.getPayingWithFamily()) {
                service.addParam("familyAccountId", Session.getCurrentFamilyId());
            }
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Unlike calculateRate, no family account id is added here. Only the caller's map is sent.
     */
    public static PResponse calculateExtensionRate(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateextensionrate2");
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Date-time variant of calculateExtensionRate. It also adds no family account id.
     */
    public static PResponse calculateExtensionRateByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateextensionratebydatetime");
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Applies a validation code to the given parker entry.
     */
    public static PResponse validate(String validationCode, String entryId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "validate2");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("validationcode", validationCode);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fixed-window variant of startParking. Both entry and exit times go through the shared
     * formatter, and there is no logoff parameter. The space-versus-plate rule and the session
     * flow answers behave the same. A null entryTime or exitTime throws in the formatter and
     * returns FAILURE.
     */
    public static PResponse startParkingByDateTime(String zoneNumber, String zoneId, String spaceNumber, String state, String licensePlateNumber, Date entryTime, Date exitTime, String payOptions, String phoneDetails) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "startparkingbydatetime2");
            service.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            service.addParam(JSONKeys.ZONEID, zoneId);
            service.addParam("paymentoptions", payOptions);
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            if (Session.getZone().hasSessionFlowQuestions()) {
                service.addParam("entryinfo",
                        Session.getSessionFlowQuestionAnswers().toString());
            }
            if (licensePlateNumber == null) {
                service.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                service.addParam(JSONKeys.STATE_ABBREVIATION, state);
                service.addParam(JSONKeys.LICENSE_PLATE_NUMBER, licensePlateNumber);
            }
            service.addParam("entrytime", sdf.format(entryTime));
            service.addParam("exittime", sdf.format(exitTime));
            service.addParam("phonedetailjson", phoneDetails);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Registers the push registration id taken from params. devicetype is always "android".
     */
    public static void registerForPush(final HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "registerforpush", new HashMap<String, String>() {{
            put("registrationid", params.get("registrationId"));
            put("devicetype", "android");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Uses the entryid key, not the parkerentryid key that stopParking and validate send.
     */
    public static PResponse sendParkingReceipt(String entryId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "sendreceipt");
            service.addParam(JSONKeys.ENTRY_ID, entryId);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Both overloads call the same endpoint. This one sends only entry id, ticket number and
     * comment.
     */
    public static PResponse parkerDispute(String entryId, String ticketNumber, String message) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "parkerdispute");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("citation", ticketNumber);
            service.addParam("parkercomment", message);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Same as the three-argument overload, plus the email under emailaddress.
     */
    public static PResponse parkerDispute(String entryId, String ticketNumber, String message, String emailAddress) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "parkerdispute");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("citation", ticketNumber);
            service.addParam("parkercomment", message);
            service.addParam(JSONKeys.EMAILADDRESS, emailAddress);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Links a social-login profile to the current parker. All seven values are sent
     * unconditionally, null where absent.
     */
    public static PResponse linkFbToParker(String fbId, String firstName, String lastName, String emailAddress, String gender, String timeZone, String birthday) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "linkfbtoparker");
            service.addParam("facebookid", fbId);
            service.addParam(JSONKeys.FIRST_NAME, firstName);
            service.addParam(JSONKeys.LAST_NAME, lastName);
            service.addParam(JSONKeys.EMAIL_ADDRESS, emailAddress);
            service.addParam("gender", gender);
            service.addParam("timezone", timeZone);
            service.addParam("birthday", birthday);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * cardid defaults to "0" when the caller supplies no cardId, so the key is always present. The
     * cash account id and billing type are always put.
     */
    public static void changeZoneCashFundingSource(final HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "changezonecashfundingsource", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
            put("billingtypeid", params.get("billingTypeId"));
            put(JSONKeys.CARD_ID, params.containsKey("cardId") ? params.get("cardId") : "0");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * cardId, buyAmountInCents and rechargeAmountInCents are each optional. The recharge amount
     * goes out under rechargeamount, while the buy amount keeps its in-cents key.
     */
    public static void acceptZoneCashOffer(final HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "acceptzonecashoffer", new HashMap<String, String>() {{
            put("offerid", params.get("offerId"));
            put("billingtypeid", params.get("billingTypeId"));
            if (params.containsKey("cardId")) {
                put(JSONKeys.CARD_ID, params.get("cardId"));
            }
            if (params.containsKey("buyAmountInCents")) {
                put(JSONKeys.BUY_AMOUNT_IN_CENTS, params.get("buyAmountInCents"));
            }
            if (params.containsKey("rechargeAmountInCents")) {
                put("rechargeamount", params.get("rechargeAmountInCents"));
            }
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Either or both of zoneId and fareId are forwarded under the same names. With neither, the
     * request carries no filters.
     */
    public static void getZoneCashOffers(final HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getzonecashoffers", new HashMap<String, String>() {{
            if (params.containsKey("zoneId")) {
                put("zoneId", params.get("zoneId"));
            }
            if (params.containsKey("fareId")) {
                put("fareId", params.get("fareId"));
            }
        }}, response -> {
            try {
                // Success needs an accepted status and at least one offer: SUCCESS or
                // NO_ACTIVE_PARKING, with a non-empty data array. Status SUCCESS with an empty
                // array goes to failure with the body. A body with no data array throws
                // JSONException, and failure gets null.
                if ((response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS || response.getInt(JSONKeys.STATUS) == StatusCodes.NO_ACTIVE_PARKING) && response.getJSONArray(JSONKeys.DATA).length() > 0) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * calculaterate is always "1" and zoneId is always put. Entry id, plate, state and space
     * number are each added only when present.
     */
    public static void getRateShortcuts(final HashMap<String, String> params, JSONCallback success, JSONCallback extendMax, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getrateshortcuts", new HashMap<String, String>() {{
            put("calculaterate", "1");
            put(JSONKeys.ZONEID, params.get("zoneId"));
            if (params.containsKey("parkerEntryId")) {
                put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
            }
            if (params.containsKey("licensePlateNumber")) {
                put(JSONKeys.LICENSE_PLATE_NUMBER, params.get("licensePlateNumber"));
            }
            if (params.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
            }
            if (params.containsKey("spaceNumber")) {
                put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            }
        }}, response -> {
            try {
                int returnCode = response.getInt(JSONKeys.STATUS);
                if (returnCode == StatusCodes.SUCCESS) {
                    success.call(response);
                } else if (returnCode == StatusCodes.EXTEND_PARKING_MAX_TIME && extendMax != null) {
                    extendMax.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Both flags are always "1". Standard status routing on the reply.
     */
    public static void getOperatorSettings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getoperatorsettings", new HashMap<String, String>() {{
            put("get_pubnub_keys", "1");
            put("get_encrypted_parameter_param_name", "1");
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches white-label app settings with no parameters. Standard status routing.
     */
    public static void getWhitelabelAppSettings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getwhitelabelappsettings", response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The extension length is converted with Integer.toString, so 900 seconds is sent as "900".
     * The transaction uuid from SessionHelper goes with it.
     */
    public static PResponse extendTime(String entryId, int extensionTimeInSeconds) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "extendparking4");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("extensiontimeinseconds", Integer.toString(extensionTimeInSeconds));
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * transactionuuid is added before the caller's params. Everything else comes from the caller's
     * map as is.
     */
    public static PResponse extendTimeByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "extendparkingbydatetime3");
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Updates auto-refill settings for one cash account. All three values are sent
     * unconditionally.
     */
    public static PResponse updateZoneCashSettings(String zoneCashId, String autoRefill, String autoRechargeAmountInCents) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "updatezonecashsettings");
            service.addParam("zonecashid", zoneCashId);
            service.addParam(JSONKeys.AUTOREFILL, autoRefill);
            service.addParam(JSONKeys.REFILL_AMT_IN_CENTS, autoRechargeAmountInCents);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fetches the debit and credit history for one cash account, renaming zoneCashId to
     * zonecashid.
     */
    public static void getZoneCashHistory(final HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getzonecashdebitcredithistory", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches server strings for the given version. On SUCCESS the data object is saved under
     * SERVER_STRINGS and Strings is remapped before success runs. On NO_CHANGE with a noChange
     * callback, that callback runs first and the remap from stored data follows. Without noChange,
     * NO_CHANGE goes to failure. A missing data object throws before anything is stored, and
     * failure gets null.
     */
    public static void getStrings(final HashMap<String, String> params, JSONCallback success, JSONCallback noChange, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getstrings", new HashMap<String, String>() {{
            put("version", params.get("version"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    AppData.setString("SERVER_STRINGS", response.getJSONObject(JSONKeys.DATA).toString());
                    Strings.mapFromAppData(true);
                    success.call(response);
                } else if (response.getInt("status") == StatusCodes.NO_CHANGE && noChange != null) {
                    noChange.call(response);
                    Strings.mapFromAppData(true);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Synchronous state list for one country ISO code.
     */
    public static PResponse getStates(String isoCode) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getstates");
            service.addParam(JSONKeys.ISO_CODE, isoCode);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * NOT_FOUND goes to noAbbreviationMode when that callback is given, and otherwise to failure
     * like any other non-success status.
     */
    public static void getStates(final HashMap<String, String> params, JSONCallback success, JSONCallback noAbbreviationMode, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getstates", new HashMap<String, String>() {{
            put(JSONKeys.ISO_CODE, params.get("isoCode"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else if (response.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND && noAbbreviationMode != null) {
                    noAbbreviationMode.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches the country list with no parameters. Standard status routing.
     */
    public static void getCountries(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getcountries", response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * General entry point for an endpoint that has no dedicated method: the caller's map is sent
     * as is to the named endpoint on the API base.
     */
    public static PResponse callApiFunction(String function, HashMap<String, String> params) {
        return callApiFunction(function, params, API_BASE_URL);
    }

    /**
     * The base URL is a parameter. The one public caller passes API_BASE_URL, read at call time.
     */
    private static PResponse callApiFunction(String function, HashMap<String, String> params, String baseUrl) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(baseUrl + function);
            service.addParams(params);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Checks a plate against a zone. lpn and zoneNumber are always put, and stateAbbreviation only
     * when present.
     */
    public static void checkDuplicateVehicleSession(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "lpnexists", new HashMap<String, String>() {{
            put(JSONKeys.LPN, parameters.get(JSONKeys.LPN));
            if (parameters.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE_ABBREVIATION, parameters.get("stateAbbreviation"));
            }
            put(JSONKeys.ZONENUMBER, parameters.get("zoneNumber"));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Deactivates the linked payment wallet with no parameters. The caller checks the body's
     * status.
     */
    public static PResponse deactivatePaypal() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deactivatepaypaluser");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Starts wallet authorisation with no parameters. The caller checks the body's status.
     */
    public static PResponse addPaypal() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "authorizepaypaluser");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Lists available deals with no parameters.
     */
    public static PResponse getAllAvailableDeals() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getallavailabledeals");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Lists eligibility identifiers with no parameters.
     */
    public static PResponse getIdentifiers() {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getidentifiers");
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends the verification type id and eligibility identifier under snake-case keys.
     */
    public static PResponse getAssociates(String eligibilityIdentifier, String verificationTypeId) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getassociates");
            service.addParam("verification_type_id", verificationTypeId);
            service.addParam("eligibility_identifier", eligibilityIdentifier);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sets the default deal by its eligibility identifier.
     */
    public static PResponse setDefaultDeal(String identifier) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "setdefaultdeal");
            service.addParam(JSONKeys.ELIGIBILITY_IDENTIFIER, identifier);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends a support message under the msg key.
     */
    public static PResponse sendEmailForChatSupport(String message) {
        PResponse response = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "emailsupport");
            service.addParam("msg", message);
            service.execute();
            response.status = PResponse.RequestStatus.SUCCESS;
            response.response = new JSONObject(service.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = PResponse.RequestStatus.FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Citation search on the citation-payment base, with secure and encrypted both false. The
     * operator id is always sent. A violation number goes under three keys at once. Plate and
     * state id are sent only as a pair, so either one alone is dropped. vin is optional. Several
     * criteria can go in one request.
     */
    public static void searchForViolations(final HashMap<String, String> parameters, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_VIOLATION_INDEX + "/", "searchviolation", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));
            if (parameters.containsKey("violationNumber")) {
                put("ticketnumber", parameters.get("violationNumber"));
                put("violationid", parameters.get("violationNumber"));
                put("violationnumber", parameters.get("violationNumber"));
            }
            if (parameters.containsKey(JSONKeys.LPN) && parameters.containsKey("stateId")) {
                put(JSONKeys.LPN, parameters.get(JSONKeys.LPN));
                put("stateid", parameters.get("stateId"));
            }
            if (parameters.containsKey("vin")) {
                put("vin", parameters.get("vin"));
            }
        }}, responseObject -> {
            try {
                if (responseObject.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(responseObject);
                } else {
                    failure.call(responseObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * On SUCCESS the data object is saved under RMC_PAY_STRINGS before success runs. Unlike
     * getStrings, nothing is remapped here, and a missing data object sends failure null.
     */
    public static void getRmcPayStrings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstrings", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    AppData.setString("RMC_PAY_STRINGS", response.getJSONObject(JSONKeys.DATA).toString());
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * State list for the citation side, scoped by the white-label operator id. Standard status
     * routing.
     */
    public static void getRmcPayStates(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstates", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));
        }}, response -> {
            try {
                if (response.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(response);
                } else {
                    failure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Server field and parameter names used across the app. Several constants hold the same
     * string, so they are interchangeable when reading a body. EMAILADDRESS equals EMAIL_ADDRESS.
     * STATE, STATE_ABBREVIATION and MAILING_ADDRESS_STATE_ABBR share one value. LPN equals
     * VEHICLE_LPN, ID equals VEHICLE_ID, and NAME, MERCHANT_NAME, OFFER_NAME, SUB_ITEMS_NAME and
     * VEHICLE_NAME all hold "name".
     */
    public class JSONKeys {
        public static final String ACCEPTED_CARD_TYPES = "acceptedcardtypes";
        public static final String ACTIVE = "active";
        public static final String ALPHANUMERIC_SPACES = "alphanumeric_spaces";
        public static final String ALPHANUMERIC_ZONES = "alphanumeric_zones";
        public static final String ALWAYS_PLAY_REMINDER_SOUND = "always_play_reminder_sound";
        public static final String AMOUNTINCENTS = "amountincents";
        public static final String ANDROID_APP_STORE_URL = "androidappstoreurl";
        public static final String ANDROID_MINVERSION = "android_minversion";
        public static final String APP_UUID = "app_uuid";
        public static final String AUTORECHARGE_THRESHOLD = "rechargethresholdincents";
        public static final String AUTOREFILL = "autorefill";
        public static final String BACKGROUNDCOLOR = "backgroundcolor";
        public static final String BALANCE_IN_CENTS = "balanceincents";
        public static final String BLUETOOTH_SESSION_ENABLED = "transit_bluetooth_session_enabled";
        public static final String BUY_AMOUNT_IN_CENTS = "buyamountincents";
        public static final String BYPASS_ID = "bypassid";
        public static final String CALL_ENABLED = "enable_call_support";
        public static final String CARD = "card";
        public static final String CARDS = "cards";
        public static final String CARD_BILLING_ENABLED = "cardbillingenabled";
        public static final String CARD_DETAILS = "cardDetails";
        public static final String CARD_EXP_MONTH = "expmonth";
        public static final String CARD_EXP_YEAR = "expyear";
        public static final String CARD_HASH = "cardhash";
        public static final String CARD_ID = "cardid";
        public static final String CARD_RANK = "rank";
        public static final String CARD_SCAN_ENABLED = "card_scan_enabled";
        public static final String CARD_TAIL = "tail";
        public static final String CARD_TYPE = "cardtype";
        public static final String CARD_TYPES = "cardTypes";
        public static final String CHARGE_AMT_IN_CENTS = "chargeamountincents";
        public static final String CHAT_ENABLED = "chatenabled";
        public static final String CHAT_SUPPORT_DEFAULT_CHANNEL = "chatsupport_default_channel";
        public static final String CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = "chat_support_noresponse_timeout_in_secs";
        public static final String CITY = "city";
        public static final String COLOR = "color";
        public static final String COMMAND = "command";
        public static final String CONDITION_URL = "condition_url";
        public static final String CONFIRMATION_ITEMS = "confirmationitems";
        public static final String CONFIRMATION_ITEMS_LABEL = "namelabel";
        public static final String CONFIRMATION_ITEMS_VALUE = "namevalue";
        public static final String CONTACT_INFO = "contact_info";
        public static final String CONVENIENCE_FEE_THRESHOLD_MINUTES = "conveniencefeethresholdinmins";
        public static final String CONV_FEE_BREAK_BASED_ON_THRESHOLD = "convfeebreakbasedonthreshold";
        public static final String CONV_FEE_IN_CENTS = "conveniencefeeincents";
        public static final String COUNTRIES_IN_LPN_ENTRY_STATESELECT = "countriesInLPNentryStateSelect";
        public static final String CREDIT_AMT_IN_CENTS = "creditamountincents";
        public static final String CURRENCY_CODE = "currency_iso_code";
        public static final String CURRENCY_SYMBOL = "currency_symbol";
        public static final String CURRENT_FEE_IN_CENTS = "currentfeeincents";
        public static final String CURRENT_LOCKOUTS = "currentlockouts";
        public static final String CURRENT_LOCKOUT_MESSAGE = "lockout_message";
        public static final String CURRENT_LOCKOUT_TITLE = "lockout_title";
        public static final String CURRENT_NOTIFICATIONS = "currentnotifications";
        public static final String CVV_ENABLED = "mobilepay_cvvenabled";
        /**
         * getJSONWithPath wraps a bare array under the literal "data" while wrappers read
         * JSONKeys.DATA, so the two must stay equal.
         */
        public static final String DATA = "data";
        public static final String DEFAULT_PICKER_DURATION = "defaulttimeInMinutes";
        public static final String DEFAULT_STATE = "default_state";
        public static final String DESCRIPTION = "offer_description";
        public static final String DISCOUNT_DETAILS = "discount_details";
        public static final String DISCOUNT_RATE = "rate";
        public static final String DISCOUNT_TYPE = "type_name";
        public static final String DISPUTE_TICKET_ENABLED = "disputeticketenabled";
        public static final String DISTANCE_IN_FEET = "distanceinfeet";
        public static final String DOMAINNAME = "domainname";
        public static final String DUPLICATE = "duplicate";
        public static final String DUPLICATE_SESSION = "duplicatesession";
        public static final String ELIGIBILITY_DEFAULT_VALUE = "default";
        public static final String ELIGIBILITY_IDENTIFIER = "identifier";
        public static final String ELIGIBILITY_SIGNUP_INSTRUCTION = "signup_instruction";
        public static final String ELIGIBILITY_VERIFICATION_ID = "verification_id";
        /**
         * "email" is the key the verification calls check. The saveparker and link calls use
         * "emailaddress" instead.
         */
        public static final String EMAIL = "email";
        public static final String EMAILADDRESS = "emailaddress";
        public static final String EMAILTYPE_ID = "emailtype_id";
        public static final String EMAIL_ADDRESS = "emailaddress";
        public static final String EMAIL_LOGIN_ENABLED = "emailloginenabled";
        public static final String EMAIL_RECEIPT = "enablereceipt";
        public static final String ENABLED = "enabled";
        public static final String ENABLE_IN_APP = "enable_in_app";
        public static final String ENABLE_REMINDERS = "enablereminders";
        public static final String ENABLE_STOP_PARKING = "enablestopparking";
        public static final String ENABLE_VALIDATION = "enablevalidation";
        public static final String ENCRYPTEDSESSION = "encryptedsession";
        public static final String END_TIME = "endtime";
        public static final String END_TIME_UTC = "endtime_utc";
        public static final String ENTRY_EXIT_TYPE = "entryexittype";
        /**
         * Used only by sendParkingReceipt here. PARKER_ENTRY_ID below is the different key that
         * stopParking, validate, disputes and extensions send.
         */
        public static final String ENTRY_ID = "entryid";
        public static final String ENTRY_TIME = "entrytime";
        public static final String ENTRY_TIME_UTC = "entrytime_utc";
        public static final String ERROR_CODE = "errorcode";
        public static final String EXIT_TIME = "exittime";
        public static final String EXIT_TIME_UTC = "exittime_utc";
        public static final String EXTENSIONS_ENABLED = "extensions_enabled";
        public static final String EXTERNAL_DESCRIPTION = "externaldescription";
        public static final String FACEBOOK_ID = "fb_id";
        public static final String FAMILY_ACCOUNTS = "familyaccounts";
        public static final String FAMILY_BILLING = "familyaccountbillingenabled";
        public static final String FAQ_URL = "faqurl";
        public static final String FARENAME = "farename";
        public static final String FARE_ID = "fare_id";
        /**
         * Sent by the vehicle save and update calls. FAST_PASS_ENABLED on the next line is a
         * different string, so the two are not interchangeable.
         */
        public static final String FASTPASS_ENABLED = "fastpass_enabled";
        public static final String FAST_PASS_ENABLED = "fast_pass_enabled";
        public static final String FB_LOGIN_ENABLED = "fbloginenabled";
        public static final String FINDPARKING_MAP_GROUPING = "findparking_map_grouping";
        public static final String FIRST_NAME = "firstname";
        public static final String FIRST_NAME_SNAKE = "first_name";
        public static final String FORCED_AUTO_RECHARGE = "forcedautorecharge";
        public static final String FORMATED_ENTRYTIME = "formatted_entrytime";
        public static final String FORMATTED_TOTALFEEINCENTS = "formatted_totalfeeincents";
        public static final String FREEFORM_INFO = "freeform_info";
        public static final String FULL_NAME = "fulldisplaydetails";
        public static final String GEOMETRY = "geometry";
        public static final String GRACE_TIME_IN_SECS = "zonegracetimeinsecs";
        public static final String HAS_CHILDREN = "haschildren";
        public static final String HAS_PHONE_NUMBER = "hasphonenumber";
        public static final String HAS_PIN = "haspin";
        public static final String HELP_NUMBER = "helpnumber";
        public static final String HIDE_ZONE_INFO_OPTIONS = "hide_zone_info_options";
        public static final String HISTORY_CONFIRMATION_ITEMS = "historydetailitems";
        public static final String HISTORY_SUB_ITEMS = "historysubitems";
        public static final String HOTSPOT_FEEDBACK_ENABLED = "hotspot_feedback_enabled";
        public static final String HOTSPOT_OPERATORKEY = "hotspot_operatorkey";
        public static final String HOTSPOT_VALIDATION_ENABLED = "hotspot_validaiton_enabled";
        public static final String ID = "id";
        public static final String INCREMENTAL_MINUTES = "incrementalMinutes";
        public static final String INCREMENT_AMT_IN_CENTS = "incrementamountincents";
        public static final String INSUFFICIENTVALIDATIONFUNDS = "insufficientvalidationfunds";
        public static final String INTERNAL_DESCRIPTION = "internaldescription";
        public static final String INVITES = "invites";
        public static final String ISO_CODE = "iso_code";
        public static final String IS_SINGLE_SPACE_ZONE = "issinglespacezone";
        public static final String LABEL = "label";
        public static final String LANGUAGES_ENABLED = "languagesenabled";
        public static final String LAST_NAME = "lastname";
        public static final String LAST_NAME_SNAKE = "last_name";
        public static final String LAT = "lat";
        public static final String LATITUDE = "latitude";
        public static final String LETTER = "letter";
        public static final String LICENSEPLATE_STATE_ENABLED = "licenseplatestateenabled";
        public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
        public static final String LNG = "lng";
        public static final String LOCATION = "location";
        public static final String LOCKOUT_MESSAGE = "lockoutmessage";
        public static final String LOCKOUT_TITLE = "lockouttitle";
        public static final String LONGITUDE = "longitude";
        public static final String LPN = "lpn";
        public static final String LPN_HELP_OVERLAY_ENABLED = "lpn_help_overlay_enabled";
        public static final String MAC = "mac";
        public static final String MAILING_ADDRESS_2 = "address2";
        public static final String MAILING_ADDRESS_CITY = "city";
        public static final String MAILING_ADDRESS_COUNTRY = "country_abbreviation";
        public static final String MAILING_ADDRESS_STATE_ABBR = "stateabbreviation";
        public static final String MAILING_ADDRESS_STREET = "address";
        public static final String MAILING_ADDRESS_ZIP = "zipcode";
        public static final String MAX_AMT_IN_CENTS = "maxamountincents";
        public static final String MAX_BUYABLE = "max_buyable";
        public static final String MAX_PARKING_TIME_IN_SECS = "maxparkingtimeinsecs";
        public static final String MAX_TIME_IN_SECONDS = "maxtimeInSeconds";
        public static final String MEMBER = "member";
        public static final String MERCHANT_ADDRESS = "address";
        public static final String MERCHANT_DEAL = "parking_deal";
        public static final String MERCHANT_DISTANCE = "distance_miles";
        public static final String MERCHANT_LOGO = "image_url";
        public static final String MERCHANT_NAME = "name";
        public static final String MERCHANT_VARIETY = "merchant_type";
        public static final String MERCHANT_WEBSITE_URL = "website_url";
        public static final String MESSAGE = "message";
        public static final String MIN_AMT_IN_CENTS = "minamountincents";
        public static final String MIN_PARKING_TIME_MINUTES = "minparkingtimeinmins";
        public static final String MIN_TIME_IN_SECONDS = "mintimeInSeconds";
        public static final String MOBILE_FINDPARKING_ENABLED = "mobilefindparkingenabled";
        public static final String MOBILE_USE_FEE_IN_CENTS = "mobileusefeeincents";
        public static final String MULTITICKET = "multiticket";
        public static final String NAME = "name";
        public static final String NEW_BALANCE = "newbalance";
        public static final String NEW_CARD_OK = "newCardOk";
        public static final String NUMBER = "number";
        public static final String NUMBER_OF_TICKETS = "numberoftickets";
        public static final String OCCUPANCY_INPUTMETHOD_ID = "occupancy_inputmethod_id";
        public static final String OFFER = "offer";
        public static final String OFFER_DESCRIPTION = "description";
        public static final String OFFER_NAME = "name";
        public static final String OFFER_TYPE_ID = "offertype_id";
        public static final String OPERATOR_DETAILS = "operator_details";
        public static final String OPERATOR_ID = "operator_id";
        public static final String OPERATOR_NAME = "operatorname";
        public static final String OPERATOR_SETTINGS = "operator_settings";
        public static final String OPTIONS = "options";
        public static final String OWNED = "owned";
        public static final String OWNER_ID = "owner_id";
        public static final String PARENT_ZONE_NAME = "parentzonename";
        public static final String PARENT_ZONE_NUMBER = "parentzonenumber";
        public static final String PARKERPAYPAL_ID = "parkerpaypal_id";
        public static final String PARKER_ENTRY_ID = "parkerentryid";
        public static final String PARKER_HELP_NUMBER = "parkerhelpnumber";
        public static final String PARKER_ID = "parkerid";
        public static final String PARKING_APP_CITATION_PAYMENTS_ENABLED = "parking_app_citation_payments_enabled";
        public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
        public static final String PARKING_ENABLED = "parking_enabled";
        public static final String PARKOPEDIA_ID = "parkopedia_id";
        public static final String PARTNER_NAME = "partner_name";
        public static final String PAYMENT_METHODS = "paymentmethods";
        public static final String PAYPAL_APPROVED = "paypalapproved";
        public static final String PAYPAL_ENABLED = "paypalenabled";
        public static final String PAY_TICKET_ENABLED = "payticketenabled";
        public static final String PENDING = "pending";
        public static final String PERMIT_OPTIONS = "permitOptions";
        public static final String PERMIT_OPTIONS_ZONE = "permitoptions";
        public static final String PHONENUMBER = "phonenumber";
        public static final String PHONETYPE_ID = "phonetype_id";
        public static final String PHONE_LOGIN_ENABLED = "phoneloginenabled";
        public static final String PHONE_PREFIX = "phoneprefix";
        public static final String PLACE_DESCRIPTION = "description";
        public static final String PLACE_ID = "place_id";
        public static final String PRIVACY_URL = "privacyurl";
        public static final String PROFILE_SETTINGS = "profileSettings";
        public static final String PUBNUB_PUBLISHKEY = "pubnub_publishkey";
        public static final String PUBNUB_SUBSCRIBEKEY = "pubnub_subscribekey";
        public static final String QUESTION = "question";
        public static final String QUOTED_LOCALTIME = "quotedlocaltime";
        public static final String RATE = "rate";
        public static final String RATE_IN_CENTS = "rateincents";
        public static final String REASON_CLIENT = "reasonclient";
        public static final String REASON_CLIENT_MSG = "reasonclientmsg";
        public static final String REASON_CLIENT_TITLE = "reasonclienttitle";
        public static final String RECENT_ZONES = "recent_zones";
        public static final String RECENT_ZONES_LIMIT = "recent_zones_limit";
        public static final String RECENT_ZONES_TYPE = "recentzonestype";
        public static final String RECORD_TYPE = "record_type";
        public static final String REFILL_AMT_IN_CENTS = "refillamountincents";
        public static final String REMINDER_IN_MINUTES = "reminderinminutes";
        public static final String REMOVED = "removed";
        public static final String REPARK_TIME = "reparktime";
        public static final String REPARK_TIME_IN_MINUTES = "reparktimeinmins";
        public static final String REQUIRED = "required";
        public static final String SAVE_CARD_ENABLED = "mobilepay_savecard";
        public static final String SEND_REMINDER = "sendreminder";
        public static final String SERVER_TIME = "servertime";
        public static final String SESSIONS = "sessions";
        public static final String SESSION_FIX_ENABLED = "sessionfixenabled";
        public static final String SESSION_FLOW_QUESTIONS = "sessionflowquestions";
        public static final String SESSION_PARKER_KEY = "ppsessiondata";
        public static final String SHOW_POWERED_BY_PASSPORT_LOGO = "showpoweredbypassportlogo";
        public static final String SIDEMENU_LINKS = "sideMenuLinks";
        public static final String SINGLE_RATE_FORWARD_ENABLED = "enable_forward_for_single_rate";
        public static final String SINGLE_SPACE_NUMBER = "singlespacenumber";
        public static final String SINGLE_ZONE_NUMBER = "single_zone_number";
        public static final String SMS_OFFERS_ENABLED = "smsoffersenabled";
        public static final String SPACE_NUMBER = "spacenumber";
        public static final String START_TIME = "starttime";
        public static final String START_TIME_UTC = "starttime_utc";
        public static final String STATE = "stateabbreviation";
        public static final String STATE_ABBREVIATION = "stateabbreviation";
        /**
         * Read by every callback wrapper in this class to choose which callback runs.
         */
        public static final String STATUS = "status";
        public static final String SUBDOMAIN = "subdomain";
        public static final String SUB_ITEMS_ITEMS = "items";
        public static final String SUB_ITEMS_NAME = "name";
        public static final String TERM = "term";
        public static final String TERMS_URL = "termsurl";
        public static final String TERM_URL = "term_url";
        public static final String TEXTCOLOR = "textcolor";
        public static final String TICKETS = "tickets";
        public static final String TICKETSPURCHASE_ID = "ticketspurchase_id";
        public static final String TIME_TO_LOGOFF_IN_SECS = "timetologoffinsecs";
        public static final String TOKENS = "tokens";
        public static final String TOTALRATEINCENTS = "totalrateincents";
        public static final String TOTALTRANSITFEEINCENTS = "totaltransitfeeincents";
        public static final String TRANSACTION_DATE = "transactiondate";
        public static final String TRANSIT_DELAYED_SESSION_DEFAULT_VALUE = "transit_delayed_session_default_value";
        public static final String TRANSIT_DELAYED_SESSION_ENABLED = "transit_delayed_session_enabled";
        public static final String TRANSIT_ENABLED = "transit_enabled";
        public static final String TRANSIT_METHOD_SCAN_ENABLED = "transit_method_scan_enabled";
        public static final String TRANSIT_METHOD_SKIPSCAN_ENABLED = "transit_method_skipscan_enabled";
        public static final String TRANSIT_QR_AUTHENTICATION_ENABLED = "transit_qr_authentication_enabled";
        public static final String TRANSIT_SECURITY_APP_UUID_ENABLED = "transit_security_app_uuid_enabled";
        public static final String TRANSIT_SESSIONS = "transit";
        public static final String TYPE = "type";
        public static final String UNENCRYPTEDSESSION = "unencryptedsession";
        public static final String UPGRADE = "upgrade";
        public static final String USED_BY = "used_by";
        public static final String VALIDATED_AMOUNT_IN_CENTS = "validatedamountincents";
        public static final String VALIDATION = "validation";
        public static final String VALIDATION_BILLING_ENABLED = "validationbillingenabled";
        public static final String VALIDATION_ENABLED = "validationenabled";
        public static final String VALIDATION_MERCHANT_LIST_ENABLED = "validation_merchant_list_enabled";
        public static final String VALIDATION_PARTNER_USER_ID = "partnervalidationuserid";
        public static final String VALID_FROM = "valid_from";
        public static final String VALID_TO = "valid_to";
        public static final String VALUE = "value";
        public static final String VALUE_IN_CENTS = "valueincents";
        public static final String VALUE_IN_SECONDS = "valueinseconds";
        public static final String VEHICLES = "vehicles";
        public static final String VEHICLES_ENABLED = "vehicles_enabled";
        public static final String VEHICLE_ID = "id";
        public static final String VEHICLE_LPN = "lpn";
        public static final String VEHICLE_NAME = "name";
        public static final String VEHICLE_STATE = "state";
        public static final String VEHICLE_STATE_ABBR = "abbreviation";
        public static final String VERIFICATION_DESCRIPTION = "verification_description";
        public static final String VERIFICATION_TYPE_LOGO = "vt_logo";
        public static final String VERIFIED_PARKER_KEY = "ppverifiedparker";
        public static final String VISIBLE = "visible";
        public static final String WALLET_FUNDING_CC_ENABLED = "walletfundingccenabled";
        public static final String WALLET_FUNDING_PAYPAL_ENABLED = "walletfundingpaypalenabled";
        public static final String WALLET_ID = "wallet_id";
        public static final String WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = "whitelabel_disable_card_friendly_name";
        public static final String WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = "whitelabel_zonecash_only_payment_method";
        public static final String WHITELABEL_ZONECASH_ONLY_SIGNUP = "whitelabel_zonecash_only_signup";
        public static final String ZIP_ENABLED = "mobilepay_zipenabled";
        public static final String ZONECASH_RECHARGED_REQUIRED = "zonecashrechargerequired";
        public static final String ZONEID = "zoneid";
        public static final String ZONENUMBER = "zonenumber";
        public static final String ZONE_CASH = "zonecash";
        public static final String ZONE_CASH_ENABLED = "zonecashenabled";
        public static final String ZONE_CASH_OFFERS = "zonecashoffers";
        public static final String ZONE_DATA = "zone_data";
        public static final String ZONE_DISPLAY_FIELD = "zonedisplayfield";
        public static final String ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = "zone_entry_alternative_image_persistent";
        public static final String ZONE_ID = "zone_id";
        public static final String ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = "zone_info_button_should_launch_activity";
        public static final String ZONE_MOBILE = "mobile";
        public static final String ZONE_NAME = "zonename";
        public static final String ZONE_NUMBER = "number";
        public static final String ZONE_PARENT_NAME = "zoneparentname";
        public static final String ZONE_PARENT_NUMBER = "zoneparentnumber";
        public static final String ZONE_SEARCH_FOCUS_ON_MAP = "zonesearchfocusonmap";
        public static final String ZONE_SMS_OFFERS_ENABLED = "sms_offers_enabled";
        public static final String ZONE_TYPE = "zonetype";
        public static final String ZONE_TYPE_ID = "zonetype_id";

        public JSONKeys() {
        }

        /**
         * Grouped key names for nonstandard zone attributes. MESSAGE repeats the outer "message"
         * string.
         */
        public class NonstandardZoneAttributes {
            public static final String NONSTANDARD_ATTRIBUTES = "nonstandard_attributes";
            public static final String CATEGORY_NAME = "category_name";
            public static final String OVERRIDE_COLOR = "override_color";
            public static final String MESSAGE = "message";

            public NonstandardZoneAttributes() {
            }
        }

        /**
         * Profile address keys carry a "p" prefix and differ from the MAILING_ADDRESS_* names
         * above. The name, email and phone keys match the outer constants.
         */
        public class Profile {
            public static final String FIRST_NAME = "firstname";
            public static final String LAST_NAME = "lastname";
            public static final String EMAIL = "emailaddress";
            public static final String PHONE = "phonenumber";
            public static final String ADDR1 = "paddress";
            public static final String ADDR2 = "paddress2";
            public static final String CITY = "paddresscity";
            public static final String STATE = "paddressstateabbreviation";
            public static final String ZIP = "paddresszip";
            public static final String COUNTRY = "paddresscountry";

            public Profile() {
            }
        }

        /**
         * Key names for space availability data, as counts of available, total and occupied spaces
         * plus display fields.
         */
        public class Availability {
            public static final String ICON = "icon";
            public static final String SPACES = "spaces";
            public static final String AVAILABLE_SPACES = "available_spaces";
            public static final String TOTAL_SPACES = "total_spaces";
            public static final String OCCUPIED_SPACES = "occupied_spaces";
            public static final String AVAILABILITY = "availability";
            public static final String PAID = "paid";

            public Availability() {
            }
        }
    }

    /**
     * REMINDER_TIME_IN_MILLISECONDS is 300000, that is 5 × 60 × 1000, or five minutes.
     */
    public class Constants {
        public static final int REMINDER_TIME_IN_MILLISECONDS = 300000;
        public static final String APPNAME = "mobilepayandroid";
        public static final String OSNAME = "android";
        public static final String TAG = "PassportMobile";
        /**
         * Billing types are strings so they can be put into request maps without conversion.
         */
        public static final String BILLING_TYPE_CC = "1";
        public static final String BILLING_TYPE_ZONE_CASH = "2";
        public static final String BILLING_TYPE_VALIDATION = "3";
        public static final String BILLING_TYPE_CB = "4";
        public static final String BILLING_TYPE_PAYPAL = "5";
        public static final String ZONE_CASH_HISTORY_TYPE_PURCHASE = "purchase";
        public static final String ZONE_CASH_HISTORY_TYPE_USAGE = "usage";
        public static final int PARKER_HISTORY_ITEMS_LIMIT = 10;
        public static final int OFFER_TYPE_SIMPLE = 1;
        public static final int OFFER_TYPE_DISCOUNT = 2;

        public Constants() {
        }
    }

    /**
     * Card type names as plain strings, compared as-is wherever card types are matched.
     */
    public class CardTypes {
        public static final String AMEX = "AmericanExpress";
        public static final String VISA = "Visa";
        public static final String MASTERCARD = "Mastercard";
        public static final String DISCOVER = "Discover";

        public CardTypes() {
        }
    }

    /**
     * Values match the switch cases in setServerMode. A SERVER_MODE outside these three leaves
     * every URL unchanged.
     */
    public class ServerModes {
        public static final int PRODUCTION = 1;
        public static final int STAGING = 2;
        public static final int VIRTUALBOX = 3;

        public ServerModes() {
        }
    }

    /**
     * Codes compared with the integer status inside each response body by the wrappers above. They
     * are separate from the transport's own result.
     */
    public class StatusCodes {
        public static final int CARD_NOT_ACCEPTED = 851;
        public static final int DECLINED = 104;
        public static final int FAMILY_WALLET_INSUFFICIENT_FUNDING = 106;
        public static final int INSUFFICIENT_BALANCE_RECHARGE_DISABLED = 507;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int INVALID_CARD = 103;
        public static final int INVALID_PARKING_SESSION = 303;
        public static final int INVALID_SPACE = 301;
        public static final int MAX_PARK_TIME_ERROR = 307;
        public static final int MIN_PARK_TIME_ERROR = 306;
        public static final int NO_ACTIVE_PARKING = 302;
        /**
         * NO_CHANGE and EXTEND_PARKING_MAX_TIME are package-private, visible only within this
         * package, unlike their neighbours.
         */
        static final int NO_CHANGE = 204;
        public static final int NO_PAYMENT_CARD = 101;
        public static final int NOT_FOUND = 404;
        public static final int REPARK_SPACE_TIME = 308;
        public static final int SPACE_LOCKOUT = 311;
        public static final int SUCCESS = 200;
        public static final int TRANSACTION_ERROR = 100;
        public static final int UNAUTHORIZED = 403;
        public static final int CANNOT_UPDATE_SESSION_ACTIVE = 205;
        public static final int INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION = 863;
        public static final int ZONECASH_PAYMENT_FAILURE = 105;
        public static final int EXTEND_PARKING_ERROR = 700;
        static final int EXTEND_PARKING_MAX_TIME = 305;
        public static final int ZONECASH_AUTO_RECHARGE_DISABLED = 217;
        public static final int NOT_ENOUGH_BALANCE = 812;
        public static final int QUOTED_PRICES_EXPIRED = 813;
        public static final int ZONE_LOCKOUT = 310;
        public static final int REPARK_ZONE_TIME = 313;
        public static final int EMAIL_ADDRESS_NOT_FOUND = 706;
        public static final int E_LOGGED_IN_WITH_ANOTHER_DEVICE = 1005;
        public static final int E_TRANSFER_NOT_ALLOWED = 1006;
        public static final int BLACKLISTED_PARKER = 815;
        public static final int PAYPAL_ACTIVE_SESSION_ERROR = 853;
        public static final int E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR = 861;
        public static final int FAMILYACCOUNT_INVITE_ALREADY_EXISTS = 859;
        public static final int FAMILYACCOUNT_INVALID_CONTACT_INFO = 860;
        public static final int FAMILYACCOUNT_MEMBER_ALREADY_EXISTS = 858;
        public static final int STOP_PARKING_DENIED = 854;

        public StatusCodes() {
        }
    }
}
