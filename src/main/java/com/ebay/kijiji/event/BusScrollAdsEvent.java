package com.ebay.kijiji.event;

/**
 * Asks the ad list that opened the detail pager (the one whose mark matches) to scroll to the ad
 * at position.
 */
public class BusScrollAdsEvent {
    /**
     * Index of the ad in the list that should scroll to it.
     */
    public final int position;
    /**
     * A list ignores the event unless this mark equals its own.
     */
    public final int updateScrollViewMark;
    public final int type;

    public BusScrollAdsEvent(int position, int updateScrollViewMark, int type) {
        this.position = position;
        this.updateScrollViewMark = updateScrollViewMark;
        this.type = type;
    }
}
