// Stand-in for the Google Play services ad SDK (publisher ads): no such service here. Loads no ad;
// its listener hears that the load failed (no fill).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView {

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(PublisherAdRequest request) {
        failLoad();
    }
}
