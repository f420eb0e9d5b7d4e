// Stand-in for the Facebook Android SDK's CallbackManagerImpl: per-manager callbacks by request code, falling back to
// the static ones (the login manager's), as the real one does.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private static final Map<Integer, Callback> staticCallbacks = new HashMap<>();
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /**
     * This stub stores a null callback without a check, while the real SDK's static and
     * per-manager registrations reject a null callback.
     */
    public static synchronized void registerStaticCallback(int requestCode, Callback callback) {
        if (!staticCallbacks.containsKey(requestCode))
            staticCallbacks.put(requestCode, callback);
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback != null)
            return callback.onActivityResult(resultCode, data);
        synchronized (CallbackManagerImpl.class) {
            callback = staticCallbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
