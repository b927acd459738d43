package com.ebay.kijiji.event;

/**
 * Posted on every change of the search box text.
 */
public class BusSearchKeywordChangedEvent {
    /**
     * Sent on each edit, so the text may be partial or empty.
     */
    public final String keyword;

    public BusSearchKeywordChangedEvent(String keyword) {
        this.keyword = keyword;
    }
}
