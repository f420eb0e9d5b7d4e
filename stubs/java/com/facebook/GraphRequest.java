// Stand-in for the Facebook Android SDK's GraphRequest: a "me" request answers from the signed-in local identity
// (only the requested "fields", as the real graph does); the callback runs on the main thread.
package com.facebook;

import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Reads the signed-in local identity instead of querying the Graph API, so a token that is not
     * current yields no JSON object.
     */
    public GraphResponse executeAndWait() {
        JSONObject identity = LoginManager.getSignedInIdentity(accessToken);
        if (identity == null)
            return new GraphResponse(null, "An active access token must be used to query information about the current user.");
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(","))
                if (identity.has(field.trim()))
                    me.put(field.trim(), identity.get(field.trim()));
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new GraphResponse(me, null);
    }

    /**
     * The request also runs on the main looper, not on a background task as in the SDK.
     */
    public GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.run();
        return task;
    }

    void deliver(GraphResponse response) {
        if (callback != null)
            callback.onCompleted(response.getJSONObject(), response);
    }
}
