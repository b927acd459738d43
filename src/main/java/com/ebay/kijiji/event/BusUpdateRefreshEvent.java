package com.ebay.kijiji.event;

/**
 * Asks the pages of a multi-page result to refresh.
 */
public class BusUpdateRefreshEvent {
    /**
     * Pages should refresh only when this is true.
     */
    public final boolean refresh;

    public BusUpdateRefreshEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
