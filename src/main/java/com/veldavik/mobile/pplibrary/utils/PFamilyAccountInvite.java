/*
 * Read-only snapshot of an invite's id, name and contact_info, taken from JSON at construction;
 * optString turns any missing key into an empty string rather than null.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PFamilyAccountInvite {

	private final String id;
	private final String name;
	private final String contact_info;

	public PFamilyAccountInvite(final JSONObject object) {
		id = object.optString("id");
		name = object.optString("name");
		contact_info = object.optString("contact_info");
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public String getContactInfo() {
		return contact_info;
	}

}
