// Stand-in for the Google Play services analytics SDK: no such service here. Each hit sent is kept
// in memory, with the tracker's fields (&tid, &av, &cd screen name, &ate), for getSentHits() to
// read back; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /**
     * Shared by all trackers and never cleared within the process.
     */
    private static final List<Map<String, String>> SENT_HITS = new ArrayList<>();

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("&ate", enabled ? "1" : "0");
    }

    public void setAppVersion(String version) {
        fields.put("&av", version);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        synchronized (SENT_HITS) {
            SENT_HITS.add(sent);
        }
    }

    public static List<Map<String, String>> getSentHits() {
        synchronized (SENT_HITS) {
            return new ArrayList<>(SENT_HITS);
        }
    }
}
