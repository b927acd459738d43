// Stand-in for the Google Play services ad SDK (search ads): no such service here. Loads no ad;
// its listener hears that the load failed (no fill).
package com.google.android.gms.ads.search;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class SearchAdView extends BaseAdView {

    public SearchAdView(Context context) {
        super(context);
    }

    public SearchAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is ever requested, so the size and the ad unit are not kept. */
    public void setAdSize(AdSize adSize) {
    }

    /**
     * Ignored here and callable any number of times; the real view takes its ad unit only once.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(DynamicHeightSearchAdRequest request) {
        failLoad();
    }
}
