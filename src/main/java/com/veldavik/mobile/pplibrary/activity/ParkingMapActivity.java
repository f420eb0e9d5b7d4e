/*
 * Shows parking zones around a focus point on a Google map, fetched from the server and grouped
 * into clusters, with a search panel that combines zone-number lookup, place autocomplete and a
 * locally stored place history. The map arrives asynchronously: onCreate wires the views, and
 * onMapReady runs initMap, which installs the listeners, positions the camera and triggers the
 * first zone load. Each camera idle records the camera target, bounds and zoom, which then drive
 * the request radius and the renderer's cluster decision. The renderer fills zoneMarkers and
 * zoneClusterMarkers, and every zone reload clears them; the click, info-window and title code all
 * look markers up in these maps.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PlacesAutoCompleteAdapter;
import com.veldavik.mobile.pplibrary.adapters.RecentZonesListAdapter;
import com.veldavik.mobile.pplibrary.fragments.PMapFragment;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;
import com.veldavik.mobile.pplibrary.utils.ui.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both place lists (autocomplete and history) and as the callback
 * for the asynchronous map.
 */
public class ParkingMapActivity extends PFragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback {

    /**
     * Fallback request radius, used while mapBounds is still null, that is before the first camera
     * idle has recorded the visible region.
     */
    private static final int DEFAULT_SEARCH_RADIUS_IN_FEET = 5280;
    /**
     * Seeds the hue slot of the HSV array before Color.colorToHSV fills it from the zone colour.
     */
    private static final float DEFAULT_ZONE_MARKER_HUE = 300;
    /**
     * Space in pixels left around the bounds of a clicked cluster when the camera zooms to fit it.
     */
    private static final int PADDING_PIXELS = 100;

    private com.google.android.gms.maps.GoogleMap map;
    private com.google.maps.android.clustering.ClusterManager<ZoneItem> zoneClusterManager;
    /**
     * Marker id to zone, for markers drawn as single zones; filled in
     * ZoneRenderer.onClusterItemRendered, cleared on every zone reload, and read by the info
     * window adapter and the click handlers.
     */
    private final HashMap<String, ZoneItem> zoneMarkers = new HashMap<>();
    /**
     * Marker id to cluster, for markers drawn as groups; lets the marker click listener tell
     * cluster markers from zone markers.
     */
    private final HashMap<String, com.google.maps.android.clustering.Cluster<ZoneItem>> zoneClusterMarkers = new HashMap<>();
    private Marker userPositionMarker;
    /**
     * Captured on each camera idle; while null, the renderer falls back to the operator's default
     * zoom.
     */
    private CameraPosition cameraPosition;
    private LatLng focusedMapCoordinates;
    /**
     * Stays 0 until the first camera idle, so the zoom-below-max test in shouldRenderAsCluster
     * fails and nothing is grouped before then.
     */
    private float maxZoomLevel;
    /**
     * Visible region at the last camera idle; getSearchRadius derives the request radius from it.
     */
    private LatLngBounds mapBounds;
    private RecentZonesListAdapter recentZonesAdapter;
    private ScrollView recentZonesScrollContainer;
    private PPTextView zoneNumberHelpButton;
    private ScrollView mapSearchScrollContainer;
    private PPTextView mapSearchZoneListHeader;
    private RelativeLayout mapSearchZoneList;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private PlacesAutoCompleteAdapter placesSearchHistoryAdapter;
    /**
     * Debounces typing: each text change removes the pending mapSearchTask and posts a new one, so
     * only the last keystroke within 500 ms searches.
     */
    private final Handler mapSearchHandler = new Handler();
    private ClearableEditText mapSearchBarInput;
    private String mapSearchInput;
    /**
     * Set just before the search bar text is replaced by a picked place, so the text watcher skips
     * the search that this change would otherwise start.
     */
    private boolean goingToPlace = false;
    /**
     * Set when an info window opens, so the camera idle that follows the centring animation does
     * not reload zones; a reload clears every marker and would drop the open window.
     */
    private boolean showingInfoWindow = false;

    /**
     * Throttles camera idle handling: once set, further idles are ignored until the delayed reset
     * 500 ms later.
     */
    private boolean cameraIdleGuard = false;
    private Handler cameraIdleGuardHandler = new Handler();

