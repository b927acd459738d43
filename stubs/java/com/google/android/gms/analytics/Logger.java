// Stand-in for the Google Play services analytics SDK: no such service here. Its logger's level.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);

    class LogLevel {
        /**
         * Only VERBOSE here; the real LogLevel also has INFO, WARNING and ERROR.
         */
        public static final int VERBOSE = 0;
    }
}
