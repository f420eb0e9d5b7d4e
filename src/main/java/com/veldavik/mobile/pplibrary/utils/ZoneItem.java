/*
 * Represents one parking zone as a map cluster item, parsed once from a zone JSON object into
 * final fields. Items compare equal by zone id alone. Favorites are kept in AppData as a JSON
 * array string under "FAVORITE_ZONES" that holds objects carrying only a zone_id. Every favorite
 * method reads that string again and rewrites it when something changes, with no cached copy.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldavik.mobile.pplibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneItem implements ClusterItem {

    private final String zoneId, zoneName, zoneNumber, occupancyInputMethodId;
    private final int color, distanceInFeet, availableSpaces, occupiedSpaces, totalSpaces;
    private final LatLng position;
    protected final PRate rate;

    /**
     * Missing integer keys read as 0 through optInt; the exception is available_spaces, which is
     * handled below.
     */
    ZoneItem(JSONObject zone) {
        distanceInFeet = zone.optInt("distanceinfeet");
        // Missing coordinates become NaN through optDouble.
        position = new LatLng(zone.optDouble("latitude"), zone.optDouble("longitude"));
        // Defaults to "0" when the key is absent.
        occupancyInputMethodId = zone.optString("occupancy_inputmethod_id", "0");

        // zone_id is preferred; when it is missing or null the plain id is used, and when both are
        // missing optString yields the empty string.
        if (!zone.isNull("zone_id")) {
            this.zoneId = zone.optString("zone_id");
        } else {
            this.zoneId = zone.optString("id");
        }

        zoneName = zone.optString("name");
        zoneNumber = zone.optString("number");
        color = ViewUtils.parseColor(zone.optString("color"));

        // Uses -1 for a missing or null value so an unknown count is not confused with zero free
        // spaces.
        availableSpaces = !zone.isNull("available_spaces") ?
                zone.optInt("available_spaces") :
                -1;
        occupiedSpaces = zone.optInt("occupied_spaces");
        totalSpaces = zone.optInt("total_spaces");

        // rate stays null when the key is missing or null, and getRateDescription relies on that
        // check.
        if (!zone.isNull("rate")) {
            this.rate = new PRate(zone.optJSONObject("rate"));
        } else {
            this.rate = null;
        }

    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object object) {
        // Only zoneId is compared, so two items with the same id but different names, positions or
        // counts are equal.
        return object instanceof ZoneItem && zoneId.equals(((ZoneItem) object).getZoneId());
    }

    public boolean isPaid() {
        // Returns true for every ZoneItem.
        return true;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public int getColor() {
        return color;
    }

    public int getDistanceInFeet() {
        return distanceInFeet;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getTotalSpaces() {
        return totalSpaces;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public String getRateDescription() {
        // Returns the empty string when the zone had no rate.
        return rate != null ? rate.getExternalDescription() : "";
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public int getMarkerResource() {
        // Returns the same drawable for every zone.
        return R.drawable.marker_image;
    }

    public void favorite() {
        // Checks first so a zone already stored is not added a second time.
        if (!isFavorited()) {
            try {
                // An absent key parses as "[]", so the first favorite creates the array.
                JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
                JSONObject zoneObj = new JSONObject();
                zoneObj.put("zone_id", zoneId);
                favoriteZones.put(zoneObj);
                AppData.setString("FAVORITE_ZONES", favoriteZones.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void unfavorite() {
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (int i = 0; i < favoriteZones.length(); i++) {
                JSONObject favoritedZone = favoriteZones.getJSONObject(i);
                // Ids are compared as strings, and only the first match is removed because the
                // loop stops right after the write.
                if (favoritedZone.optString("zone_id").equals(zoneId)) {
                    AppData.setString("FAVORITE_ZONES",
                            JSONUtils.removeFromJsonArray(favoriteZones, i).toString());
                    break;
                }
            }
        } catch (JSONException e) {
            // If the stored string is not valid JSON, nothing is written and the favorites stay as
            // they were.
            e.printStackTrace();
        }
    }

    public boolean isFavorited() {
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (JSONObject favorite : JSONUtils.jsonArrayToList(favoriteZones)) {
                if (favorite.optString("zone_id").equals(zoneId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns false both when no entry matches and when the stored string cannot be parsed.
        return false;
    }

    /**
     * Reads the stored favorites once here and again inside favorite(), and the second read
     * decides whether anything is written.
     */
    public void toggleFavorited() {
        if (isFavorited()) {
            unfavorite();
        } else {
            favorite();
        }
    }
}
