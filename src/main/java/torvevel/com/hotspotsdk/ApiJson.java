/*
 * Sends form-encoded HTTPS POST requests for user, parking, vehicle, review and beacon calls, and
 * turns the JSON replies into plain values. Each public call builds a body with encodeValue and
 * then appendValue, starting from the API key field. It passes that body to post, which parses the
 * whole reply into a JsonObject, or to postStreaming, which reads the reply field by field and
 * hands the data value to a JsonAdapter. Both check the HTTP status and the reply's success flag,
 * send a description of any failure to the server's exception endpoint through reportException,
 * and throw ApiException. The static state is shared by every call: setContext must run first so
 * that preferences and the manifest base-URL override can be read, and register stores the user id
 * that later calls fall back to when given null.
 */
package torvevel.com.hotspotsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.altbeacon.beacon.Beacon;

import torvevel.com.hotspotsdk.model.BeaconResult;
import torvevel.com.hotspotsdk.model.ReviewStats;
import torvevel.com.hotspotsdk.model.adapter.JsonAdapter;
import torvevel.com.hotspotsdk.model.adapter.ReviewStatsAdapter;

/**
 * This class handles all low-level json communication with the servers
 */
public class ApiJson {
    /**
     * BASE_URL and PRODUCTION_URL hold the same host, so unless the host app's meta-data names
     * another base (see baseUrl()), every request and every exception report goes to that host.
     */
    private static final String BASE_URL = "https://api.example";
    private static final String STAGING_URL = "https://staging.api.example";
    private static final String PRODUCTION_URL = "https://api.example";
    /**
     * Path segment between the base URL and the function name in post and postStreaming;
     * reportException spells the same segment out literally, so the two stay in step only if both
     * are changed.
     */
    private static final String API_PATH = "IntegrationApi";
    private static final String SDK_PACKAGE = "com.hotspot.hotspotsdk";
    /**
     * Manifest meta-data of the host app that replaces BASE_URL, e.g. to reach a test server.
     */
    private static final String BASE_URL_META_DATA = "torvevel.com.hotspotsdk.API_BASE_URL";

    /**
     * Sent as the key field of every request body. Request builders read this field directly
     * rather than getApiKey, so a key kept only in preferences is sent once restoreApiKey or
     * setApiKey has put it here; while null, encodeValue sends key= with an empty value.
     */
    private static String apiKey = null;
    /**
     * Set by setContext; preferences, the stored user id and baseUrl's manifest lookup all go
     * through it.
     */
    private static Context context = null;

    /**
     * min, high and max from the last successful register reply, 0 until then; they are assigned
     * one after another, so a reply whose max field is missing leaves minRate and highRate already
     * updated.
     */
    public static double minRate = 0;
    public static double highRate = 0;
    public static double maxRate = 0;

