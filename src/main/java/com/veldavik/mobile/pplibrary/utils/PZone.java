/*
 * Parses a parking zone from JSON. Most values are read once with optXxx defaults; there are also
 * lists of lockouts, notifications and cash offers, and optional nested rate, permit,
 * operator-settings and nonstandard-attribute objects. The constructor is the only code that sets
 * fields, and its private setters are called nowhere else. A few getters compute values on demand:
 * coordinates are parsed from strings into Double, getInfo picks either the rate's description or
 * a fallback string, and hasSessionFlowQuestions checks the question array. toString returns the
 * original JSON text.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PZone {
	/**
	 * Zone type codes as strings, to compare with getZoneTypeId().
	 */
	public class ZoneType {

		public static final String SPACE = "2";
		public static final String LPN = "3";
		public static final String SINGLE_SPACE = "6";
	}

	private final List<PZoneCashOffer> zonecashoffers = new ArrayList<>();

	private final List<PLockout> lockouts = new ArrayList<PLockout>();

    /**
     * Built from currentnotifications, but uses the same PLockout type as lockouts.
     */
    private final List<PLockout> notifications = new ArrayList<PLockout>();

    /**
     * Values of occupancy_inputmethod_id. A missing value defaults to "0", which is
     * OCCUPANCY_INPUTMETHOD_OFF.
     */
    public static final String OCCUPANCY_INPUTMETHOD_OFF = "0";
	public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_SPACES = "1";
	public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_ZONES = "2";
	public static final String OCCUPANCY_INPUTMETHOD_SPACE_COUNT = "3";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_LOW = "4";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_MEDIUM = "5";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_HIGH = "6";

	private POperatorSettings operatorSettings;
	private PRate rate;
	private PermitOptions permitOptions;

	private String freeFormInfo;
	private String occupancyInputMethodId;

	/**
	 * The three space counts are -1 when their keys are absent, so 0 is a real count of zero.
	 */
	private int availableSpaces;
    private int mobile;
	private int occupiedSpaces;
	private int totalSpaces;

	private final String name;
	private final int mobileUseFeeInCents;
	private final JSONArray sessionQuestions;
	private final String zoneId;
	private final String zoneTypeId;
	private final String zoneNumber;
	private final String stateAbbreviation;
	private final String latitude;
	private final String longitude;
	private final String smsOffersEnabled;
	private final int enablestopparking;
	private final int convinenceFeeThresholdMinutes;
	private final String operatorId;
	private final String operatorName;
	private final String city;
	private final String contactNumber;
	private final int hasChildren;
	private final   int enablevalidation;
	private final boolean alphanumericSpaces, extensionsEnabled, isSingleSpaceZone;
	private final String singleSpaceNumber;
    private final String zoneData;

	/**
	 * Optional extra display data for the zone. ViewUtils.parseColor turns the override colour
	 * string into an int.
	 */
	public class NonstandardAttributes {
		private String categoryName;
		private String message;
		private int overrideColor;

		NonstandardAttributes(JSONObject jsonData) {
			this.categoryName = jsonData.optString("category_name");
			this.message = jsonData.optString("message");
			this.overrideColor = ViewUtils.parseColor(jsonData.optString("override_color"));
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getMessage() {
			return message;
		}

		public int getOverrideColor() {
			return overrideColor;
		}
	}

	/**
	 * Null unless nonstandard_attributes is present and is not JSON null.
	 */
	private NonstandardAttributes nonstandardAttributes;

	/**
	 * Apart from the nested constructors, JSONException comes only from the getJSONObject calls
	 * near the end, for example when permitoptions holds a string.
	 */
	public PZone(JSONObject zoneJson) throws JSONException {

        this.zoneData = zoneJson.toString();

        this.name = zoneJson.optString("name");
		this.mobileUseFeeInCents = zoneJson.optInt("mobileusefeeincents");
        // Null when the key is missing or is not an array; hasSessionFlowQuestions allows for
        // this.
        this.sessionQuestions = zoneJson.optJSONArray("sessionflowquestions");

		// The id may arrive under zoneid, id or zone_id, checked in that order.
		// {"zoneid":"5","id":"9"} gives "5", and none of the three leaves the id null.
		if (zoneJson.has("zoneid")) {
			this.zoneId = zoneJson.optString("zoneid");
		} else if (zoneJson.has("id"))
		{
			this.zoneId =  zoneJson.optString("id");
		}else if (zoneJson.has("zone_id"))
		{
			this.zoneId =  zoneJson.optString("zone_id");
		}
		else
			this.zoneId = null;

		this.setMobile(zoneJson.optInt("mobile"));
        this.zoneTypeId = zoneJson.optString("zonetype_id");
		this.zoneNumber = zoneJson.optString("number");
		this.enablestopparking = zoneJson.optInt("enablestopparking");
        this.enablevalidation = zoneJson.optInt("enablevalidation");
		this.stateAbbreviation = zoneJson.optString("stateabbreviation");
		this.latitude = zoneJson.optString("latitude");
		this.longitude = zoneJson.optString("longitude");
		this.smsOffersEnabled = zoneJson.optString("sms_offers_enabled");
		this.setOccupancyInputMethodId(zoneJson.optString("occupancy_inputmethod_id", "0"));  //Default to zero
		this.setAvailableSpaces(zoneJson.optInt("available_spaces", -1)); //Default to negative
		this.setOccupiedSpaces(zoneJson.optInt("occupied_spaces", -1));  //Default to negative
		this.setTotalSpaces(zoneJson.optInt("total_spaces", -1));   //Default to negative
		this.setFreeFormInfo(zoneJson.optString("freeform_info", ""));		//Default to empty string
		// A missing threshold reads as 0 minutes.
		this.convinenceFeeThresholdMinutes = zoneJson.optInt("conveniencefeethresholdinmins", 0);
        this.operatorId = zoneJson.optString("operator_id");
		this.operatorName = zoneJson.optString("operatorname");
		this.city = zoneJson.optString("city");
		this.contactNumber = zoneJson.optString("parkerhelpnumber", "");
		this.hasChildren = zoneJson.optInt("haschildren");
		// The rules differ between these flags. alphanumericSpaces is true for any non-zero value.
		// extensionsEnabled and isSingleSpaceZone need exactly 1, so 2 gives false, and
		// extensionsEnabled is true when its key is absent.
		this.alphanumericSpaces = zoneJson.optInt("alphanumeric_spaces", 0) != 0; //Default to false
		this.extensionsEnabled = zoneJson.optInt("extensions_enabled", 1) == 1; //Default to true
		this.isSingleSpaceZone = zoneJson.optInt("issinglespacezone", 0) == 1; //Default to false
		this.singleSpaceNumber = zoneJson.optString("singlespacenumber", "");

		JSONArray serverLockouts = zoneJson.optJSONArray("currentlockouts");

		// Entries that are not objects are skipped. The notifications loop below applies the same
		// rule.
		if (serverLockouts != null && serverLockouts.length() > 0) {
			for (int i = 0; i < serverLockouts.length(); i++) {
				JSONObject lockout = serverLockouts.optJSONObject(i);
				if (lockout != null) {
					this.lockouts.add(new PLockout(lockout));
				}
			}
		}

        JSONArray serverNotifications = zoneJson.optJSONArray("currentnotifications");

        if (serverNotifications != null && serverNotifications.length() > 0) {
            for (int i = 0; i < serverNotifications.length(); i++) {
                JSONObject notification = serverNotifications.optJSONObject(i);
                if (notification != null) {
                    this.notifications.add(new PLockout(notification));
                }
            }
        }

		JSONArray zoneCashOffersJson = zoneJson.optJSONArray("zonecashoffers");

		// Each element goes to PZoneCashOffer just as optJSONObject returns it, which is null for
		// an entry that is not an object.
		if (zoneCashOffersJson != null && zoneCashOffersJson.length() > 0) {
			for (int i = 0; i < zoneCashOffersJson.length(); i++) {
				JSONObject zoneCashOffer = zoneCashOffersJson.optJSONObject(i);
				this.zonecashoffers.add(new PZoneCashOffer(zoneCashOffer));
			}
		}
        //operator_settings JSON could be missing
        if (zoneJson.optJSONObject("operator_settings") != null)
        this.operatorSettings = new POperatorSettings(zoneJson.optJSONObject("operator_settings"));
        else
            this.operatorSettings = null;

		// A rate that is a string, an array or JSON null leaves rate null, and getInfo then
		// returns the fallback string.
		if(zoneJson.has("rate") && zoneJson.get("rate") instanceof JSONObject)
		{
			// Only an object rate is parsed
			this.rate = new PRate(zoneJson.getJSONObject("rate"));
		}

		// JSON null is treated like a missing key.
		if (zoneJson.has("permitoptions") && !zoneJson.isNull("permitoptions")) {
			this.permitOptions = new PermitOptions(zoneJson.getJSONObject("permitoptions"));
		}

		// isNull is also true for a missing key, so no has() check is needed.
		if (!zoneJson.isNull("nonstandard_attributes")) {
			this.nonstandardAttributes = new NonstandardAttributes(zoneJson.getJSONObject("nonstandard_attributes"));
		}
		}

    /**
     * Returns null for a missing, empty or "null" coordinate. Any other non-numeric text makes
     * Double.parseDouble throw NumberFormatException.
     */
    public Double getLatitude() {
        return this.latitude != null && !this.latitude.isEmpty() && !"null".equalsIgnoreCase(this.latitude) ? Double.parseDouble(this.latitude) : null;
    }

    public Double getLongitude() {
        return this.longitude != null && !this.longitude.isEmpty() && !"null".equalsIgnoreCase(this.longitude)  ? Double.parseDouble(this.longitude) : null;
    }

	/**
	 * Returns the rate's external description, trimmed. If there is no rate, or the description is
	 * null, blank or the text "null", it returns the zone_info_not_available resource from
	 * Strings.get. For example, "  2 hr max " gives "2 hr max".
	 */
	public String getInfo() {
        return (getRate() != null && getRate().getExternalDescription() != null && !("null".equals(getRate().getExternalDescription().trim())) && !("".equals(getRate().getExternalDescription().trim()))) ? getRate().getExternalDescription().trim() : Strings.get(R.string.zone_info_not_available);
	}

    @Override
    public String toString() {
        return zoneData;
    }

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

	public int getEnableStopParking() {
		return enablestopparking;
	}

	public String getZoneNumber() {
		return zoneNumber;
	}

	public String getName() {
		return name;
	}

	/**
	 * Package-private, like getLockouts: only classes in this package can read these.
	 */
	int getMobileUseFeeInCents() {
		return mobileUseFeeInCents;
	}

	public String getZoneId() {
		return zoneId;
	}

    public String getZoneTypeId() { return zoneTypeId; }

	List<PLockout> getLockouts() {
		return lockouts;
	}

    public List<PLockout> getNotifications() {
        return notifications;
    }

	public List<PZoneCashOffer> getZoneCashOffers() {
		return zonecashoffers;
	}

	public POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}

    public int getConvinenceFeeThresholdMinutes() {
        return this.convinenceFeeThresholdMinutes;
    }

	public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
		return operatorName;
	}

	public String getCity() {
		return city;
	}

	public String getContactNumber() { return contactNumber; }

	public int getHasChildren() {
		return hasChildren;
	}

	/**
	 * Private: callers outside reach the rate only through getInfo.
	 */
	private PRate getRate() {
		return rate;
	}

    public int getEnablevalidation(){return enablevalidation;}

	public  String getOccupancyInputMethodId() {		return occupancyInputMethodId;	}

	public int getAvailableSpaces() {		return availableSpaces;	}

	public int getOccupiedSpaces() {		return occupiedSpaces;	}

	public int getTotalSpaces() {		return totalSpaces;	}

	public String getFreeFormInfo() {
		return freeFormInfo;
	}

    public int getMobile() {	return mobile; }

    public JSONArray getSessionQuestions() {
        return this.sessionQuestions;
    }

	public PermitOptions getPermitOptions() {
		return permitOptions;
	}

	public String getSMSOffersStatus() { return this.smsOffersEnabled; }

    public boolean getAlphanumericSpaces() { return this.alphanumericSpaces;    }

	/**
	 * These setters are called only from the constructor.
	 */
	private void setOccupancyInputMethodId(String occupancyInputMethodId) {		this.occupancyInputMethodId = occupancyInputMethodId;	}

	private void setAvailableSpaces(int availableSpaces) {		this.availableSpaces = availableSpaces;	}

	private void setOccupiedSpaces(int occupiedSpaces) {		this.occupiedSpaces = occupiedSpaces;	}

	private void setTotalSpaces(int totalSpaces) {		this.totalSpaces = totalSpaces;	}

	private void setFreeFormInfo(String freeFormInfo) {		this.freeFormInfo = freeFormInfo;	}

    private void setMobile(int mobile) {		this.mobile = mobile;   }

	public NonstandardAttributes getNonstandardAttributes() {
		return nonstandardAttributes;
	}

	public boolean isExtensionsEnabled() {
		return extensionsEnabled;
	}

	public boolean isSingleSpaceZone() {
		return isSingleSpaceZone;
	}

	public String getSingleSpaceNumber() {
		return singleSpaceNumber;
	}

	/**
	 * False both for a missing array and for an empty one.
	 */
	public boolean hasSessionFlowQuestions() {
		return this.getSessionQuestions() != null && this.getSessionQuestions().length() > 0;
	}
}
