// Stand-in for the Facebook Android SDK's GraphResponse: the answer of the stand-in graph (the local identity).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject graphObject;
    private final String error;

    GraphResponse(JSONObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : graphObject) + "}";
    }
}
