// Stand-in for the Adjust attribution SDK: no such service here. Keeps each tracked event in memory
// (getTrackedEvents()) and sends nothing.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final List<AdjustEvent> TRACKED = new ArrayList<>();

    public static void trackEvent(AdjustEvent event) {
        synchronized (TRACKED) {
            TRACKED.add(event);
        }
    }

    public static List<AdjustEvent> getTrackedEvents() {
        synchronized (TRACKED) {
            return new ArrayList<>(TRACKED);
        }
    }
}
