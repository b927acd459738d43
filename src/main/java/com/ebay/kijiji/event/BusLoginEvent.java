package com.ebay.kijiji.event;

/**
 * Posted when a user signs in (true) or is signed out (false).
 */
public class BusLoginEvent {
    /**
     * True after sign-in, false after sign-out; the event carries nothing more.
     */
    public final boolean result;

    public BusLoginEvent(boolean result) {
        this.result = result;
    }
}