    /**
     * Zone to open automatically once its marker is rendered, after a zone-number search in
     * focus-on-map mode; cleared after first use.
     */
    private String zoneSearchFocusOnMapZoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (map != null) {
            if (!activityParams.getBoolean("tutorialFlow", false)) {
                getNearZonesWithOccupancy();
            }
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;
        initMap();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        final GooglePlaceAutocompleteResult googlePlaceAutocompleteResult = (GooglePlaceAutocompleteResult) parent.getItemAtPosition(position);

        goingToPlace = true;
        mapSearchBarInput.setText(googlePlaceAutocompleteResult.getDescription());
        mapSearchBarInput.callLeftTouchAction();

        PRestService.googlePlacesDetail(new HashMap<String, String>()
                {{
                    put("placeId", googlePlaceAutocompleteResult.getId());
                }},
                response ->
                {
                    // Recorded as soon as the details request succeeds, whether or not the
                    // response holds a location.
                    addEntryToPlacesSearchHistory(googlePlaceAutocompleteResult.getId(), googlePlaceAutocompleteResult.getDescription());

                    runOnUiThread(() ->
                    {
                        try
                        {

                            // Expects data.geometry.location; if any level is missing, the
                            // JSONException is swallowed and neither the marker nor the camera
                            // moves.
                            JSONObject location = response
                                    .getJSONObject("data")
                                    .getJSONObject("geometry")
                                    .getJSONObject("location");

                            // A missing lat or lng falls back to 0 instead of failing.
                            LatLng coordinates = new LatLng(
                                    location.optDouble("lat", 0),
                                    location.optDouble("lng", 0));

                            setUserPositionMarker(coordinates);
                            runOnUiThread(() -> map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coordinates, Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level"))));
                        } catch (JSONException ignored)
                        {
                        }
                    });
                },
                response -> {});
    }

    public void onMyLocationButtonClick(View view)
    {
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(LocaleUtils.getUserLocation(), Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")));
    }

    public void onNearbyZoneListClick(View view)
    {
        if (activityParams.getBoolean("fromNearbyZoneListActivity", false))
        {
            Router.back();
        }
        else
        {
            Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>()
            {{
                    put("fromMapActivity", true);
            }});
        }
    }

    public void onLocationFiltersClick(View view) {
        Router.go(MapFiltersActivity.class);
    }

    private void initComponents()
    {
        // The side menu is enabled only when the screen was opened neither from the nearby list
        // nor from home; in those cases a back button is shown in its place.
        setMenuEnabled(!activityParams.getBoolean("fromNearbyZoneListActivity", false) && !activityParams.getBoolean("fromHomeActivity", false), 2);

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        ((PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);

        // The list-mode icon is shown only when the operator enables location list mode.
        setViewVisibility(findViewById(R.id.locationListModeIcon), Whitelabel.getOperatorSettings().isEnabled("location_list_mode_enabled"));

        initMapComponents();
        // Starts the filter request in parallel with the map; its success handler reloads zones if
        // the map is ready by then.
        initMapFilterData();
    }

    private void setUserPositionMarker(LatLng position)
    {
        if (userPositionMarker != null)
            userPositionMarker.remove();

        MarkerOptions userPositionMarkerOptions = new MarkerOptions();
        userPositionMarkerOptions.position(position);
        // zIndex 1 draws this marker above zone markers, which keep the default 0.
        userPositionMarkerOptions.zIndex(1f);

        userPositionMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.user_position_marker));
        userPositionMarker = map.addMarker(userPositionMarkerOptions);
    }

