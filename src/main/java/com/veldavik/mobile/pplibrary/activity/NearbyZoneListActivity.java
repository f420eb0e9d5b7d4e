/*
 * Shows a list of parking zones in one of three modes chosen from activity parameters: favorites
 * fetched from the server by stored ids, a bundled mock list during the tutorial, or zones near
 * the user's location. Data reloads on each resume, and every source ends in populateZoneList,
 * which clears the adapter, reads the "data" array and reorders the items before adding them on
 * the UI thread. The operator's map-availability setting picks the row layout, whether row taps do
 * anything, and how items are ordered and matched to favorites. Row taps (availability off) and
 * pay buttons check the zone with the server before moving on to payment.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.NearbyZonesListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyZoneListActivity extends PActivity {
    /**
     * Created in initComponents from onCreate, so it exists before onResume calls loadData and
     * before any button handler reads rows from it.
     */
    private NearbyZonesListAdapter nearbyZonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_zone_list);
        setupUI(findViewById(R.id.parent));

        // Must run before loadData, because every loading path clears or fills nearbyZonesAdapter.
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means the favorites list is rebuilt from the stored favorites
        // each time the screen comes back into view.
        loadData();
    }

    private void initComponents() {
        // Favorites mode gets its own header text and hides the map button, so onMapButtonClick is
        // only reachable in the nearby list.
        if (activityParams.getBoolean("favoritesMode", false)) {
            PPTextView viewHeader = (PPTextView) findViewById(R.id.viewHeader);
            viewHeader.setText(Strings.get(R.string.nzl_favorites_title));

            View  bottomButton = (findViewById(R.id.mapButton));
            bottomButton.setVisibility(View.GONE);
        }

        AutoSizeListView nearbyZonesList = (AutoSizeListView) findViewById(R.id.nearbyZonesList);

        // With availability on, the richer row layout is used and no item click listener is set,
        // so tapping a row does nothing and zones are chosen only through the row's buttons.
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.availability_nearby_zone_list_item, true);
        } else {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.nearby_zone_list_item, false);
            nearbyZonesList.setOnItemClickListener((parent, view, position, id) -> {
                ZoneItem zoneItem = (ZoneItem) parent.getItemAtPosition(position);
                selectZone(zoneItem, true);
            });
        }

        nearbyZonesList.setAdapter(nearbyZonesAdapter);
    }

    private void loadData() {
        if (activityParams.getBoolean("favoritesMode", false)) {
            if (AppData.has("FAVORITE_ZONES")) {
                loadFavoriteZones();
            } else {
                runOnUiThread(() -> nearbyZonesAdapter.clear());
                // With no stored favorites the list is emptied and an alert is shown whose
                // dismissal leaves the screen.
                ViewUtils.alert(NearbyZoneListActivity.this, Strings.get(R.string.nzl_no_favorite_zones), "", this::navigateBack);
            }
        } else {
            if (activityParams.getBoolean("tutorialFlow", false)) {
                try {
                    // The tutorial uses a JSON resource in the same shape as a server reply; if it
                    // fails to parse, the exception is swallowed and the list keeps whatever it
                    // held.
                    JSONObject tutorialNearbyZones = new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_nearby_zones));
                    populateZoneList(tutorialNearbyZones);
                } catch (JSONException e) {
                }
            } else {
                loadNearbyZones();
            }
        }
    }

    private void loadNearbyZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));

        final LatLng userLocation = LocaleUtils.getUserLocation();
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            put("latitude", String.valueOf(userLocation.latitude));
            put("longitude", String.valueOf(userLocation.longitude));
            // 5280 feet is one mile, so the server is asked for zones within a mile of the user.
            put("searchRadiusInFeet", "5280");
        }},
            jsonObject -> {
                hideSpinner();
                populateZoneList(jsonObject);
            },
            jsonObject -> {
                hideSpinner();
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        );
    }

    private void loadFavoriteZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        PRestService.getFavoriteZones(new HashMap<String, String>() {{
                    // The server receives the favorite parkopedia ids as one comma-separated
                    // string, for example "12,34".
                    put("parkopediaIds", getFavoriteZoneIdsForQuery());
                }}, jsonObject -> {
                    hideSpinner();
                    populateZoneList(jsonObject);
                },
                jsonObject -> {
                    hideSpinner();
                    setViewVisibility(findViewById(R.id.noNearbyZones), true);
                }
        );
    }

    private void populateZoneList(JSONObject jsonObject) {
        // The clear and the later addAll are both handed to runOnUiThread in that order, so the
        // old rows are removed before the new ones are added.
        runOnUiThread(() -> nearbyZonesAdapter.clear());
        try {
            // A reply without a "data" array throws here and falls to the catch, which shows the
            // empty-state view over a list that has already been cleared.
            JSONArray jsonZones = jsonObject.getJSONArray("data");
            ArrayList<ZoneItem> zoneItems = Utils.parseZoneItems(jsonZones);
            if (!zoneItems.isEmpty()) {
                setViewVisibility(findViewById(R.id.noNearbyZones), false);
                runOnUiThread(() -> nearbyZonesAdapter.addAll(processZoneItems(zoneItems)));
            } else {
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        }
    }

    private ArrayList<ZoneItem> processZoneItems(ArrayList<ZoneItem> zoneItems) {
        // Favorites mode always uses the stored favorite order; otherwise distance sorting applies
        // only when availability is off, and with it on the server's order is kept.
        if (activityParams.getBoolean("favoritesMode", false)) {
            return processFavoritedZones(zoneItems);
        } else if (!Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            return sortZoneItemsByDistance(zoneItems);
        }
        return zoneItems;
    }

    // sort zone items by distance, list nearest first
    private ArrayList<ZoneItem> sortZoneItemsByDistance(ArrayList<ZoneItem> zoneItems) {
        // Selection sort: each pass picks the nearest item not yet in sortedList, using equals
        // through contains. Distances 300, 100, 200 give passes choosing 100, then 200, then 300.
        // Ties keep the earlier item because the comparison is strict.
        ArrayList<ZoneItem> sortedList = new ArrayList<>();

        for (ZoneItem unsorted : zoneItems) {
            ZoneItem nearest = null;

            for (ZoneItem current : zoneItems) {
                if (!sortedList.contains(current)) {
                    if (nearest == null || current.getDistanceInFeet() < nearest.getDistanceInFeet()) {
                        nearest = current;
                    }
                }
            }

            sortedList.add(nearest);
        }

        return sortedList;
    }

    // put favorited zones in correct order
    private ArrayList<ZoneItem> processFavoritedZones(ArrayList<ZoneItem> zoneItems) {
        // Walks the stored ids in order and takes, for each, the first unused item that matches
        // it. Ids [B, A] with items [A, B, C] give [B, A]: items with no matching id are dropped
        // and ids with no matching item are skipped.
        ArrayList<ZoneItem> sorted = new ArrayList<>();

        ArrayList<String> zoneIdList = getFavoriteZoneIdsForProcessing();
        for (String zoneId : zoneIdList) {
            for (ZoneItem current : zoneItems) {
                if (!sorted.contains(current)) {
                    // An availability item is tried on its parkopedia id first and then on its
                    // zone id; the first match ends the search for that id.
                    if (current instanceof AvailabilityZoneItem
                            && ((AvailabilityZoneItem)current).getParkopediaId().equals(zoneId)) {
                        sorted.add(current);
                        break;
                    }
                    if (current.getZoneId().equals(zoneId)) {
                        sorted.add(current);
                        break;
                    }
                }
            }
        }

        return sorted;
    }

    private String getFavoriteZoneIdsForQuery() {
        ArrayList<String> zoneIds = new ArrayList<>();
        try {
            // A missing key gives "[]", so the result is an empty string. Entries without a
            // parkopedia_id are skipped, and repeated ids are sent only once.
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES","[]"));
            ArrayList<JSONObject> favorites = JSONUtils.jsonArrayToList(favoriteZones);
            for (JSONObject zoneInfo : favorites) {
                if (!zoneInfo.isNull("parkopedia_id") && !zoneIds.contains(zoneInfo.getString("parkopedia_id"))) {
                    zoneIds.add(zoneInfo.getString("parkopedia_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return TextUtils.join(",", zoneIds);
    }

    private ArrayList<String> getFavoriteZoneIdsForProcessing() {
        ArrayList<String> zoneIds = new ArrayList<>();
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES","[]"));
            ArrayList<JSONObject> favorites = JSONUtils.jsonArrayToList(favoriteZones);
            for (JSONObject zoneInfo : favorites) {
                // With availability on, parkopedia_id is preferred and zone_id is used when it is
                // null; with it off, only zone_id is read. Entries with neither id add nothing.
                // Repeats are kept here, but a repeated id only matches another item with the same
                // id, since items already taken are skipped.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled") && !zoneInfo.isNull("parkopedia_id")) {
                    zoneIds.add(zoneInfo.getString("parkopedia_id"));
                } else if (!zoneInfo.isNull("zone_id")) {
                    zoneIds.add(zoneInfo.getString("zone_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return zoneIds;
    }

    private void selectZone(final ZoneItem zoneItem, final boolean openPaymentPage) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            // The server checks the zone by id, and its "data" object becomes the PZone used by
            // either branch; a reply without "data" shows a generic API error.
            put("zoneId", zoneItem.getZoneId());
        }}, jsonObject -> {
            hideSpinner();

            try {
                if (openPaymentPage) {
                    // This path hands the zone to the parking-session flow, which moves forward
                    // when selection is done; the other branch only stores the zone and opens its
                    // info screen.
                    ParkingSessionUtils.selectZone(new PZone(jsonObject.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
                } else {
                    Session.setZone(new PZone(jsonObject.getJSONObject("data")));
                    Router.go(ZoneInfoActivity.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, jsonObject -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(jsonObject, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    public void onToggleFavorite(View view) {
        // The button's tag is cast to an int and used as the row's adapter position, so the tag
        // must hold that position as an Integer.
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null) {
            zoneItem.toggleFavorited();
            // Only the in-memory item changes; notifying the adapter redraws the rows to show the
            // new favorite state.
            nearbyZonesAdapter.notifyDataSetChanged();
        }
    }

    public void onMoreDetailsButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null) {
            Session.setZoneItem(zoneItem);
            Router.go(ZoneInfoActivity.class);
        }
    }

    public void onPayButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null) {
            selectZone(zoneItem, true);
        }
    }

    public void onMapButtonClick(View view) {
        // When opened from the map, finishing returns to that map instead of pushing a second one;
        // otherwise the map is opened with a flag telling it where it came from.
        if (activityParams.getBoolean("fromMapActivity", false)) {
            finish();
        } else {
            Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
                put("fromNearbyZoneListActivity", true);
            }});
        }
    }
}
