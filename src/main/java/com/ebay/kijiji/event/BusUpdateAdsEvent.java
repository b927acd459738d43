package com.ebay.kijiji.event;

import com.ebay.kijiji.model.ad.EBayAd;

import java.util.ArrayList;

/**
 * Posted when a result list has loaded another page of ads; the mark tells which list.
 */
public class BusUpdateAdsEvent {
    public final ArrayList<EBayAd> ads;
    /**
     * Each list acts only on events whose mark equals its own.
     */
    public final int updateScrollViewMark;

    public BusUpdateAdsEvent(ArrayList<EBayAd> ads, int updateScrollViewMark) {
        this.ads = ads;
        this.updateScrollViewMark = updateScrollViewMark;
    }
}
