package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * A zone lockout or notification (currentlockouts[] / currentnotifications[] item). "" means the
 * caller shows its default text.
 */
public class PLockout {

    private final String title;
    private final String description;

    public PLockout(JSONObject lockout) {
        title = lockout.isNull("lockout_title") ? "" : lockout.optString("lockout_title");
        description = lockout.isNull("lockout_message") ? "" : lockout.optString("lockout_message");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
