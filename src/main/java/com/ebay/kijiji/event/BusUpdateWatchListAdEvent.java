package com.ebay.kijiji.event;

import com.ebay.kijiji.model.ad.EBayAd;

/**
 * Posted when the watch list changes: mFavouriteAd is the ad added, mRemoveAdID the id of the ad
 * removed; the other one is null.
 */
public class BusUpdateWatchListAdEvent {
    /**
     * Exactly one of the two fields is non-null; mFavouriteAd set means an ad was added.
     */
    public final EBayAd mFavouriteAd;
    public final String mRemoveAdID;

    public BusUpdateWatchListAdEvent(EBayAd favouriteAd, String removeAdID) {
        this.mFavouriteAd = favouriteAd;
        this.mRemoveAdID = removeAdID;
    }
}
