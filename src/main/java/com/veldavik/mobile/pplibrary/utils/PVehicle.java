/*
 * Turns a vehicle JSON object into plate, id, name and state-abbreviation strings that default to
 * "" rather than null, plus a fast-pass flag. getFullName joins the strings into a display label,
 * and getJsonData returns the source text.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PVehicle {

	private boolean isEnrolledInFastPass;

	public boolean isEnrolledInFastPass() {
		return isEnrolledInFastPass;
	}

	private String id = "";
	private String lpn = "";
	private String stateAbbreviation = "";
	private String name = "";

	private final String jsonData;

	public PVehicle(JSONObject jsonData) throws JSONException {
		this.jsonData = jsonData.toString();

		// isNull is true both for a missing key and for JSON null, so either case gives "".
		this.id = jsonData.isNull("id") ? "" : jsonData.getString("id");
		this.lpn = jsonData.isNull("lpn") ? "" : jsonData.getString("lpn");
		this.name = jsonData.isNull("name") ? "" : jsonData.getString("name");

		// The state arrives as a nested object, and only its abbreviation is kept.
		if (!jsonData.isNull("state")) {
			JSONObject stateJson = jsonData.getJSONObject("state");
			if (!stateJson.isNull("abbreviation")) {
				this.stateAbbreviation = stateJson.getString("abbreviation");
			}
		}

		// Enrolled only when fastpass_enabled reads as the string "1". A missing key, JSON null or
		// any other value gives false.
		this.isEnrolledInFastPass = !jsonData.isNull("fastpass_enabled") && "1".equals(jsonData.getString("fastpass_enabled")) ? true : false;
	}

	/**
	 * For lpn ABC123, state CA and name Work this gives "ABC123 (CA) - Work". An empty part drops
	 * out together with its separator, so ABC123 alone gives "ABC123".
	 */
	public String getFullName() {
		return lpn.concat(!"".equals(stateAbbreviation) ? " (" + stateAbbreviation + ")" : "")
				.concat(!"".equals(name) ? " - " + name : "");
	}

	public String getId() {
		return id;
	}

	public String getJsonData() {
		return jsonData;
	}

	public String getLpn() {
		return lpn;
	}

	public String getName() {
		return name;
	}

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

}
