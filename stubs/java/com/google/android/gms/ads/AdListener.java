// Stand-in for the Google Play services ad SDK: no such service here. Hears how an ad load ends;
// here every load ends in onAdFailedToLoad (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