    private void initMap()
    {
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        
        // Returns a custom window only for known zone markers; for the user marker or any other
        // marker both methods return null, so the map falls back to its default window.
        map.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                View infoWindow = null;
                if (!marker.equals(userPositionMarker) && zoneMarkers.get(marker.getId()) != null) {
                    infoWindow = getLayoutInflater().inflate(R.layout.info_window, null);

                    ((PPTextView) infoWindow.findViewById(R.id.title)).setText(marker.getTitle());

                    if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled"))
                    {
                        PPTextView text = (PPTextView) infoWindow.findViewById(R.id.availabilityText);

                        String availability = "";
                        // Prefers available spaces and falls back to total spaces; a count of -1
                        // or less is treated as absent, and if both are absent the line is hidden.
                        if (zoneMarkers.get(marker.getId()).getAvailableSpaces() > -1) {
                            availability = Strings.get(R.string.zi_available_spaces, zoneMarkers.get(marker.getId()).getAvailableSpaces());
                        } else if (zoneMarkers.get(marker.getId()).getTotalSpaces() > -1) {
                            availability = Strings.get(R.string.zi_total_spaces, zoneMarkers.get(marker.getId()).getTotalSpaces());
                        }

                        if (!availability.isEmpty()) {
                            text.setVisibility(View.VISIBLE);
                            text.setText(availability);
                        } else {
                            text.setVisibility(View.GONE);
                        }

                        // The action line always offers more details; for paid zones it adds "or
                        // pay with", with bold and italic spans placed by string lengths.
                        String moreDetailsString = Strings.get(R.string.zone_more_details);
                        String orString = " " + Strings.get(R.string.or) + " ";
                        String payWithString = Strings.get(R.string.pay_with, MobileApp.getOperatorSettings().getCurrencySymbol());

                        SpannableStringBuilder spannableActionText;
                        if (zoneMarkers.get(marker.getId()).isPaid())
                        {
                            spannableActionText = new SpannableStringBuilder(moreDetailsString + orString + payWithString);
                            // Example: with a 12-character first part and a 4-character joined "
                            // or ", the spans are bold over 0 to 12, italic over 12 to 16, and
                            // bold from 16 to the end.
                            spannableActionText.setSpan(new StyleSpan(Typeface.BOLD), 0, moreDetailsString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spannableActionText.setSpan(new StyleSpan(Typeface.ITALIC), moreDetailsString.length(), moreDetailsString.length() + orString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spannableActionText.setSpan(new StyleSpan(Typeface.BOLD), moreDetailsString.length() + orString.length(), spannableActionText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else {
                            spannableActionText = new SpannableStringBuilder(moreDetailsString);
                            spannableActionText.setSpan(new StyleSpan(Typeface.BOLD), 0, moreDetailsString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        ((PPTextView) infoWindow.findViewById(R.id.actionText)).setText(spannableActionText);
                    }
                }

                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                return null;
            }
        });


        map.setOnCameraIdleListener(() -> {

            if (cameraIdleGuard || activityParams.getBoolean("tutorialFlow", false)) return;
            cameraIdleGuard = true;
            // Only the first idle within each 500 ms window is handled.
            cameraIdleGuardHandler.postDelayed(() -> cameraIdleGuard = false, 500);

            // These fields feed getSearchRadius and the renderer's cluster decision, so they are
            // stored before any reload.
            cameraPosition = map.getCameraPosition();
            focusedMapCoordinates = cameraPosition.target;
            maxZoomLevel = map.getMaxZoomLevel();
            mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

            // Consumes the flag, so only the single idle after an info window opens is skipped.
            if (showingInfoWindow) {
                showingInfoWindow = false;
            } else {
                getNearZonesWithOccupancy();
            }
        });

        map.setOnMarkerClickListener(marker -> {

            boolean isGroupOfMarkers = false;

            if (zoneClusterMarkers.containsKey(marker.getId())) {
                isGroupOfMarkers = zoneClusterManager.onMarkerClick(marker);
            } else if (zoneMarkers.containsKey(marker.getId())){
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                isGroupOfMarkers = zoneClusterManager.onMarkerClick(marker);
            }

            return isGroupOfMarkers;
        });

        // Info window taps are routed to ZoneClusterManager.onInfoWindowClick, which opens the
        // zone details.
        map.setOnInfoWindowClickListener(marker -> zoneClusterManager.onInfoWindowClick(marker));

        // The map listeners above read this field when they fire, not when they are set, so
        // creating the manager after registering them works.
        zoneClusterManager = new ZoneClusterManager(this, map);

        zoneClusterManager.setRenderer(new ZoneRenderer(this, map, zoneClusterManager));

        // Zoom the camera so that all zones of the clicked cluster are visible
        zoneClusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (ZoneItem item : cluster.getItems())
            {
                bounds.include(item.getPosition());
            }
            // Returning true stops the default handling, so the camera move here is the only
            // reaction to the click.
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds.build(), PADDING_PIXELS));
            return true;
        });

        // The tutorial starts at the operator's default_map_coordinates, a "lat,lng" string; for
        // example "12.5,-3.25" gives LatLng(12.5, -3.25). Any parse error is swallowed.
        if (activityParams.getBoolean("tutorialFlow", false)) {

            try {
                String coordinatesString = Whitelabel.getOperatorSettings().getString("default_map_coordinates");
                String[] coordinates = coordinatesString.split(",");

                focusedMapCoordinates = new LatLng(
                        Double.parseDouble(coordinates[0]),
                        Double.parseDouble(coordinates[1])
                );
            } catch (Exception e) {
            }
        } else {

            // Outside the tutorial the camera starts at the user's location, which is also marked.
            focusedMapCoordinates = LocaleUtils.getUserLocation();
            setUserPositionMarker(focusedMapCoordinates);
        }

        // moveCamera jumps without animation; the camera idle that follows records the bounds used
        // for later reloads.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(focusedMapCoordinates, Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")));

        // Hidden by either callback of getNearZonesWithOccupancy.
        showSpinner(Strings.get(R.string.fp_loading_zones));

        // The tutorial loads zones from a bundled raw JSON file instead of the server, and
        // clusters them once.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                JSONArray mockedZoneItems = new JSONArray(Utils.loadRawString(R.raw.park_right_tutorial_mock_locations));
                ArrayList<ZoneItem> parsedZoneItems = Utils.parseZoneItems(mockedZoneItems);

                for (ZoneItem zoneItem : parsedZoneItems) {
                    zoneClusterManager.addItem(zoneItem);
                }

