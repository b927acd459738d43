package com.ebay.kijiji.event;

import com.ebay.kijiji.model.search.EBaySearchQuery;

/**
 * Posted when a filter page has changed the search query.
 */
public class BusUpdateQueryFilterEvent {
    /**
     * The query as the filter page left it.
     */
    public final EBaySearchQuery query;

    public BusUpdateQueryFilterEvent(EBaySearchQuery query) {
        this.query = query;
    }
}
