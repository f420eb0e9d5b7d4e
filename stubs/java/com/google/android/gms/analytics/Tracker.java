// Stand-in for Google Analytics v4's Tracker: records each hit in memory.
// Test hook: getSentHits() returns the hits sent so far (each the built map plus the tracker's own fields).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        synchronized (sentHits) {
            sentHits.add(Collections.unmodifiableMap(hit));
        }
    }

    /** Test hook. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
