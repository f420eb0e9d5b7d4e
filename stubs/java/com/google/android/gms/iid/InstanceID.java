// Stand-in for Google Play services' InstanceID: hands out a random token per sender and scope, kept for the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final Map<String, String> tokens = new HashMap<>();

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null)
            instance = new InstanceID();
        return instance;
    }

    /**
     * No server is contacted, so this fails only for a null or empty sender.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_PARAMETERS");
        String key = authorizedEntity + "|" + scope;
        if (!tokens.containsKey(key))
            tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
        return tokens.get(key);
    }
}
