// Stand-in for Google Play services on the device: no such service here. Acts as a device where the
// services are present: availability is always SUCCESS, so no error is ever there to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * False for every code, unlike the real class.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** No error is resolvable here, so there is no dialog to show. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
