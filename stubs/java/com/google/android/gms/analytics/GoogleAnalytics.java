// Stand-in for the Google Play services analytics SDK: no such service here. Hands out trackers
// whose hits are kept on the device (Tracker.getSentHits()) and never dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            // Nothing is dispatched, so there is nothing to log at any level.
        }
    };

    /**
     * Ignores the context; one instance per process.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Hits are never dispatched, so the period has no effect. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
