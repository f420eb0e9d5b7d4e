/*
 * Builds one form-encoded HTTP POST to a fixed URL, sends it synchronously through a client whose
 * https scheme uses the TLSv1.2 socket factory, and keeps the response body for the caller.
 * Callers construct an instance, optionally with the shared base parameters, add their own
 * parameters, call execute or executeUnencrypted, then read getResponse. execute packs every
 * parameter into one JSON string, passes it through EncryptionUtil and sends it as a single form
 * field. executeUnencrypted sends each parameter as its own field. The path value only labels log
 * lines and picks which endpoints get no parameter logging.
 */
package com.veldavik.mobile.pplibrary.server.utils;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.github.underscore.U;
import com.veldavik.mobile.pplibrary.crypto.EncryptionUtil;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService {

    /**
     * Request parameters keyed by name; a later put with the same name replaces the earlier value,
     * so caller values override base values with that key.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private final String url;
    /**
     * Raw body of the most recent response that had an entity; stays null until one arrives.
     */
    private String response;
    private String path = "";

    /**
     * Paths whose parameter names are left out of the log; each is compared with path as a whole
     * string.
     */
    private final ArrayList<String> logParamsBlackList = new ArrayList<String>() {{
        add("savepaymentcard2");
        add("savepaymentcard3");
        add("verifypin");
    }};

    private static final String STATUS_KEY = "status";

    public RestService(String url) {
        this.url = url;

        // Takes everything after the last slash as the path, e.g. a/b/verifypin gives verifypin; a
        // URL ending in a slash gives an empty path.
        Pattern pattern = Pattern.compile("[^/]*$");
        Matcher matcher = pattern.matcher(this.url);
        if (matcher.find()) {
            this.path = matcher.group();
        }

        addBaseParams();
    }


    /**
     * baseUrl and path are joined with no separator, so the slash must already be on one side;
     * addCommonParams is unboxed, so a null Boolean throws NullPointerException.
     */
    public RestService(String baseUrl, String path, Boolean addCommonParams) {
        this.url = baseUrl + path;
        this.path = path;
        if (addCommonParams)
            addBaseParams();
    }


    /**
     * Trims, then strips every Unicode "other" category character (controls such as newline and
     * tab, format characters and the like) and stores the result back, so repeated calls return
     * the same text.
     */
    public String getResponse() {
        if (response != null) {
            response = response.trim();
            response = response.replaceAll("\\p{C}", "");
        }
        return response;
    }

    /**
     * Several values go out under more than one spelling of the same key; the parker fields are
     * added only when PARKER_ID is stored.
     */
    private void addBaseParams() {
        params.put("app_uuid", Utils.getInstallationId());
        params.put("appType", "app");

        params.put("apptype", "app");

        params.put("country_iso_code", LocaleUtils.getCountryCode());

        params.put("interface", "android");

        params.put("locale", LocaleUtils.getLocale().toString());

        params.put("operator_id", String.valueOf(Whitelabel.getId()));

        params.put("operatorid", String.valueOf(Whitelabel.getId()));

        params.put("operatorId", String.valueOf(Whitelabel.getId()));

        if (AppData.has("PARKER_ID")) {
            params.put("parker_id", AppData.getString("PARKER_ID"));
            params.put("parkerid", AppData.getString("PARKER_ID"));
            params.put("parkerId", AppData.getString("PARKER_ID"));
        }

        params.put("ppsessiondata", AppData.getString("SESSION_KEY"));

        params.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));

        params.put("sess_uuid", AppData.getString("SESSION_ID"));

        params.put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
    }

    /**
     * A null value is skipped, so it never overwrites an existing entry such as a base parameter.
     */
    public void addParam(String paramName, String paramValue) {
        if (paramValue != null)
            params.put(paramName, paramValue);
    }

    /**
     * A null map is ignored and entries with null values are skipped, as in addParam.
     */
    public void addParams(HashMap<String, String> parms) {
        if (parms != null) {
            Stream.of(parms.entrySet())
                    .filter(e -> e.getValue() != null)
                    .forEach(e -> {
                        params.put(e.getKey(), e.getValue());
                    });
        }
    }

    public void execute() {
        PLog.i("Request: " + url);

        // Only the key set is logged here, not the values.
        if (!U.contains((Iterable) logParamsBlackList, path))
            PLog.i("Parameters for " + path + " => " + params.keySet());
        else
            PLog.i("Parameters not logged for " + path);

        HttpPost post = new HttpPost(url);

        //encrypt params
        String paramsJSON = convertToJSONString(params);
        paramsJSON = EncryptionUtil.encryptParams(paramsJSON);

        List<NameValuePair> paramPairs = new ArrayList<>();
        // The whole encrypted payload travels as the single form field chloe.
        paramPairs.add(new BasicNameValuePair("chloe", paramsJSON));

        // paramPairs always holds exactly one entry here, so the entity is always set.
        if (!paramPairs.isEmpty()) {
            try {
                // Every Java platform must support UTF-8, so this exception is not expected.
                post.setEntity(new UrlEncodedFormEntity(paramPairs, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        executeRequest(post, url);
    }

    public void executeUnencrypted() {
        PLog.i("Request: " + url);

        if (!U.contains((Iterable) logParamsBlackList, path))
            PLog.i("Parameters for " + path + " => " + params.keySet());
        else
            PLog.i("Parameters not logged for " + path);

        HttpPost post = new HttpPost(url);

        // Each entry becomes its own plain form field, with keys sent as given and no index
        // rewriting.
        final List<NameValuePair> paramPairs = Stream.of(params.entrySet())
                .map(e -> (NameValuePair) new BasicNameValuePair(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

        // With no parameters, for example when common params were not added, the POST goes out
        // without a body.
        if (!params.isEmpty()) {
            try {
                post.setEntity(new UrlEncodedFormEntity(paramPairs, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        executeRequest(post, url);
    }

    /**
     * Keys with a numeric index are rewritten to bare brackets, e.g. items[3] becomes items[].
     * Returns null if building the JSON throws.
     */
    private String convertToJSONString(HashMap<String, String> map) {
        String paramsJSON = null;
        try {
            JSONObject paramJSON = new JSONObject();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                paramJSON.put(entry.getKey().replaceAll("\\[\\d+\\]", "[]"), entry.getValue());
            }

            paramsJSON = paramJSON.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsJSON;
    }

    /**
     * The connection manager is shut down after every request. On IOException the response field
     * keeps its earlier value, which is null on the first call.
     */
    private void executeRequest(HttpUriRequest request, String url) {
        // A fresh client is built for every request, so no connection is reused between calls.
        HttpClient client = sslClient(new DefaultHttpClient());
        try {
            execute(request, url, client);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
    }


    /**
     * The HTTP status code is not checked; any entity body is stored and logged the same way.
     */
    private void execute(HttpUriRequest request, String url, HttpClient client) throws IOException {
        HttpResponse response;
        InputStream stream = null;
        try {
            Log.v("Request", request.getURI().toString());
            Log.v("Method", request.getMethod());
            response = client.execute(request);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                stream = entity.getContent();
                String responseString = convertStreamToString(stream);
                this.response = responseString;
                logResponse(responseString);
            }
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    /**
     * Registers the TLSv1.2 factory for https on port 443 in the given client's connection
     * manager, then wraps that manager and the client's params in a new DefaultHttpClient. Any
     * exception while building the factory yields null.
     */
    private HttpClient sslClient(HttpClient client) {
        try {
            SSLSocketFactory sf = new PPSSLSocketFactory();
            // Browser-compatible checking lets a wildcard certificate name match more than one
            // subdomain level, e.g. *.example.com matches a.b.example.com.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes with the platform default charset and appends a newline after each line, so CRLF
     * endings become LF and any non-empty body gains a trailing newline. A read error returns what
     * was read so far. The stream is closed here.
     */
    private static String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream
        ));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private void logResponse(String responseStr) {
        try {
            JSONObject responseJSON = new JSONObject(responseStr);
            // Success needs a JSON object whose status is 200, 203 or 302, e.g. {"status":203}
            // logs success. A non-numeric status such as "ok" makes getInt throw JSONException,
            // and that lands in the parse-failure branch.
            if (!responseJSON.isNull(STATUS_KEY) && Arrays.asList(new Integer[]{200, 203, 302}).contains(responseJSON.getInt(STATUS_KEY))) {
                PLog.i(path + " success => " + responseStr);
            } else {
                PLog.e(path + " failed => " + responseStr);
            }
        } catch (JSONException e) {
            PLog.e("Failed to parse response: " + e.getMessage());
            PLog.e("Request Response: " + responseStr);
        }
    }
}
