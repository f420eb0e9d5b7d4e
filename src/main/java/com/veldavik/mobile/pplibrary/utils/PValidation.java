/*
 * Wraps a validation object and keeps only validatedamountincents, as text, or null when that key
 * is absent.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PValidation {

	private String validatedAmountInCents;

	public PValidation(JSONObject validationJson) throws JSONException {

		this.validatedAmountInCents = validationJson.has("validatedamountincents") ? validationJson.getString("validatedamountincents") : null;
	}

	public String getValidatedAmountInCents() {
		return validatedAmountInCents;
	}

}
