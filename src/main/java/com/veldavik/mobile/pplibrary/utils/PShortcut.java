/*
 * Holds one rate shortcut read from JSON with optXxx calls, so missing keys become 0, false or ""
 * instead of throwing. The raw JSON is kept for toString. The type field is compared with the
 * RateShortcutTypes codes, and it decides whether valueinseconds is kept.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PShortcut {

	/**
	 * Integer codes for the type field; a PICKER shortcut never keeps valueinseconds.
	 */
	public class RateShortcutTypes {
		public static final int TIME_OF_DAY = 0;
		public static final int DURATION = 1;
		public static final int PICKER = 2;
	}

	private final String shortcutData;

	private final String fullName;
	private final int type;
	private final String value;
	private final int totalrateincents;
	private final int incrementalMinutes;
	private final int defaultTimeInMinutes;
	private final int mintimeInSeconds;
	private final int maxtimeInSeconds;
	private final boolean convFeeBreakBasedOnThreshold;
	/**
	 * Both stay null when their keys are absent, and valueinseconds also stays null for pickers.
	 */
	private String valueinseconds;
	private String quotedlocaltime;

	/**
	 * Never throws, because every read uses optXxx. A bad value such as "abc" for type reads as 0,
	 * which equals TIME_OF_DAY.
	 */
	public PShortcut(JSONObject jsonData) {
		this.shortcutData = jsonData.toString();

		this.fullName = jsonData.optString("fulldisplaydetails");
		this.type = jsonData.optInt("type");
		this.value = jsonData.optString("value");
		this.totalrateincents = jsonData.optInt("totalrateincents");
		this.incrementalMinutes = jsonData.optInt("incrementalMinutes");
		this.defaultTimeInMinutes=jsonData.optInt("defaulttimeInMinutes");
		this.convFeeBreakBasedOnThreshold = jsonData.optBoolean("convfeebreakbasedonthreshold", false);
		// The type is read before this check, so a picker (type 2) ignores any valueinseconds in
		// the JSON and getValueInSeconds returns null.
		if (jsonData.has("valueinseconds") && this.type != RateShortcutTypes.PICKER) {
			this.valueinseconds = jsonData.optString("valueinseconds");
		}
		// A missing key gives 0 here, as does a non-numeric value, since optInt falls back to 0.
		this.maxtimeInSeconds = jsonData.has("maxtimeInSeconds") ? jsonData.optInt("maxtimeInSeconds") : 0;
		this.mintimeInSeconds = jsonData.has("mintimeInSeconds") ? jsonData.optInt("mintimeInSeconds") : 0;
		if (jsonData.has("quotedlocaltime")) {
			this.quotedlocaltime = jsonData.optString("quotedlocaltime");
		}

	}

	@Override
	public String toString() {
		return shortcutData;
	}

	public String getFullName() {
		return fullName;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

    public int getTotalRateInCents() {
                return totalrateincents;
    }

	public int getMaxtimeInSeconds() {
		return maxtimeInSeconds;
	}

	public int getIncrementalMinutes() {		return incrementalMinutes;	}

	public String getValueInSeconds() { return valueinseconds;	}

    public boolean isConvFeeBreakBasedOnThreshold() {
        return this.convFeeBreakBasedOnThreshold;
    }

	public String getQuotedlocaltime() { return quotedlocaltime; }

	public int getMintimeInSeconds() {return mintimeInSeconds;}

	public int getDefaultTimeInMinutes() {           return this.defaultTimeInMinutes;      }
	}
