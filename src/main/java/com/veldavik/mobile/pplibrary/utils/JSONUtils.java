package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers and the loading of the parker's sessions from a parker status response.
 */
public final class JSONUtils {

    public static ArrayList<JSONObject> jsonArrayToList(JSONArray array) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * A copy of the array without the element at index (JSONArray.remove needs API 19).
     */
    public static JSONArray removeFromJsonArray(JSONArray array, int index) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.get(i));
            }
        }
        return result;
    }

    /**
     * Replaces the parked sessions with data.sessions, and the transit sessions with data.transit
     * when the response has them.
     */
    public static void loadSession(JSONObject parkerStatus) throws JSONException {
        JSONObject data = parkerStatus.getJSONObject(PRestService.JSONKeys.DATA);
        ArrayList<PSession> parkedSessions = new ArrayList<>();
        JSONArray sessions = data.optJSONArray(PRestService.JSONKeys.SESSIONS);
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            parkedSessions.add(new PSession(sessions.getJSONObject(i)));
        }
        Session.getParkedSessions().clear();
        Session.getParkedSessions().addAll(parkedSessions);
        if (data.has(PRestService.JSONKeys.TRANSIT_SESSIONS)) {
            loadTransitSession(parkerStatus);
        }
    }

    /**
     * Replaces the transit sessions with data.transit (none when it is missing or null).
     */
    public static void loadTransitSession(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject(PRestService.JSONKeys.DATA);
        ArrayList<PTransitSession> transitSessions = new ArrayList<>();
        JSONArray sessions = data.optJSONArray(PRestService.JSONKeys.TRANSIT_SESSIONS);
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            transitSessions.add(new PTransitSession(sessions.getJSONObject(i)));
        }
        Session.getTransitSessions().clear();
        Session.getTransitSessions().addAll(transitSessions);
    }
}
