/*
 * Builds one history entry from server JSON and checks it against live session state. Required
 * fields are read with getString, so any missing one throws JSONException. The constructor marks
 * the entry active when its id matches a current parked or transit session held by Session. It
 * swaps in the parent zone when one is given and turns the detail and sub-item arrays into
 * PConfirmationItem and PSubItem lists.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PParkerHistory {

	private static final String RECORD_TYPE_PARKING = "parking";
	private static final String RECORD_TYPE_TRANSIT = "transit";

	private String id, zoneNumber, zoneType, zoneName, spaceNumber, exitTimeUTC;
	private String formattedEntryTime, formattedTotalFeeInCents;
	/**
	 * Defaults to parking when the JSON has no record_type; only the exact value "transit" makes
	 * isTransit true.
	 */
	private String recordType;

	private boolean isActive;

	/**
	 * Public mutable flag; nothing in this class reads it or changes it after its initial false.
	 */
	public boolean isExpanded = false;

	// Operator Settings
	private POperatorSettings operatorSettings;

	// List of confirmation items to display
	private final List<PConfirmationItem> confirmationItems = new ArrayList<>();

	// List of sub items to display
	private final List<PSubItem> subItems = new ArrayList<>();

	/**
	 * isTransit only chooses which session list is searched, separately from the record_type
	 * field.
	 */
	public PParkerHistory(final JSONObject object, final boolean isTransit) throws JSONException {
		isActive = false;
		id = object.getString("parkerentryid");
		zoneName = object.getString("zonename");
		zoneNumber = object.getString("zonenumber");
		zoneType = object.getString("zonetype");
		spaceNumber = object.getString("spacenumber");
		// has is also true for a JSON null value, in which case getString returns the text "null"
		// rather than null.
		exitTimeUTC = object.has("exittime_utc") ? object.getString("exittime_utc") : null;
		setFormattedEntryTime(object.getString("formatted_entrytime"));
		setFormattedTotalFeeInCents(object.getString("formatted_totalfeeincents"));
		setRecordType(object.has("record_type") ? object.getString("record_type") : RECORD_TYPE_PARKING);

		// Falls back to default settings, so getOperatorSettings never returns null.
		if (object.optJSONObject("operator_settings") != null) {
			operatorSettings = new POperatorSettings(object.optJSONObject("operator_settings"));
			PLog.i("isSessionFixEnabled => " + operatorSettings.isSessionFixEnabled());
		} else {
			operatorSettings = new POperatorSettings();
		}

		// Inspect if entry's active
		if (!isTransit) {
			if (Session.getParkedSessions() != null) {
				for (PSession session : Session.getParkedSessions()) {
					// Parking ids are compared as integers, so parkerentryid must be numeric or
					// Integer.parseInt throws NumberFormatException out of the constructor.
					if (session.getEntryId().intValue() == Integer.parseInt(id)) {
						isActive = true;
						break;
					}
				}
			}
		} else {
			if (Session.getTransitSessions() != null) {
				for (PTransitSession session : Session.getTransitSessions()) {
					// Transit matching compares the two strings exactly, e.g. "42" matches "42"
					// but not "042".
					if (session.getTicketsPurchaseId().equals(id)) {
						isActive = true;
						break;
					}
				}
			}
		}

		// Set parent zone names if one exists
		if (object.has("parentzonename") && object.getString("parentzonename") != null && !object.getString("parentzonename").equals("null")) {
			zoneName = object.getString("parentzonename");
			zoneNumber = object.getString("parentzonenumber");
		}

		final JSONArray historyDetailItems = object.optJSONArray("historydetailitems");
		if (historyDetailItems != null && historyDetailItems.length() > 0) {
			for (int detailIndex = 0; detailIndex < historyDetailItems.length(); detailIndex++) {
				// optJSONObject yields null for entries that are not objects, and those are
				// skipped, so the list holds only parsed items; the same applies to sub-items
				// below.
				JSONObject jsonObject = historyDetailItems.optJSONObject(detailIndex);

				if (jsonObject != null) {
					// Init detail with data structure
					PConfirmationItem confirmationItem = new PConfirmationItem(jsonObject);
					confirmationItems.add(confirmationItem);
				}
			}
		}
		final JSONArray subItemsArray = object.optJSONArray("historysubitems");
		if (subItemsArray != null && subItemsArray.length() > 0) {
			for (int subItemIndex = 0; subItemIndex < subItemsArray.length(); subItemIndex++) {
				JSONObject jsonObject = subItemsArray.optJSONObject(subItemIndex);

				if (jsonObject != null) {
					// Init sub item with data structure
					PSubItem subItem = new PSubItem(jsonObject);
					subItems.add(subItem);
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getZoneNumber() {
		return zoneNumber;
	}

	public String getZoneType() {
		return zoneType;
	}

	public String getZoneName() {
		return zoneName;
	}

	public String getSpaceNumber() {
		return spaceNumber;
	}

	/**
	 * Reflects session state at construction only; later session changes do not update it.
	 */
	public Boolean getIsActive() {
		return isActive;
	}

	public POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}

	/**
	 * Returns the internal list itself, so a caller that adds or removes items changes this entry.
	 */
	public List<PConfirmationItem> getConfirmationItems() {
		return confirmationItems;
	}

	public List<PSubItem> getSubItems() {
		return subItems;
	}

	public String getExitTimeUTC() {
		return exitTimeUTC;
	}

	public String getFormattedEntryTime() {
		return formattedEntryTime;
	}

	private void setFormattedEntryTime(final String formattedEntryTime) {
		this.formattedEntryTime = formattedEntryTime;
	}

	public String getFormattedTotalFeeInCents() {
		return formattedTotalFeeInCents;
	}

	private void setFormattedTotalFeeInCents(final String formattedTotalFeeInCents) {
		this.formattedTotalFeeInCents = formattedTotalFeeInCents;
	}

	private void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public boolean isTransit() {
		return RECORD_TYPE_TRANSIT.equals(recordType);
	}

}
