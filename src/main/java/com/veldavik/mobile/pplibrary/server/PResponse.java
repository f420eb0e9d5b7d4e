/*
 * Holds a request's SUCCESS or FAILURE status and its JSON response body.
 */
package com.veldavik.mobile.pplibrary.server;

import org.json.JSONObject;

public class PResponse {
    public enum RequestStatus {
        SUCCESS,
        FAILURE,
    }

    public RequestStatus status;
    public JSONObject response;

}
