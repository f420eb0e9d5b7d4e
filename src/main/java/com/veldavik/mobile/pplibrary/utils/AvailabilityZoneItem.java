package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parking space shown when map availability is on (a zone's spaces[] item carrying the zone's
 * zone_id and rate). Favorites of spaces are kept by parkopedia_id beside the zone id, which is
 * what the nearby list queries and sorts by; a space without one is kept by zone id as a zone is.
 */
public class AvailabilityZoneItem extends ZoneItem {

    private final String parkopediaId;
    private final boolean paid;

    public AvailabilityZoneItem(JSONObject space) {
        super(space);
        parkopediaId = space.isNull("parkopedia_id") ? "" : space.optString("parkopedia_id");
        // A missing flag counts as paid, as for plain zones; "1"/"true" and "0"/"false" both work.
        String paidFlag = space.isNull("paid") ? "1" : space.optString("paid");
        paid = "1".equals(paidFlag) || "true".equalsIgnoreCase(paidFlag);
    }

    public String getParkopediaId() {
        return parkopediaId;
    }

    @Override
    public boolean isPaid() {
        return paid;
    }

    /**
     * Free spaces get the available marker and full ones the full marker; unknown availability
     * keeps the zone marker.
     */
    @Override
    public int getMarkerResource() {
        if (getAvailableSpaces() > 0) {
            return R.drawable.marker_space_available;
        } else if (getAvailableSpaces() == 0) {
            return R.drawable.marker_space_full;
        }
        return super.getMarkerResource();
    }

    @Override
    public void favorite() {
        if ("".equals(parkopediaId)) {
            super.favorite();
        } else if (!isFavorited()) {
            try {
                JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
                JSONObject zoneObj = new JSONObject();
                zoneObj.put("zone_id", getZoneId());
                zoneObj.put("parkopedia_id", parkopediaId);
                favoriteZones.put(zoneObj);
                AppData.setString("FAVORITE_ZONES", favoriteZones.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unfavorite() {
        if ("".equals(parkopediaId)) {
            super.unfavorite();
            return;
        }
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (int i = 0; i < favoriteZones.length(); i++) {
                if (parkopediaId.equals(favoriteZones.getJSONObject(i).optString("parkopedia_id"))) {
                    AppData.setString("FAVORITE_ZONES",
                            JSONUtils.removeFromJsonArray(favoriteZones, i).toString());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFavorited() {
        if ("".equals(parkopediaId)) {
            return super.isFavorited();
        }
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (JSONObject favorite : JSONUtils.jsonArrayToList(favoriteZones)) {
                if (parkopediaId.equals(favorite.optString("parkopedia_id"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