                zoneClusterManager.cluster();
            } catch (JSONException ignored) { }
        } else {
            getNearZonesWithOccupancy();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initMapComponents()
    {
        setViewVisibility(findViewById(R.id.filterButton), Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"));

        RelativeLayout myLocationButton = findViewById(R.id.myLocationButton);
        RelativeLayout.LayoutParams myLocationButtonParams = (RelativeLayout.LayoutParams)myLocationButton.getLayoutParams();

        // The location button sits above the availability legend when the legend is shown, and at
        // the parent's bottom otherwise.
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled"))
        {
            LinearLayout availabilityLayout = findViewById(R.id.parkingMapAvailabilityContainer);
            availabilityLayout.setVisibility(View.VISIBLE);
            myLocationButtonParams.addRule(RelativeLayout.ABOVE, availabilityLayout.getId());
        }
        else
        {
            myLocationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        recentZonesScrollContainer = findViewById(R.id.recentZonesScrollContainer);
        recentZonesAdapter = new RecentZonesListAdapter(this, R.layout.places_zone_list_row);

        PPTextView recentZonesListHeader = findViewById(R.id.recentZonesListHeader);
        recentZonesListHeader.setText(Strings.get(R.string.fp_recent_zones));

        AutoSizeListView recentZonesList = findViewById(R.id.recentZonesList);
        recentZonesList.setAdapter(recentZonesAdapter);

        // Tapping a recent zone re-checks it with the server through selectZone instead of using
        // the stored name.
        recentZonesList.setOnItemClickListener((parent, view1, position, rowId) ->
        {
            PRecentZone recentZone = (PRecentZone) parent.getItemAtPosition(position);

            selectZone(recentZone.getNumber());
        });

        zoneNumberHelpButton = findViewById(R.id.zoneNumberHelpButton);

        // Map search
        mapSearchScrollContainer = findViewById(R.id.mapSearchScrollContainer);
        mapSearchZoneListHeader = findViewById(R.id.mapSearchZoneListHeader);
        mapSearchZoneListHeader.setText(Strings.get(R.string.fp_matching_zone));
        mapSearchZoneList = findViewById(R.id.mapSearchZoneList);

        // Autocomplete results and history use separate adapters with different row layouts, but
        // both lists share onItemClick.
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_list_row);

        AutoSizeListView mapSearchList = findViewById(R.id.mapSearchList);
        mapSearchList.setAdapter(placesAutoCompleteAdapter);
        mapSearchList.setOnItemClickListener(this);

        // Places history
        placesSearchHistoryAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_history_list_row);

        AutoSizeListView mapSearchHistoryList = findViewById(R.id.mapSearchHistoryList);
        mapSearchHistoryList.setAdapter(placesSearchHistoryAdapter);
        mapSearchHistoryList.setOnItemClickListener(this);

        mapSearchBarInput = findViewById(R.id.mapSearchBarInput);
        mapSearchBarInput.setHint(Strings.get(R.string.fp_map_search_field_hint));
        mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
        mapSearchBarInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                mapSearchInput = s.toString();
                String formattedMapSearchInput = mapSearchInput.trim();

                if (formattedMapSearchInput.length() < 3)
                {
                    clearSearchLists();
                    showRecentZones();
                }
                else
                {
                    hideRecentZones();
                }

                // Cancels any pending search even on the skip path, so a stale search never runs
                // over a picked place.
                mapSearchHandler.removeCallbacks(mapSearchTask);

                if (goingToPlace) {
                    goingToPlace = false;
                } else if (formattedMapSearchInput.length() >= 3)
                {
                    mapSearchHandler.postDelayed(mapSearchTask, 500);
                }
            }
        });

        mapSearchBarInput.setFocusTouchAction(() ->
        {
            if (findViewById(R.id.mapSearchOverlay).getVisibility() == View.GONE)
            {
                findViewById(R.id.mapSearchOverlay).setVisibility(View.VISIBLE);

                // The zone number help bar appears only when the operator enables it and the user
                // has not dismissed it before.
                if (Whitelabel.getOperatorSettings().isEnabled("find_parking_search_help_bar_enabled") && !AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED"))
                {
                    zoneNumberHelpButton.setVisibility(View.VISIBLE);
                }

                mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.back_arrow_icon));
                mapSearchBarInput.setLeftTouchAction(() ->
                {
                    hideSearchPanelAndShowMap();
                    return null;
                });

                if (mapSearchBarInput.getText().length() > 0)
                {
                    hideRecentZones();
                    searchMap(mapSearchBarInput.getText().toString());
                }
                else
                {
                    showRecentZones();
                }
            }
            return null;
        });

        mapSearchBarInput.setOnEditorActionListener((v, actionId, event) ->
        {
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN))
            {
                // Matches the untrimmed text, so input such as "12 " does not count as a zone
                // number and falls through to the autocomplete branch.
                if (mapSearchInput != null && mapSearchInput.matches("[0-9]+"))
                {
                    selectZone(mapSearchInput);
                }
                else if (placesAutoCompleteAdapter.getCount() > 0)
                {
                    // Simulates a tap on the first row so it follows the same onItemClick path as
                    // a real tap.
                    mapSearchList.performItemClick(mapSearchList.getChildAt(0), 0, mapSearchList.getItemIdAtPosition(0));
                }
            }
            return true;
        });

        // Load recent zones from the previous session //
        if (AppData.has("RECENT_ZONES"))
        {
            loadRecentZones();
        }

        if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED"))
        {
            setZoneNumberHelpButton();
        }
    }

    private final Runnable mapSearchTask = new Runnable()
    {
        @Override
        public void run()
        {
            searchMap(mapSearchInput);
        }
    };

    /**
     * Loads filter definitions only when filters are enabled; on success every option is switched
     * on and zones reload if the map is ready.
     */
    private void initMapFilterData() {
        if (Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled")) {
            showSpinner(Strings.get(R.string.loading));

            PRestService.getMapFilters(
                    response -> {
                        hideSpinner();
                        setAllFiltersOn(response);

                        if (map != null) {
                            if (!activityParams.getBoolean("tutorialFlow", false)) {
                                getNearZonesWithOccupancy();
                            }
                        }
                    },
                    error -> hideSpinner()
            );
        }
    }

    private void setAllFiltersOn(JSONObject response) {
        // Rebuilds the filter list with each option enabled and stores it as JSON under
        // MAP_FILTER_OPTIONS, shaped like [{"name":..,"options":[{"name":..,"enabled":true}]}]. A
        // JSON error stops the rebuild and is swallowed.
        try {
            JSONArray mapFilterOptions = new JSONArray();
            for (JSONObject filterObject : JSONUtils.jsonArrayToList(response.getJSONArray("data"))) {
                JSONObject tempFilterObject = new JSONObject();
                tempFilterObject.put("name", filterObject.getString("name"));

                JSONArray tempFilterOptions = new JSONArray();
                for (JSONObject optionObject : JSONUtils.jsonArrayToList(filterObject.getJSONArray("options"))) {
                    String optionName = optionObject.getString("name");

                    JSONObject optionTemp = new JSONObject();
                    optionTemp.put("name", optionName);
                    optionTemp.put("enabled", true);

                    tempFilterOptions.put(optionTemp);
                }
                tempFilterObject.put("options", tempFilterOptions);
                mapFilterOptions.put(tempFilterObject);
                AppData.setString("MAP_FILTER_OPTIONS", mapFilterOptions.toString());
            }
        } catch (JSONException ignored) {
        }
    }

    private void hideSearchPanelAndShowMap()
    {
        runOnUiThread(() ->
        {
            hideKeyboard();
            findViewById(R.id.mapSearchOverlay).setVisibility(View.GONE);
            recentZonesScrollContainer.setVisibility(View.GONE);
            mapSearchScrollContainer.setVisibility(View.GONE);
            zoneNumberHelpButton.setVisibility(View.GONE);
            mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
            mapSearchBarInput.setLeftTouchAction(null);
            mapSearchBarInput.hideClearButton();
        });
    }

    private void clearSearchLists()
    {
        mapSearchInput = "";
        placesAutoCompleteAdapter.clear();
        placesSearchHistoryAdapter.clear();
    }

    private void showRecentZones()
    {
        findViewById(R.id.mapSearchListResultsHeader).setVisibility(View.GONE);
        mapSearchScrollContainer.setVisibility(View.GONE);

        if (recentZonesAdapter.getCount() > 0)
        {
            recentZonesScrollContainer.setVisibility(View.VISIBLE);
            recentZonesScrollContainer.scrollTo(0,0);
        }
        else
        {
            recentZonesScrollContainer.setVisibility(View.GONE);
        }
    }

    private void hideRecentZones()
    {
        recentZonesScrollContainer.setVisibility(View.GONE);

        if (mapSearchBarInput.getText().length() > 0)
        {
            mapSearchScrollContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mapSearchScrollContainer.setVisibility(View.GONE);
        }
    }

    private void searchMap(String searchInput)
    {
        String formattedSearchInput = searchInput.trim();

        if (formattedSearchInput.matches("[0-9]+"))
        {
            checkZone(formattedSearchInput);
        }
        else
        {
            closeMatchingZoneList();
        }

        searchGooglePlacesAutocomplete(formattedSearchInput);
        searchPlacesSearchHistory(formattedSearchInput);
        mapSearchScrollContainer.scrollTo(0,0);
    }

    private void searchGooglePlacesAutocomplete(String searchInput)
    {
        PRestService.googlePlacesAutocomplete(new HashMap<String, String>()
                {{
                    put("input", searchInput);
                    put("latitude", focusedMapCoordinates.latitude + "");
                    put("longitude", focusedMapCoordinates.longitude + "");
                }},
                response ->
                {
                    // Cleared on the UI thread before new rows are added, so results from earlier
                    // queries do not pile up.
                    runOnUiThread(() -> placesAutoCompleteAdapter.clear());

                    try
                    {
                        List<GooglePlaceAutocompleteResult> searchResults = new ArrayList<>();
                        JSONArray jsonArray = response.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            searchResults.add(
                                    new GooglePlaceAutocompleteResult(
                                            jsonArray.getJSONObject(i).getString("place_id"),
                                            jsonArray.getJSONObject(i).getString("description")
                                    )
                            );
                        }

                        runOnUiThread(() -> placesAutoCompleteAdapter.addAll(searchResults));

                        setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                        setViewVisibility(findViewById(R.id.mapSearchList), searchResults.size() > 0);
                        setViewVisibility(findViewById(R.id.mapSearchListNoResults), searchResults.size() == 0);
                    } catch (JSONException ignored)
                    {
                    }
                },
                response ->
                {
                    runOnUiThread(() -> placesAutoCompleteAdapter.clear());
                    setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                    setViewVisibility(findViewById(R.id.mapSearchList), false);
                    setViewVisibility(findViewById(R.id.mapSearchListNoResults), true);
                });
    }

    private void searchPlacesSearchHistory(String searchInput)
    {
        runOnUiThread(() -> placesSearchHistoryAdapter.clear());

        // This local shadows the field, so the search bar's mapSearchInput is left unchanged.
        String mapSearchInput = searchInput.toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "");
        List<GooglePlaceAutocompleteResult> filteredPlacesSearchHistory = new ArrayList<>();

        com.annimon.stream.Stream.of(getPlacesSearchHistory())
                .filter(result -> result.getDescription().toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "").contains(mapSearchInput))
                .forEach(filteredPlacesSearchHistory::add);

        setViewVisibility(findViewById(R.id.mapSearchHistoryListHeader), filteredPlacesSearchHistory.size() > 0);

        runOnUiThread(() -> placesSearchHistoryAdapter.addAll(filteredPlacesSearchHistory));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setZoneNumberHelpButton()
    {
        Drawable rightDrawable = ViewUtils.getDrawable(this, R.drawable.delete_icon);

        zoneNumberHelpButton.setCompoundDrawablesWithIntrinsicBounds(
                ViewUtils.getDrawable(this, R.drawable.question_mark_circle_icon),
                null,
                rightDrawable,
                null
        );

        // A tap on the right drawable dismisses the help bar, anywhere else opens help
        zoneNumberHelpButton.setOnTouchListener((v, event) ->
        {
            boolean consume = true;
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Example: width 400, right padding 16 and icon width 48 give a cutoff of 336, so
                // a release at x > 336 dismisses the bar for good and any other release opens
                // help.
                if (event.getX() > zoneNumberHelpButton.getWidth() -
                        zoneNumberHelpButton.getPaddingRight() -
                        rightDrawable.getIntrinsicWidth())
                {
                    zoneNumberHelpButton.setVisibility(View.GONE);
                    AppData.setBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED", true);
                    // Not consuming lets the view handle the release normally after dismissal.
                    consume = false;
                }
                else
                {
                    hideKeyboard();
                    onHelpButtonClick(null);
                }
            }
            return consume;
        });
    }

    private void loadRecentZones()
    {
        try
        {
            List<PRecentZone> recentZones = new ArrayList<>();
            JSONArray recentZonesJSONArray = new JSONArray(AppData.getString("RECENT_ZONES"));

            for (JSONObject object : JSONUtils.jsonArrayToList(recentZonesJSONArray))
            {
                PRecentZone recentZone = new PRecentZone(
                        object.getString("zonenumber"),
                        object.getString("zonename")
                );
                recentZones.add(recentZone);
            }

            runOnUiThread(() -> recentZonesAdapter.addAll(recentZones));
        } catch (JSONException ignored)
        {
        }
    }

    private void checkZone(String zoneNumber)
    {
        PRestService.zoneCheck(new HashMap<String, String>()
                {{
                    put("zoneNumber", zoneNumber);
                }},
                response ->
                {
                    try
                    {
                        String returnZoneNumber = new PZone(response.getJSONObject("data")).getZoneNumber();

                        runOnUiThread(() ->
                        {
                            mapSearchZoneList.removeAllViews();
                            View zoneView = getLayoutInflater().inflate(R.layout.places_zone_list_row, mapSearchZoneList, false);
                            setViewText(zoneView.findViewById(R.id.result_item),
                                    Strings.get(R.string.fp_parking_zone) + " " + returnZoneNumber);

                            zoneView.setOnClickListener((v) ->
                            {
                                if (returnZoneNumber != null)
                                {
                                    selectZone(returnZoneNumber);
                                }
                            });

                            mapSearchZoneList.addView(zoneView);
                            mapSearchZoneListHeader.setVisibility(View.VISIBLE);
                        });
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                },
                response ->
                {
                    closeMatchingZoneList();
                });
    }

    private void selectZone(String zoneNumber)
    {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>()
                {{
                    put("zoneNumber", zoneNumber);
                }},
                response ->
                {
                    hideSpinner();

                    try
                    {
                        PZone zone = new PZone(response.getJSONObject("data"));

                        if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap())
                        {
                            hideSearchPanelAndShowMap();

                            runOnUiThread(() ->
                            {
                                // Must be set before the camera moves: the camera idle reloads
                                // zones, and the renderer matches this id as markers are drawn.
                                zoneSearchFocusOnMapZoneId = zone.getZoneId();
                                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(zone.getLatitude(), zone.getLongitude()), Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")));
                            });
                        }
                        else
                        {
                            ParkingSessionUtils.selectZone(zone, () ->
                            {
                                ParkingSessionUtils.navigateForwardAfterSelectZone();
                            });
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response ->
                {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                });
    }

    private void closeMatchingZoneList()
    {
        runOnUiThread(() ->
        {
            mapSearchZoneListHeader.setVisibility(View.GONE);
            mapSearchZoneList.removeAllViews();
        });
    }

    @SuppressLint("UseSparseArrays")
    private void getNearZonesWithOccupancy()
    {
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>()
                {{
                    put("latitude", String.valueOf(focusedMapCoordinates.latitude));
                    put("longitude", String.valueOf(focusedMapCoordinates.longitude));
                    put("searchRadiusInFeet", String.valueOf(getSearchRadius()));
                }},
                response ->
                {
                    hideSpinner();
                    // Cleared before reclustering because marker ids from the previous render no
                    // longer match drawn markers.
                    zoneClusterMarkers.clear();
                    zoneMarkers.clear();
                    runOnUiThread(() -> zoneClusterManager.clearItems());

                    try
                    {
                        JSONArray zones = response.getJSONArray("data");
                        ArrayList<ZoneItem> parsedItems = Utils.parseZoneItems(zones);

                        for (ZoneItem zoneItem : parsedItems) {
                           runOnUiThread(() -> zoneClusterManager.addItem(zoneItem));
                        }

                        // Posted after the addItem calls, so clustering runs once all items are in
                        // place.
                        runOnUiThread(() -> zoneClusterManager.cluster());
                    } catch (JSONException ignored) {
                    }
                },
                error ->
                {
                    hideSpinner();
                    zoneClusterMarkers.clear();
                    zoneMarkers.clear();
                    zoneClusterManager.clearItems();
                    runOnUiThread(() -> zoneClusterManager.cluster());
                });
    }

    private int getSearchRadius()
    {
        int searchRadius = DEFAULT_SEARCH_RADIUS_IN_FEET;

        if (mapBounds != null)
        {
            float[] distance = new float[1];

            // Distance from the map center to a corner of the visible bounds, in meters
            Location.distanceBetween(
                    focusedMapCoordinates.latitude, focusedMapCoordinates.longitude,
                    mapBounds.northeast.latitude, mapBounds.northeast.longitude,
                    distance);

            // Meters to feet
            searchRadius = (int) Math.round(distance[0] * 3.28084);
        }

        return searchRadius;
    }

    private String getInfoWindowTitle(ZoneItem zoneItem)
    {
        String title = zoneItem.getZoneName();

        switch (zoneItem.getOccupancyInputMethodId())
        {
            case "2":
            case "3":
                if (zoneItem.getTotalSpaces() > 0 && zoneItem.getOccupiedSpaces() > -1)
                {
                    // The total > 0 guard rules out division by zero; integer division truncates,
                    // so 37 occupied of 120 gives 3700 / 120 = 30%.
                    int occupancy = zoneItem.getOccupiedSpaces() * 100 / zoneItem.getTotalSpaces();
                    title += " " + Strings.get(R.string.fp_occupancy, occupancy + "%");
                }
                break;
            case "4":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_low));
                break;
            case "5":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_medium));
                break;
            case "6":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_high));
                break;
        }

        return title;
    }

    private void showInfoWindow(Marker marker)
    {
        showingInfoWindow = true;
        runOnUiThread(() -> {
            marker.setTitle(getInfoWindowTitle(zoneMarkers.get(marker.getId())));
            marker.showInfoWindow();
        });
    }

    private void selectZoneForDetails(final ZoneItem zoneItem)
    {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>()
                {{
                    put("zoneId", zoneItem.getZoneId());
                }},
                response ->
                {
                    hideSpinner();
                    try
                    {
                        Session.setZone(new PZone(response.getJSONObject("data")));
                        Router.go(ZoneInfoActivity.class);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                },
                response ->
                {
                    hideSpinner();
                });
    }

    private static void addEntryToPlacesSearchHistory(String id, String description)
    {
        ArrayList<GooglePlaceAutocompleteResult> placesHistory = getPlacesSearchHistory();

        if (com.annimon.stream.Stream.of(placesHistory).filter(result -> result.getId().trim().equals(id)).count() <= 0)
        {
            placesHistory.add(0, new GooglePlaceAutocompleteResult(id, description));

            try {
                JSONArray historyJSONArray = new JSONArray();

                // Walks the list from the newest entry back and keeps at most 30, so the stored
                // history is newest-first; with 35 entries, entries 1 to 30 are written.
                for (int i = 0; i < placesHistory.size() && historyJSONArray.length() < 30; i++)
                {
                    JSONObject JSONObject = new JSONObject();
                    JSONObject.put("place_id", placesHistory.get(i).getId());
                    JSONObject.put("description", placesHistory.get(i).getDescription());
                    historyJSONArray.put(JSONObject);
                }

                AppData.setString("MAP_SEARCH_HISTORY", historyJSONArray.toString());
            } catch (JSONException ignored) { }
        }
    }

    private static ArrayList<GooglePlaceAutocompleteResult> getPlacesSearchHistory()
    {
        ArrayList<GooglePlaceAutocompleteResult> placesSearchHistory = new ArrayList<>();

        try {
            JSONArray historyJSONArray = new JSONArray(AppData.getString("MAP_SEARCH_HISTORY"));

            for (JSONObject object : JSONUtils.jsonArrayToList(historyJSONArray))
            {
                GooglePlaceAutocompleteResult searchResult = new GooglePlaceAutocompleteResult(object.getString("place_id"), object.getString("description"));
                placesSearchHistory.add(searchResult);
            }
        } catch (JSONException ignored) { }

        return placesSearchHistory;
    }

    private class ZoneRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<ZoneItem>
    {
        ZoneRenderer(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<ZoneItem> clusterManager)
        {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<ZoneItem> cluster)
        {
            // Groups only clusters of at least two zones, below the map's maximum zoom, and only
            // when the operator enables grouping. Before the first camera idle, maxZoomLevel is
            // still 0, so this returns false.
            return cluster.getSize() > 1
                    && (cameraPosition != null ? cameraPosition.zoom : Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")) < maxZoomLevel
                    && MobileApp.getOperatorSettings().isMapGroupingEnabled();
        }

        @Override
        protected void onBeforeClusterItemRendered(ZoneItem zoneItem, MarkerOptions markerOptions)
        {
            // Zones with occupancy method "0", or operators with a custom marker, use the zone's
            // marker resource; all others get the default pin tinted with the hue of the zone
            // colour.
            if ("0".equals(zoneItem.getOccupancyInputMethodId())
                    || Whitelabel.hasCustomMapMarker())
            {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(zoneItem.getMarkerResource()));
            }
            else
            {
                float[] hsv = new float[]{DEFAULT_ZONE_MARKER_HUE, 100, 100};
                Color.colorToHSV(zoneItem.getColor(), hsv);
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(hsv[0]));
            }
        }

        @Override
        protected void onClusterItemRendered(ZoneItem clusterItem, Marker marker)
        {
            super.onClusterItemRendered(clusterItem, marker);

            // Registering the id here makes the marker known to the info window adapter and the
            // click handlers.
            zoneMarkers.put(marker.getId(), clusterItem);

            // In the tutorial focus mode, the zone with the fixed id is centred and its info
            // window opened as soon as it renders.
            if ((activityParams.getBoolean("tutorialFocusOnZone", false)) && (((AvailabilityZoneItem)zoneMarkers.get(marker.getId())).getParkopediaId().equals("394118"))) {
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }

            // One-shot: the id is cleared before selecting, so later renders of the same zone do
            // not reopen it.
            if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap() && clusterItem.getZoneId().equals(zoneSearchFocusOnMapZoneId))
            {
                zoneSearchFocusOnMapZoneId = null;
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }
        }

        @Override
        protected void onClusterRendered(com.google.maps.android.clustering.Cluster<ZoneItem> cluster, Marker marker)
        {
            // Records cluster markers so the map's marker click listener can route them to the
            // cluster manager.
            zoneClusterMarkers.put(marker.getId(), cluster);
        }
    }

    private class ZoneClusterManager extends com.google.maps.android.clustering.ClusterManager<ZoneItem>
    {
        ZoneClusterManager(Context context, com.google.android.gms.maps.GoogleMap map)
        {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(Marker marker)
        {
            // A click on the user marker returns true and does nothing; a marker not in
            // zoneMarkers, such as a cluster, goes to the library handler, which runs the cluster
            // click listener.
            boolean result = true;

            if (!marker.equals(userPositionMarker))
            {
                if (!zoneMarkers.containsKey(marker.getId()))
                {
                    result = super.onMarkerClick(marker);
                }
                else {
                    showInfoWindow(marker);
                }
            }

            return result;
        }

        @Override
        public void onInfoWindowClick(Marker marker)
        {
            ZoneItem zoneItem = zoneMarkers.get(marker.getId());

            if (zoneItem instanceof AvailabilityZoneItem) {
                Session.setZoneItem(zoneItem);
                Router.go(ZoneInfoActivity.class);
            } else {
                selectZoneForDetails(zoneMarkers.get(marker.getId()));
            }
        }
    }
}
