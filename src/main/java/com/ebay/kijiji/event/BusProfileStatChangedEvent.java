package com.ebay.kijiji.event;

/**
 * Posted when the counts shown on the profile tabs have changed.
 */
public class BusProfileStatChangedEvent {
}
