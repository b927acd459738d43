// Stand-in for Google Play services on the device: no such service here. Availability results.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS here; the real class also defines the error codes.
     */
    public static final int SUCCESS = 0;
}
