package com.ebay.kijiji.event;

/**
 * Asks listening screens to finish.
 */
public class BusEndActivityEvent {
    public final boolean end;

    public BusEndActivityEvent(boolean end) {
        this.end = end;
    }
}
