/*
 * Reads a zone's permit settings from JSON and keeps the defaults of disabled and an empty
 * subdomain for any absent key.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PermitOptions {
    private boolean enabledInApp = false;
    private String subdomain = "";

    public PermitOptions(JSONObject data) {
        // A failure is only logged, so fields read before it keep their values and later ones keep
        // their defaults.
        try {
            if (data.has("enable_in_app")) {
                this.enabledInApp = data.getString("enable_in_app").equals("1");
            }
            if (data.has("subdomain")) {
                this.subdomain = data.getString("subdomain");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabledInApp() {
        return enabledInApp;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
