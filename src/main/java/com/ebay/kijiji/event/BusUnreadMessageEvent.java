package com.ebay.kijiji.event;

/**
 * Posted with the number of conversations that hold unread messages.
 */
public class BusUnreadMessageEvent {
    /**
     * Counts conversations, not messages; zero means nothing is unread.
     */
    public final int unread;

    public BusUnreadMessageEvent(int unread) {
        this.unread = unread;
    }
}
