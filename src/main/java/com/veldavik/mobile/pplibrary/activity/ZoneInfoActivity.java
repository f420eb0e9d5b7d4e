/*
 * Shows details about the zone held in Session and then fills a WebView with HTML fetched from the
 * server. onCreate calls initComponents, which fills the native labels with one of two builders
 * (or hides them when the operator asks) and then starts getWebViewContent. That method runs the
 * HTTP request on a worker thread and hands the body to initZoneInfoWebView, which switches back
 * to the UI thread. The field availabilityZoneItem is assigned only in the ParkRight builder. When
 * it is non-null, it chooses the fetch endpoint, the zone id sent by the select button and the
 * directions target.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends PActivity {

    /**
     * Read from Session once in initComponents and used by the builders, the fetch thread and the
     * button handlers.
     */
    private PZone zone;
    /**
     * Stays null unless the ParkRight builder ran and loaded an item, so null-checks on it tell
     * the two flows apart.
     */
    private AvailabilityZoneItem availabilityZoneItem;
    /**
     * Set in initComponents. When true, the header is retitled and the space number is added to
     * the fetch URL.
     */
    private boolean isSingleSpaceZone = false;
    /**
     * Written on the UI thread before the fetch thread starts, and read later inside
     * initZoneInfoWebView.
     */
    private boolean removeWebviewMargins = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupUI and initComponents look up views by id.
        setContentView(R.layout.activity_zone_info);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        zone = Session.getZone();
        // A null zone counts as not single-space, so the header keeps its layout text.
        isSingleSpaceZone = zone != null && zone.isSingleSpaceZone();
        if(isSingleSpaceZone) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zi_space_title));
        }
        // The operator setting takes precedence over the whitelabel choice. The options container
        // is removed and the WebView later loses its margins to take the freed space.
        if(zone != null && zone.getOperatorSettings().isHideZoneInfoOptionsEnabled()) {
            findViewById(R.id.zoneInfoOptionsContainer).setVisibility(View.GONE);
            removeWebviewMargins = true;
        }
        else {
            if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                buildParkRightZoneInfoOptions();
            }
            else {
                buildDefaultZoneInfoOptions();
            }
        }
        // Started after the builders so that availabilityZoneItem is already set when the worker
        // thread reads it.
        getWebViewContent();
    }

    private void buildDefaultZoneInfoOptions() {
        ((TextView) findViewById(R.id.zoneName)).setText(zone.getName());
        ((TextView) findViewById(R.id.zoneOperator)).setText(Strings.get(R.string.zi_operator_label, zone.getOperatorName()));
        ((TextView) findViewById(R.id.zoneNumber)).setText(Strings.get(R.string.zi_zone_number_label, zone.getZoneNumber()));
        String city = zone.getCity();
        String state = zone.getStateAbbreviation();
        // The literal text "null" is treated like a missing value. The address row appears only
        // when both city and state are usable.
        if (city != null && !city.isEmpty() && !city.equals("null") &&
                state != null && !state.isEmpty() && !state.equals("null")) {
            TextView zoneAddress = ((TextView) findViewById(R.id.zoneAddress));
            zoneAddress.setText(Strings.get(R.string.zi_address_label, city, state));
            zoneAddress.setVisibility(View.VISIBLE);
        }
        // Formatted with the operator's country ISO code. If the result is null, empty or "null",
        // the label shows the n/a string instead.
        String phoneNumber = PhoneNumberUtils.formatPhoneNumber(zone.getContactNumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
        ((TextView) findViewById(R.id.zoneContact)).setText(Strings.get(R.string.zi_phone_number_label, phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals("null") ? Strings.get(R.string.na) : phoneNumber));

        String occupancyText = getOccupancyText();
        // An empty string comes from the default case of getOccupancyText and leaves the occupancy
        // row in its layout state.
        if (!occupancyText.equals("")) {
            TextView zoneOccupancy = ((TextView) findViewById(R.id.zoneOccupancy));
            zoneOccupancy.setText(Strings.get(R.string.fp_occupancy, occupancyText));
            zoneOccupancy.setVisibility(View.VISIBLE);
        }

        // A negative count means unknown. Zero still shows, as "0" available spaces.
        if (zone.getAvailableSpaces() > -1) {
            TextView availableSpacesView = ((TextView) findViewById(R.id.zoneAvailableSpaces));
            availableSpacesView.setText(Strings.get(R.string.zi_available_spaces, zone.getAvailableSpaces()));
            availableSpacesView.setVisibility(View.VISIBLE);
        }

        if (zone.getFreeFormInfo() != null && !zone.getFreeFormInfo().equals("") && !zone.getFreeFormInfo().equals("null")) {
            TextView freeFormInfoView = ((TextView) findViewById(R.id.zoneFreeFormInfo));
            freeFormInfoView.setText(Strings.get(zone.getFreeFormInfo()));
            freeFormInfoView.setVisibility(View.VISIBLE);
        }

        // The select button is hidden when the zone is not flagged for mobile use (mobile == 0) or
        // when the caller passed disableZoneSelect.
        if(zone.getMobile() == 0 || activityParams.getBoolean("disableZoneSelect", false)) {
            findViewById(R.id.selectZoneButton).setVisibility(View.GONE);
        }
    }

    private void buildParkRightZoneInfoOptions() {
        // The tutorial flow reads a mock item from a raw resource. If parsing fails,
        // availabilityZoneItem keeps its earlier value.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                availabilityZoneItem = new AvailabilityZoneItem(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_zone_info)));
            } catch (Exception e) {
            }
        }
        else {
            availabilityZoneItem = (AvailabilityZoneItem) Session.getZoneItem();
        }

        ((TextView) findViewById(R.id.zoneName)).setText(availabilityZoneItem.getZoneName());

        // During the tutorial the favorite icon is always shown as enabled, whatever the mock item
        // says.
        if (availabilityZoneItem.isFavorited() || activityParams.getBoolean("tutorialFlow", false)) {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_enabled);
        }
        else {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_disabled);
        }

        if (availabilityZoneItem.isPaid()) {
            findViewById(R.id.payButton).setVisibility(View.VISIBLE);
        }
    }

    private void getWebViewContent() {
        // The request runs off the main thread because Android does not allow network I/O on the
        // UI thread. Any exception ends the thread without showing content.
        new Thread(() -> {
            try {
                String zoneInfoUrl = PRestService.getApiBaseUrl();
                // A ParkRight item fetches by its external id. Otherwise the request uses the zone
                // id, operator id and, for single-space zones, the space number.
                if (availabilityZoneItem != null) {
                    zoneInfoUrl = zoneInfoUrl + "getparkopediaspaceinfo?" +
                            "operatorId=" + Whitelabel.getId() + "&" +
                            "parkopedia_id=" + availabilityZoneItem.getParkopediaId();

                }
                else {
                    zoneInfoUrl = zoneInfoUrl +"getzoneinfowebviewcontent?" +
                            "zoneid=" + zone.getZoneId() +
                            "&operator_id=" + zone.getOperatorId();
                    if (isSingleSpaceZone) {
                        zoneInfoUrl += "&spacenumber=" + zone.getSingleSpaceNumber();
                    }
                }
                // Every branch above already contains "?", so these parameters are joined with
                // "&".
                zoneInfoUrl += "&interface=android&app_uuid=" + Utils.getInstallationId() + "&locale=" + LocaleUtils.getLocale();
                HttpGet get = new HttpGet(zoneInfoUrl);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String convertInputStreamToString;
                try {
                    HttpResponse response = httpClient.execute(get);
                    convertInputStreamToString = convertInputStreamToString(response.getEntity().getContent());
                } finally {
                    // Shutting down in finally releases the connection even when execute or
                    // reading throws.
                    httpClient.getConnectionManager().shutdown();
                }
                // An empty body skips the WebView setup, so the WebView never gets the
                // onPageFinished call that makes it visible.
                if (convertInputStreamToString.length() > 0) {
                    initZoneInfoWebView(convertInputStreamToString);
                }
            } catch (Exception e) {}
        }).start();
    }

    /**
     * Joins lines without separators, so line breaks in the response are dropped. A null stream
     * yields an empty string, and the stream is closed even if reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {

        if(inputStream != null){
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String result = "";

            try {
                while((line = bufferedReader.readLine()) != null)
                    result += line;
            } finally {
                inputStream.close();
            }
            return result;

        }else{
            return "";
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initZoneInfoWebView(String zoneInfo){
        // WebView calls must run on the UI thread, while this method is called from the fetch
        // thread.
        runOnUiThread(() -> {
            WebView webView = (WebView) findViewById(R.id.zoneInfoWebView);

            if (removeWebviewMargins) {
                // The new params replace the layout's own params, giving full width, content
                // height and zero margins.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(params);
            }

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Show the web view once its content has loaded
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    super.onReceivedSslError(view, handler, error);
                }
            });

            // JavaScript alerts are shown as app dialogs. Returning true tells the WebView the
            // alert was handled, so it shows no dialog of its own, and result.cancel lets the
            // page's script continue.
            WebChromeClient webChromeClient = new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    ViewUtils.alert(MobileApp.getActivityContext(), "", message);
                    result.cancel();
                    return true;
                }
            };
            webView.setWebChromeClient(webChromeClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // The HTML is passed as a string with no base URL and declared as UTF-8.
            webView.loadDataWithBaseURL(null, zoneInfo,  "text/html; charset=utf-8", "UTF-8", null);
        });
    }

    private String getOccupancyText() {
        String occupancyText;
        // Ids "2" and "3" compute a percentage from space counts, ids "4" to "6" map to fixed
        // labels, and any other id gives an empty string. For example, 37 occupied of 50 gives
        // 0.74, which becomes "74%". The int cast truncates, so 2 of 3 becomes "66%".
        switch(zone.getOccupancyInputMethodId()){
            case "2":
            case "3":
                // A zero total would divide by zero, and a negative occupied count means unknown,
                // so both go to the low label below.
                if (zone.getTotalSpaces() > 0 && zone.getOccupiedSpaces() > -1) {
                    double occupancyRate = 1.0 * zone.getOccupiedSpaces() / zone.getTotalSpaces();
                    occupancyText = ((int)(occupancyRate * 100.0)) + "%";
                    break;
                }
                // Without space counts, fall through to the low occupancy label
            case "4":
                occupancyText = Strings.get(R.string.fp_occupancy_low);
                break;
            case "5":
                occupancyText = Strings.get(R.string.fp_occupancy_medium);
                break;
            case "6":
                occupancyText = Strings.get(R.string.fp_occupancy_high);
                break;
            default:
                occupancyText = "";
                break;
        }
        return occupancyText;
    }

    /**
     * Shows a spinner while the server checks the zone. On success the returned "data" object
     * becomes a PZone, which is selected before navigating forward. On failure an API error dialog
     * is shown. Both callbacks hide the spinner first.
     */
    public void onSelectZoneButtonClick(View v) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(
                new HashMap<String, String>() {
                    {
                        // The ParkRight item's zone id takes priority over the Session zone when
                        // an item was loaded.
                        if (availabilityZoneItem != null) {
                            put("zoneId", availabilityZoneItem.getZoneId());
                        }
                        else {
                            put("zoneId", zone.getZoneId());
                        }
                    }
                },
                json -> {
                    hideSpinner();
                    try {
                        // Forward navigation is passed as a callback, so it runs only after
                        // selectZone has finished.
                        ParkingSessionUtils.selectZone(new PZone(json.getJSONObject("data")), () -> ParkingSessionUtils.navigateForwardAfterSelectZone());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                json -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(json, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                }
        );
    }

    public void onDirectionsButtonClick(View v) {
        // The origin is the user's current location and the destination is the item's position or
        // the zone's coordinates. Both go into a maps directions URL opened by an ACTION_VIEW
        // intent.
        LatLng curLoc = LocaleUtils.getUserLocation();
        double destLat;
        double destLng;
        if (availabilityZoneItem != null) {
            destLat = availabilityZoneItem.getPosition().latitude;
            destLng = availabilityZoneItem.getPosition().longitude;
        }
        else {
            destLat = zone.getLatitude();
            destLng = zone.getLongitude();
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/"+ curLoc.latitude + "," + curLoc.longitude + "/" + destLat + "," + destLng + "/")));
    }

    /**
     * Flips the item's favorite state and then redraws the icon from the new value, so the icon
     * follows whatever toggleFavorited stored.
     */
    public void onToggleFavorite(View v) {
        availabilityZoneItem.toggleFavorited();
        ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(availabilityZoneItem.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
    }

}
