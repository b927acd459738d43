package com.ebay.kijiji.event;

import com.ebay.kijiji.model.ad.EBayAd;

/**
 * Posted when an ad is added to the recently browsed list.
 */
public class BusUpdateBrowseAdEvent {
    /**
     * Carries only the added ad, not the whole recently browsed list.
     */
    public final EBayAd mAd;

    public BusUpdateBrowseAdEvent(EBayAd ad) {
        this.mAd = ad;
    }
}
