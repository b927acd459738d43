// Stand-in for the Google Play services ad SDK: no such service here. The ad sizes the app asks for.
package com.google.android.gms.ads;

/**
 * Only SEARCH is defined, and it has no width or height, unlike the SDK's sizes.
 */
public final class AdSize {
    public static final AdSize SEARCH = new AdSize();

    private AdSize() {
    }
}
