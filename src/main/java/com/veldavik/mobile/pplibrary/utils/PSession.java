/*
 * Builds a parking session from a JSON object and keeps the raw JSON text for toString. The
 * constructor copies each known key into a field, and a missing key leaves null, except for the
 * entry/exit type, which becomes an empty string. Nested objects are handed to PValidation,
 * POperatorSettings, PZone and PConfirmationItem, each built from its own sub-object. Only getters
 * follow, so no field changes after the constructor returns. The one exception is the confirmation
 * item list: its getter returns the list itself, so callers can change it.
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSession {

    /**
     * Raw JSON text of the source object, returned unchanged by toString.
     */
    private String sessionData;

    /**
     * Boxed Integer types let a missing key be stored as null rather than 0.
     */
    private Integer entryId;
    private Integer parkingDurationInSeconds;
    private Integer timeToLogOffInSeconds;
    private Integer zoneId;
    private Integer zoneGraceTimeInSecs;

    private String license_number;
    private String state;
    private String zone_name;
    private String zone_number;
    private String zoneparentname;
    private String zoneparentnumber;
    private String entry_time;
    private String entry_exit_type;
    private String max_parking_time_in_secs;
    private String exit_time;
    private String currentFeeInCents;
    private String entrytime_utc, exittime_utc;
    private String enablereminders;
    private String city;

    /**
     * Filled only by the constructor from the confirmationitems array. It stays empty, never null,
     * when that array is missing or empty.
     */
    private final List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
    private POperatorSettings operatorSettings;
    private PValidation validation;
    private PZone zoneInfo;

    /**
     * A present key whose value has the wrong type makes getString/getInt throw JSONException to
     * the caller. The one exception is timetologoffinsecs, which is caught and stored as null.
     */
    public PSession(JSONObject sessionJson) throws JSONException {

        this.city = sessionJson.has("city") ? sessionJson.getString("city") : null;
        this.currentFeeInCents = sessionJson.has("currentfeeincents") ? sessionJson.getString("currentfeeincents") : null;
        this.enablereminders = sessionJson.has("enablereminders") ? sessionJson.getString("enablereminders") : null;
        // Unlike the other strings, a missing entry/exit type becomes "", so getEntryExitType
        // never returns null.
        this.entry_exit_type = sessionJson.has("entryexittype") ? sessionJson.getString("entryexittype") : "";
        this.entryId = sessionJson.has("entryid") ? sessionJson.getInt("entryid") : null;
        this.entry_time = sessionJson.has("entrytime") ? sessionJson.getString("entrytime") : null;
        this.entrytime_utc = sessionJson.has("entrytime_utc") ? sessionJson.getString("entrytime_utc") : null;
        this.exit_time = sessionJson.has("exittime") ? sessionJson.getString("exittime") : null;
        this.exittime_utc = sessionJson.has("exittime_utc") ? sessionJson.getString("exittime_utc") : null;
        this.license_number = sessionJson.has("licenseplatenumber") ? sessionJson.getString("licenseplatenumber") : null;
        this.parkingDurationInSeconds = sessionJson.has("parkingdurationinsecs") ? sessionJson.getInt("parkingdurationinsecs") : null;
        this.sessionData = sessionJson.toString();
        this.state = sessionJson.has("stateabbreviation") ? sessionJson.getString("stateabbreviation") : null;
        // A non-numeric timetologoffinsecs does not abort parsing; it only leaves this field null.
        try {
            this.timeToLogOffInSeconds = sessionJson.has("timetologoffinsecs") ? sessionJson.getInt("timetologoffinsecs") : null;
        } catch (JSONException e) {
            this.timeToLogOffInSeconds = null;
        }
        // Present only when the JSON has a validation object; getString throws if validation is
        // not an object.
        this.validation = sessionJson.has("validation") ? new PValidation(sessionJson.getJSONObject("validation")) : null;
        this.zoneGraceTimeInSecs = sessionJson.has("zonegracetimeinsecs") ? sessionJson.getInt("zonegracetimeinsecs") : null;
        this.zoneId = sessionJson.has("zoneid") ? sessionJson.getInt("zoneid") : null;
        this.max_parking_time_in_secs = sessionJson.has("maxparkingtimeinsecs") ? sessionJson.getString("maxparkingtimeinsecs") : null;
        this.zone_name = sessionJson.has("zonename") ? sessionJson.getString("zonename") : null;
        this.zone_number = sessionJson.has("zonenumber") ? sessionJson.getString("zonenumber") : null;
        // The literal text "null" in any case is stored as null, so {"zoneparentname":"NULL"} and
        // a missing key both give null.
        this.zoneparentname = sessionJson.has("zoneparentname") ? sessionJson.getString("zoneparentname").equalsIgnoreCase("null") ? null : sessionJson.getString("zoneparentname") : null;
        this.zoneparentnumber = sessionJson.has("zoneparentnumber") ? sessionJson.getString("zoneparentnumber").equalsIgnoreCase("null") ? null : sessionJson.getString("zoneparentnumber"): null;

        //operator_settings JSON could be missing
       if (sessionJson.optJSONObject("zone_data") != null) {

           // Settings come from zone_data.operator_settings. If zone_data exists but lacks that
           // object, the field is never assigned and keeps its default null.
           JSONObject operatorSettingsJson = sessionJson.optJSONObject("zone_data").optJSONObject("operator_settings");
           if(operatorSettingsJson!=null)
           this.operatorSettings = new POperatorSettings(operatorSettingsJson);
        }
          else
            this.operatorSettings = null;


    // The same zone_data object is parsed again as a PZone, which reads its own operator_settings
    // key, so getZoneInfo().getOperatorSettings() is built from the same JSON as
    // getOperatorSettings().
    if (sessionJson.optJSONObject("zone_data") != null) {

        this.zoneInfo = new PZone(sessionJson.optJSONObject("zone_data"));}
    else
        this.zoneInfo = null;



        JSONArray serverItems = sessionJson.optJSONArray("confirmationitems");

        // Entries that are not objects are skipped, so the list can be shorter than the array.
        if (serverItems != null && serverItems.length() > 0) {
            for (int i = 0; i < serverItems.length(); i++) {
                JSONObject item = serverItems.optJSONObject(i);
                if (item != null) {
                    confirmationItems.add(new PConfirmationItem(item));
                }
            }
        }
    }

    /**
     * Returns null for a missing parent name or one equal to "null".
     */
    public String getZoneparentname() {
        return zoneparentname != null && !zoneparentname.equals("null") ? zoneparentname : null;
    }

    public String getZoneparentnumber() {
        return zoneparentnumber != null && !zoneparentnumber.equals("null") ? zoneparentnumber : null;
    }

    public Integer getEntryId() {
		return entryId;
	}

	public Integer getParkingDurationInSeconds() {
		return parkingDurationInSeconds;
	}

	public Integer getTimeToLogOffInSeconds() {
		return timeToLogOffInSeconds;
	}

	public Integer getZoneId() {
		return zoneId;
	}

	public Integer getZoneGraceTimeInSecs() {
		return zoneGraceTimeInSecs;
	}

	/**
	 * Returns the internal list, so changes made by a caller are seen by every later caller.
	 */
	public List<PConfirmationItem> getConfirmationItems() {
		return confirmationItems;
	}

    public POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public PValidation getValidation() {
		return validation;
	}

    public PZone getZoneInfo() {
        return zoneInfo;
    }

    public String getCity() {		return city;	}

    public String getCurrentFeeInCents() {		return currentFeeInCents; 	}

    public String getEnableReminders() {		return enablereminders; }

    public String getEntryExitType() {		return entry_exit_type; 	}

	public String getEntryTime() {		return entry_time; 	}

    public String getEntrytimeInUTC() {		return entrytime_utc; 	}

    public String getExitTime() {		return exit_time; 	}

    public String getExittimeInUTC() {		return exittime_utc;	}

    public String getLicenseNumber() {		return license_number; }

    public String getState() {		return state;	}

    public String getZoneMaxParkingTimeInSecs() {		return max_parking_time_in_secs;	}

    public String getZoneName() {		return zone_name;}

    public String getZoneNumber() {		return zone_number;}

	/**
	 * Returns the source JSON rather than a description, so new PSession(new
	 * JSONObject(s.toString())) rebuilds the session.
	 */
	@Override
	public String toString() {
		return sessionData;
	}

}