    // Set API Key and save it to the persistent preferences store
    public static void setApiKey(String newKey) {
        // The field is set before the store is tried, so the key is still used for requests when
        // saving it fails.
        apiKey = newKey;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("KEY", apiKey);
            // commit writes synchronously, so the key is on disk before setApiKey returns; any
            // exception from the store is swallowed.
            editor.commit();
        } catch ( Exception e ) {
            // Could not store API key - that's fine
        }
    }

    public static String getApiKey() {
        String x = null;
        // An in-memory key wins over the stored one; preferences are read only while the field is
        // null, and any exception there leaves the result null.
        if ( apiKey != null ) {
            x = apiKey;
        } else {
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                x = sharedPreferences.getString("KEY", null);
            } catch (Exception e) {
                // Couldn't retrieve key - do nothing
            }
        }
        return x;
    }

    public static void restoreApiKey() {
        // Copies the stored key into the field that request builders read; with no key stored this
        // sets null and writes null back under KEY.
        setApiKey(getApiKey());
    }

    public static String registerBasic(String name, String phone, String email) throws ApiException {
        // Only name, phone and email; register still adds the device model and isAndroid=1.
        return register(name, phone, email, null, null, null, null, null, null, null);
    }

    public static String registerWithFacebookId(String name, String phone, String email, String facebookId) throws ApiException {
        return register(name, phone, email, null, null, null, null, null, null, facebookId);
    }
    /**
     * Register with the server and get the user token and the min/high/max values
     * @return the user token, which is also stored in the preferences
     */
    public static String register(String name, String phone, String email, String userImageUri,
                                  String referrer, String device, String dob, String gender, String zip, String facebookId) throws ApiException {
        // Optional fields are appended only when non-null, so a null argument leaves its key out
        // of the body rather than sending an empty value.
        String param = ApiJson.encodeValue("key", apiKey);
        if ( name != null ) param = ApiJson.appendValue(param, "name", name);
        if ( phone != null ) param = ApiJson.appendValue(param, "phone", phone);
        if ( email != null ) param = ApiJson.appendValue(param, "email", email);
        if ( userImageUri != null ) param = ApiJson.appendValue(param, "photo_url", userImageUri);
        if ( referrer != null ) param = ApiJson.appendValue(param, "location", referrer);
        if ( device != null ) param = ApiJson.appendValue(param, "device", device);
        if ( dob != null ) param = ApiJson.appendValue(param, "date_of_birth", dob);
        if ( gender != null ) param = ApiJson.appendValue(param, "gender", gender);
        if ( zip != null ) param = ApiJson.appendValue(param, "zipcode", zip);
        if ( facebookId != null ) param = ApiJson.appendValue(param, "facebook_id", facebookId);
        // Build.MODEL is always sent under device, after any device value the caller passed, so
        // that key can appear twice in the body.
        param = ApiJson.appendValue(param, "device", android.os.Build.MODEL);
        param = ApiJson.appendValue(param, "isAndroid", "1");

        JsonObject result = ApiJson.post(param, "register");

        try {
            // getAsJsonPrimitive returns null for a missing field, so an absent or non-numeric
            // field throws in the lines below and ends in the catch, which reports the request and
            // rethrows as ApiException.
            JsonPrimitive token = result.getAsJsonPrimitive("user_token");
            JsonPrimitive min = result.getAsJsonPrimitive("min");
            JsonPrimitive high = result.getAsJsonPrimitive("high");
            JsonPrimitive max = result.getAsJsonPrimitive("max");

            String userToken = token.getAsString();
            minRate = min.getAsDouble();
            highRate = high.getAsDouble();
            maxRate = max.getAsDouble();
            // Stores the token under HSPK_UID so later calls given a null userId use it;
            // saveUserId throws when setContext has not run, so register still throws even though
            // the server accepted the registration.
            saveUserId(userToken);
            return userToken;

        } catch (Exception e) {
            // The report is the request body with Exception and request fields added, so the
            // server sees which call and which values failed.
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/register"), "request", "register"));
            Log.e(SdkConstants.logTag, "HotspotJson.register - exception", e);
            throw new ApiException(e.getMessage(), e);
        }

    }

    /**
     * Register car as parked.
     * Note that passing a null-valued userId will default to the last userId stored by register()
     */
    public static void park(String userId, String spotId, double duration,
                            String operatorId, String referenceNumber, int cost) throws ApiException {
        // if userId is null, use the userId that was stored by register()
        if ( userId == null ) userId = getUserId();

        // userId may still be null when none was stored; the user field is then left out.
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        if ( spotId != null ) param = ApiJson.appendValue(param, "spot", spotId);
        if ( operatorId != null ) param = ApiJson.appendValue(param, "operator", operatorId);
        if ( referenceNumber != null ) param = ApiJson.appendValue(param, "reference", referenceNumber);
        // Numbers go as decimal text: a duration of 1.5 is sent as length=1.5 and 2 as length=2.0
        // since it is a double, while cost is an int, so 300 is sent as cost=300.
        param = ApiJson.appendValue(param, "length", "" + duration);
        param = ApiJson.appendValue(param, "cost", "" + cost);

        // The returned JsonObject is ignored; post throws ApiException on a non-200 status or a
        // false success flag, which is the only outcome a caller sees.
        ApiJson.post(param, "park");

        // The post() call will handle the response and errors, so we don't need
        // to do anything here
    }

    /**
     * Tell the system the user is no longer parked
     * Note that passing a null-valued userId will default to the last userId stored by register()
     */
    public static void cancelPark(String userId) throws ApiException {
        // if userId is null, use the userId that was stored by register()
        if ( userId == null ) userId = getUserId();
        // Only the key and user are sent; with no stored id the body is just the key.
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        ApiJson.post(param, "cancelPark");

        // POST call will handle any errors, so we don't have anything to do here
    }

    /**
     * Add a vehicle
     */
    public static void addVehicle(String userId, String plate, String region, String country) throws ApiException {
        // user falls back to the stored id, and a null plate, region or country is left out rather
        // than sent empty; deleteVehicle builds the same body for its own function.
        if ( userId == null ) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        if ( plate != null ) param = ApiJson.appendValue(param, "plate", plate);
        if ( region != null ) param = ApiJson.appendValue(param, "region", region);
        if ( country != null ) param = ApiJson.appendValue(param, "country", country);
        ApiJson.post(param, "addVehicle");

        // POST will handle any errors
    }

    /**
     * delete vehicle
     */
    public static void deleteVehicle(String userId, String plate, String region, String country) throws ApiException {
        if ( userId == null ) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        if ( plate != null ) param = ApiJson.appendValue(param, "plate", plate);
        if ( region != null ) param = ApiJson.appendValue(param, "region", region);
        if ( country != null ) param = ApiJson.appendValue(param, "country", country);
        ApiJson.post(param, "deleteVehicle");

        // POST will handle any errors
    }

    /**
     * @return The number of reviews the user has to complete
     */
    public static int getReviewsToComplete(String userId) throws ApiException {
        if (userId == null) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        Integer count;
        try {
            // The adapter receives the reader at the data value and must consume exactly that one
            // value; it accepts the count as a number or as numeric text, so both 3 and "3" give
            // 3.
            count = postStreaming(param, "reviewsToComplete", new JsonAdapter<Integer>() {
                @Override
                public Integer read(JsonReader reader) throws IOException {
                    JsonToken t = reader.peek();
                    Integer result = 0;
                    if ( t.equals(JsonToken.STRING) ) {
                        String i = reader.nextString();
                        // Non-numeric text throws NumberFormatException, which postStreaming does
                        // not catch, so it reaches the catch below and is reported only there.
                        result = Integer.parseInt(i);
                    } else if ( t.equals(JsonToken.NUMBER)) {
                        result = reader.nextInt();
                    } else {
                        // postStreaming's own IOException handler turns this into ApiException
                        // with the message IO Exception.
                        throw new IOException("Expected Integer value");
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/getReviewsToComplete"), "request", "reviewsToComplete"));
            Log.e(SdkConstants.logTag, "HotspotJson.getReviewsToComplete - exception", e);
            throw new ApiException(e.getMessage(), e);
        }
        // A reply with success true but no data field leaves count null; this check sits outside
        // the try, so that case throws without an exception report.
        if ( count == null ) {
            throw new ApiException("No review count in server response");
        }
        return count;
    }

    /**
     * Turns user reviews on or off
     */
    public static void toggleUserReviews(String userId, boolean enable) throws ApiException {
        if (userId == null) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        // enable true is sent as toggle=1, false as toggle=0.
        param = ApiJson.appendValue(param, "toggle", enable ? "1" : "0");
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        post(param, "toggleUserReviews");
        // Post will handle exceptions
    }

    /**
     * Gets the reviews available to the user
     * @return A ReviewStats object from the JSON response
     */
    public static ReviewStats getReviews(String userId) throws ApiException {
        if (userId == null) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        try {
            // Returns null when the reply has success true but no data field, since postStreaming
            // then never calls the adapter.
            return postStreaming(param, "getReviews", new JsonAdapter<ReviewStats>() {
                @Override
                public ReviewStats read(JsonReader reader) {
                    return readStats(reader);
                }

                public ReviewStats readStats(JsonReader reader) {
                    // A Gson instance with ReviewStatsAdapter registered is built on each call and
                    // reads the data value straight from the shared reader; a JsonSyntaxException
                    // from it is reported by postStreaming as a malformed reply.
                    return new GsonBuilder().registerTypeAdapter(ReviewStats.class, new ReviewStatsAdapter()).create().fromJson(reader, ReviewStats.class);
                }
            });
        } catch (Exception e) {
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/getReviews"), "request", "getReviews"));
            Log.e(SdkConstants.logTag, "HotspotJson.getReviews - exception", e);
            throw new ApiException(e.getMessage(), e);
        }
    }

    public static void completeReview(String userId, int rating, boolean anon, String comment, int reviewId) throws ApiException {
        if (userId == null) userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        // rating and reviewId go as decimal text and anon as 1 or 0; only comment is optional,
        // e.g. rating 4, anon true, reviewId 12 and no comment give
        // ...&rating=4&anonymous=1&reviewId=12.
        param = ApiJson.appendValue(param, "rating", Integer.toString(rating));
        param = ApiJson.appendValue(param, "anonymous", (anon ? "1" : "0"));
        param = ApiJson.appendValue(param, "reviewId", Integer.toString(reviewId));
        if ( comment != null ) param = ApiJson.appendValue(param, "comment", comment);

        post(param, "completeReview");
    }


    /**
     * Returns the api version number from the server
     */
    public static String getVersion() throws ApiException {

        String param = ApiJson.encodeValue("key", apiKey);
        // getVersion, getCodeName and getDateOfLastUpdate each post to version and read one field,
        // so fetching all three costs three requests.
        JsonObject result = ApiJson.post(param, "version");
        try {
            // A missing version field makes getAsJsonPrimitive return null and the chained call
            // throw, which the catch reports.
            return result.getAsJsonPrimitive("version").getAsString();

        } catch (Exception e) {
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/getVersion"), "request", "version"));
            // Unlike register, the cause is not attached to the ApiException and nothing is
            // logged.
            throw new ApiException(e.getMessage());
        }
    }

    public static String getCodeName() throws ApiException {
        String param = ApiJson.encodeValue("key", apiKey);
        JsonObject result = ApiJson.post(param, "version");
        try {
            String codeName = result.getAsJsonPrimitive("codename").getAsString();
            return codeName;

        } catch (Exception e) {
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/getCodeName"), "request", "version"));
            throw new ApiException(e.getMessage());
        }
    }

    public static String getDateOfLastUpdate() throws ApiException {
        String param = ApiJson.encodeValue("key", apiKey);
        JsonObject result = ApiJson.post(param, "version");
        try {
            String date = result.getAsJsonPrimitive("date").getAsString();
            return date;

        } catch (Exception e) {
            reportException(appendValue(appendValue(param, "Exception", e.getMessage() + " in HotspotJson/getDateOfLastUpdate"), "request", "version"));
            throw new ApiException(e.getMessage());
        }
    }

    private static BeaconResult<Integer, Integer, Integer, String> postTick(String param, String apiFunction) throws ApiException {
        // Expects a data object with business_id, time_to_trigger_event, percentage and
        // business_name; a JSON null data value gives zeros and a null name.
        JsonObject result = ApiJson.post(param, apiFunction);
        Integer businessId = 0, percentage = 0, time = 0;
        String businessName = null;
        try {
            // result.get returns null when data is absent, so that case throws here and takes the
            // catch path, giving the same zeros.
            if ( !result.get("data").isJsonNull() ) {
                JsonObject obj = result.getAsJsonObject("data");
                Log.d(SdkConstants.logTag, "beaconTick: " + obj.toString());
                businessId = obj.getAsJsonPrimitive("business_id").getAsInt();
                time = obj.getAsJsonPrimitive("time_to_trigger_event").getAsInt();
                percentage = obj.getAsJsonPrimitive("percentage").getAsInt();
                // business_name is read last, so any failure in this block leaves businessName
                // null, matching the zeroed numbers.
                businessName = obj.getAsJsonPrimitive("business_name").getAsString();
            }
        } catch (Exception e) {
            Log.e(SdkConstants.logTag, "HotspotJson.beaconTick - error in json conversion", e);
            businessId = 0;
            time = 0;
            percentage = 0;
        }

        // The constructor takes id, time, percentage and name in that order, unlike the
        // declaration order above, e.g. id 7, time 30, percentage 50 and name Shop give (7, 30,
        // 50, Shop).
        return new BeaconResult<>(businessId, time, percentage, businessName);
    }

    protected static BeaconResult<Integer, Integer, Integer, String> validateBeacon(Beacon b) throws ApiException {
        // Create the parameter string
        String userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        // major and minor come from the beacon's second and third identifiers as ints; rssi and
        // accuracy go as decimal text, accuracy being the double from getDistance, e.g. 2.5.
        param = ApiJson.appendValue(param, "major", "" + b.getId2().toInt());
        param = ApiJson.appendValue(param, "minor", "" + b.getId3().toInt());
        param = ApiJson.appendValue(param, "rssi", "" + b.getRssi());
        param = ApiJson.appendValue(param, "accuracy", "" + b.getDistance());

        // Get the HTTP response
        JsonObject result = ApiJson.post(param, "validateParkingOnTap");

        String message = "";
        try {
            if ( !result.get("data").isJsonNull() ) {
                JsonObject obj = result.getAsJsonObject("data");
                Log.d(SdkConstants.logTag, "beaconTick: " + obj.toString());
                String text = obj.getAsJsonPrimitive("message").getAsString();
                String validation = obj.getAsJsonPrimitive("name").getAsString();
                // Name and message are joined with @, e.g. name Valid and message Parked give
                // Valid@Parked.
                message = validation + "@" + text;
            }
        } catch (Exception e) {
            Log.e(SdkConstants.logTag, "HotspotJson.beaconTick - error in json conversion", e);
            message = "";
        }

        // The numeric slots are always 0; only the string carries the result. It is "" (no
        // validation screen) when conversion failed or when the data branch was skipped.
        return new BeaconResult<>(0, 0, 0, message);
    }

    protected static BeaconResult<Integer, Integer, Integer, String> beaconTick(int major, int minor) throws ApiException {
        // Create the parameter string
        String userId = getUserId();
        String param = ApiJson.encodeValue("key", apiKey);
        if ( userId != null ) param = ApiJson.appendValue(param, "user", userId);
        // Unlike validateBeacon, only the ids are sent, and the reply is read by postTick.
        param = ApiJson.appendValue(param, "major", "" + major);
        param = ApiJson.appendValue(param, "minor", "" + minor);

        // Get the http data
        return postTick(param, "beaconTick");
    }

    private static String encodeValue(String key, String val) throws ApiException {
        // Starts a body with one key=value pair; URLEncoder makes every pair ASCII, turning spaces
        // into + and & into %26, e.g. name and "A B&C" give name=A+B%26C.
        String output = null;
        try {
            // A null value becomes empty, so encodeValue("key", null) gives key= rather than the
            // text null.
            if ( val == null ) val = "";
            output = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ApiException("Unsupported Encoding UTF-8");
        } catch (Exception e) {
            throw new ApiException("Bad value");
        }
        return output;
    }

    private static String appendValue(String existingParams, String key, String val) throws ApiException {
        // Same encoding as encodeValue, joined to the existing body with &; the input string is
        // not changed, so callers must keep the returned value.
        String params = null;
        try {
            // A null value is sent empty, e.g. a null json line in a failure report becomes json=.
            if ( val == null ) val = "";
            params = existingParams + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ApiException("Unsupported Encoding UTF-8");
        } catch (Exception e) {
            throw new ApiException("Bad value");
        }
        return params;

    }

    /**
     * This function posts the parameters in param to the server, and then converts the response back into a Json object,
     * which is returned.  This version of the function reads the whole response line into memory; postStreaming()
     * parses the response as it is read.
     */
    private static JsonObject post(String param, String apiFunction) throws ApiException {
        // The base URL, API_PATH and function name joined with /, e.g.
        // base/IntegrationApi/register.
        String url = baseUrl() + "/" + API_PATH + "/" + apiFunction;
        String json = "";
        JsonObject result = null;

        try {
            // Content-Length is the UTF-8 byte count; after URL encoding the body is ASCII, so it
            // equals the character count.
            byte[] data = param.getBytes(Charset.forName("UTF-8"));
            int postDataLength = data.length;

            URL obj = new URL(url);

            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Generate the POST request
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);

            BufferedReader in = null;
            try {
                OutputStream cos = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(cos);
                // The body is written before the reply is read; getInputStream then sends the
                // request and throws IOException for an HTTP status of 400 or more, so those
                // failures end in the IOException catch below rather than in the status check.
                dos.write(data);
                // Handle the returning json string
                InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                in = new BufferedReader(inputStreamReader);

                // Only the first line of the body is parsed, so the JSON reply must fit on one
                // line; an empty body gives null here, which Gson turns into a null result.
                json = in.readLine();

                // Check to see if call succeeded
                int resp = conn.getResponseCode();
                // Reached for statuses below 400 other than 200; redirects are not followed, so a
                // 302 ends here and adds exception and HTTPcode=302 to the report.
                if ( resp != 200 ) {
                    param = appendValue(param, "exception", "Server replied with non-200 HTTP code " + resp);
                    param = appendValue(param, "HTTPcode", "" + resp);
                    reportException(param);
                    throw new ApiException("Server returned HTTP code " + resp);
                }
                // Try to convert the json string into a Json Object
                Gson gson = new Gson();
                // Text that is not JSON raises JsonSyntaxException, handled by the catch below
                // with the raw line attached.
                result = gson.fromJson(json, JsonObject.class);

                // Did the request succeed?
                // Extract server status
                boolean success = false;
                int code = -1;
                String error = "The server was rude and did not send an error despite failing";
                try {
                    // A null result or missing success field throws NullPointerException and a
                    // non-primitive one ClassCastException; either leaves success false, so the
                    // request counts as failed.
                    success = result.getAsJsonPrimitive("success").getAsBoolean();
                } catch ( ClassCastException | NullPointerException e ) {
                    // Do nothing
                }
                try {
                    // code is only copied into the failure report; it stays -1 when absent.
                    code = result.getAsJsonPrimitive("code").getAsInt();
                } catch ( ClassCastException | NullPointerException e ) {
                    // Do nothing
                }
                try {
                    // An absent error field swaps in the second default message, while a
                    // non-primitive one keeps the first.
                    error = result.getAsJsonPrimitive("error").getAsString();
                } catch ( ClassCastException e ) {
                    // Do nothing - use default error
                } catch ( NullPointerException e ) {
                    // no error was sent
                    error = "The server was rude and provided no error message. Sorry about that, eh?";
                }
                if (!success) {
                    // The report carries the request body plus the error, code, function name and
                    // raw reply line; the ApiException message is the server's error text.
                    param = appendValue(param, "exception", "HTTP error in HotspotJson/Post: " + error);
                    param = appendValue(param, "code", "" + code);
                    param = appendValue(param, "request", apiFunction);
                    param = appendValue(param, "json", json);
                    reportException(param);
                    throw new ApiException(error);
                }
                conn.disconnect();
            } catch (JsonSyntaxException e) {
                // If response didn't give back right data
                param = appendValue(param, "exception", "Gson JsonSyntaxException in HotspotJson/Post");
                param = appendValue(param, "request", apiFunction);
                param = appendValue(param, "Json", json);
                Log.e(SdkConstants.logTag, "HotspotJson.post - malformed json syntax", e);
                reportException(param);
                throw new ApiException("Malformed Json server response");
            } catch (java.lang.IllegalStateException e) {
                param = appendValue(param, "exception", "IllegalStateException in HotspotJson/Post");
                param = appendValue(param, "request", apiFunction);
                Log.e(SdkConstants.logTag, "HotspotJson.post - illegal state", e);
                reportException(param);
                throw new ApiException("Json Illegal State Exception");
            } finally {
                // Runs on every exit from the inner block, including the ApiException throws
                // above, so the connection is released and the reader closed; an IOException from
                // close lands in the IOException catch.
                conn.disconnect();
                if ( in != null ) {
                    in.close();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            // SSLPeerUnverifiedException is a subclass of IOException, so this handler must stay
            // before the IOException one to be reached.
            param = appendValue(param, "exception", "SSLPeerUnverifiedException in HotspotJson/Post");
            param = appendValue(param, "request", apiFunction);
            reportException(param);
            throw new ApiException("SSL Peer Unverified Exception");
        } catch (IOException e) {
            // unable to connect to the server
            Log.e(SdkConstants.logTag, "exception in Post: " + e.getMessage());
            Log.e(SdkConstants.logTag, "request: " + apiFunction);
            // Connection failures, error statuses of 400 or more and read errors all end here with
            // the same IO Exception message; the cause is only logged.
            param = appendValue(param, "exception", "IOException in HotspotJson/Post");
            param = appendValue(param, "request", apiFunction);
            reportException(param);
            throw new ApiException("IO Exception");
        }

        // Only reached after success was true, so result is non-null here.
        return result;
    }

    /**
     * Same request and status checks as post, but the reply is read token by token and the data
     * value is handed to la, whose result is returned.
     */
    private static <T> T postStreaming(String param, String apiFunction, JsonAdapter<T> la) throws ApiException {

        String url = baseUrl() + "/" + API_PATH + "/" + apiFunction;
        T out = null;

        BufferedReader in = null;
        try {
            byte[] data = param.getBytes(Charset.forName("UTF-8"));
            int postDataLength = data.length;

            URL obj = new URL(url);

            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Generate the POST request
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);

            try {
                try {
                    OutputStream cos = conn.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(cos);
                    dos.write(data);
                    // Handle the returning json stream
                    InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                    in = new BufferedReader(inputStreamReader);

                    // Check to see if call succeeded
                    int resp = conn.getResponseCode();
                    if ( resp != 200 ) {
                        param = appendValue(param, "exception", "Server replied with non-200 HTTP code " + resp);
                        param = appendValue(param, "HTTPcode", "" + resp);
                        reportException(param);
                        throw new ApiException("Server returned HTTP code " + resp);
                    }

                    // Did the request succeed?
                    // Extract server status
                    JsonReader r = new JsonReader(in);
                    boolean success = false;
                    int code = -1;
                    String error = "The server was rude and did not send an error despite failing";
                    // A reply that is not a JSON object is skipped entirely, leaving success false
                    // and the default error, so it fails below.
                    if ( r.peek().equals(JsonToken.BEGIN_OBJECT)) {
                        r.beginObject();
                        while (!r.peek().equals(JsonToken.END_OBJECT)) {
                            // Inside an object the next token is a name or the end; each branch
                            // must consume exactly one value, since the loop only advances through
                            // these reads.
                            if (r.peek().equals(JsonToken.NAME)) {
                                switch (r.nextName()) {
                                    case "success":
                                        // nextBoolean throws IllegalStateException for a value of
                                        // another type, e.g. success sent as the text true, which
                                        // the handler below turns into Json Illegal State
                                        // Exception.
                                        success = r.nextBoolean();
                                        break;
                                    case "code":
                                        code = r.nextInt();
                                        break;
                                    case "error":
                                        error = r.nextString();
                                        break;
                                    case "data":
                                        // data is handed to the adapter as soon as its name is
                                        // read, which can be before success is known; its result
                                        // is only returned if success turns out true.
                                        out = la.read(r);
                                        break;
                                    default:
                                        // unknown fields are skipped
                                        r.skipValue();
                                        break;
                                }
                            }
                        }
                        r.endObject();
                    }

                    if (!success) {
                        param = appendValue(param, "exception", "HTTP error in HotspotJson/Post: " + error);
                        param = appendValue(param, "code", "" + code);
                        param = appendValue(param, "request", apiFunction);
                        // The reply is not kept, so the report carries an empty json field.
                        param = appendValue(param, "json", "");
                        reportException(param);
                        throw new ApiException(error);
                    }
                    conn.disconnect();
                } catch (JsonSyntaxException e) {
                    // If error occurred, cancel this post
                    param = appendValue(param, "exception", "Gson JsonSyntaxException in HotspotJson/Post");
                    // Only an adapter can raise JsonSyntaxException here, e.g. Gson in getReviews;
                    // a syntax error in the reply itself comes from JsonReader as
                    // MalformedJsonException, an IOException, and reaches the IOException handler.
                    param = appendValue(param, "request", apiFunction);
                    param = appendValue(param, "Json", "");
                    Log.e(SdkConstants.logTag, "HotspotJson.postStreaming - malformed json syntax", e);
                    reportException(param);
                    throw new ApiException("Malformed Json server response");
                } catch (java.lang.IllegalStateException e) {
                    param = appendValue(param, "exception", "IllegalStateException in HotspotJson/Post");
                    param = appendValue(param, "request", apiFunction);
                    Log.e(SdkConstants.logTag, "HotspotJson.postStreaming - illegal state", e);
                    reportException(param);
                    throw new ApiException("Json Illegal State Exception");
                }
            } finally {
                // Covers every exit, including ApiException throws and adapter exceptions such as
                // NumberFormatException, which pass on to the caller after cleanup.
                conn.disconnect();
                // close the reader, if we used it
                if ( in != null ) {
                    in.close();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            param = appendValue(param, "exception", "SSLPeerUnverifiedException in HotspotJson/Post");
            param = appendValue(param, "request", apiFunction);
            reportException(param);
            throw new ApiException("SSL Peer Unverified Exception");
        } catch (IOException e) {
            // unable to connect to the server
            Log.e(SdkConstants.logTag, "exception in Post: " + e.getMessage(), e);
            Log.e(SdkConstants.logTag, "request: " + apiFunction);
            // Also reached by IOExceptions thrown from the adapter; unlike post, the stack trace
            // is logged.
            param = appendValue(param, "exception", "IOException in HotspotJson/Post");
            param = appendValue(param, "request", apiFunction);
            reportException(param);
            throw new ApiException("IO Exception");
        }

        // null when success was true and no data field came.
        return out;
    }


    private static void reportException(String param) {
        try {
            // Posts the body to the exception endpoint, ignores the reply and lets no exception
            // out, so callers can report from inside their own failure paths.
            byte[] data = param.getBytes(Charset.forName("UTF-8"));
            int postDataLength = data.length;
            URL obj = new URL(baseUrl() + "/IntegrationApi/exception");

            // Generate the POST request
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);

            try {
                OutputStream cos = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(cos);
                // writeBytes writes one byte per char, which matches the UTF-8 length used for
                // Content-Length because URL encoding leaves the body ASCII.
                dos.writeBytes(param);

                // getResponseCode makes the connection send the request and wait for the reply;
                // its value is ignored.
                conn.getResponseCode();
            } catch (Exception e) {
                // Returning here still runs finally, so the connection is disconnected on failure
                // too.
                return;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // do nothing - if exception reporting failed, won't do any more
            // failing here
        }
    }

    /**
     * Read on every request: the host app's BASE_URL_META_DATA when it is set, else BASE_URL. The
     * scheme must stay https, since requests go through HttpsURLConnection.
     */
    private static String baseUrl() {
        try {
            // metaData is null when the manifest has none, so the chained getString throws and the
            // catch falls back to BASE_URL.
            String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(BASE_URL_META_DATA);
            // An empty value also falls back; any other value is used as-is before
            // /IntegrationApi/, so it should carry no trailing slash.
            if (url != null && !url.isEmpty()) {
                return url;
            }
        } catch (Exception e) {
            // No context or no meta-data - use the default
        }
        return BASE_URL;
    }

    public static void setContext(Context newContext) {
        // Needs to run before any request: preferences, the user id and the base URL override are
        // read through this context.
        context = newContext;
    }

    public static void saveUserId(String userId) throws ApiException {
        // Throws before touching preferences, so nothing is stored without a context.
        if ( context == null ) {
            throw new ApiException("Could not login - no context found");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("HSPK_UID", userId);
        editor.commit();
    }

    public static void clearUserId() throws ApiException {
        if ( context == null ) {
            throw new ApiException("Could not login - no context found");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting null removes the key, so getUserId returns null afterwards and later calls send
        // no user field.
        editor.putString("HSPK_UID", null);
        editor.commit();
    }

    public static String getUserId() {
        // Nothing is caught here, unlike getApiKey, so this needs setContext to have run; it
        // returns null until register or saveUserId has stored an id.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("HSPK_UID", null);
    }

    /**
     * Sends a value to the server's exception endpoint.
     */
    static public void sendValue(String str) {
        try {
            // Builds key and value fields, e.g. sendValue("x") posts key=<api key>&value=x to the
            // exception endpoint; an encoding failure is only logged.
            String param = ApiJson.encodeValue("key", apiKey);
            param = ApiJson.appendValue(param, "value", str);
            reportException(param);
        } catch (Exception e) {
            Log.e(SdkConstants.logTag, e.getMessage());
        }
    }
}
