/*
 * Parses a named group of confirmation items. The name comes from the name key (null when absent),
 * and each object in the items array becomes a PConfirmationItem, in array order.
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSubItem {

	private String name;
	private List<PConfirmationItem> items;

	public PSubItem(JSONObject subItemJson) throws JSONException {

		this.name = subItemJson.has("name") ? subItemJson.getString("name") : null;

		this.items = new ArrayList<PConfirmationItem>();

		// getJSONArray throws JSONException if items is present but is not an array. Non-object
		// elements are skipped, and a missing or empty array leaves an empty list that is not
		// null.
		JSONArray serverItemItems = subItemJson.has("items") ? subItemJson.getJSONArray("items") : null;

		if (serverItemItems != null && serverItemItems.length() > 0) {
			for (int j = 0; j < serverItemItems.length(); j++) {
				JSONObject sub_item = serverItemItems.optJSONObject(j);
				if (sub_item != null) {
					this.items.add(new PConfirmationItem(sub_item));
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public List<PConfirmationItem> getItems() {
		return items;
	}

}
