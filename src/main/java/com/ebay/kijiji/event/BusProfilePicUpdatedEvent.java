package com.ebay.kijiji.event;

/**
 * Carries the new cover and profile picture (URL or local file path; empty when unchanged).
 */
public class BusProfilePicUpdatedEvent {
    /**
     * Each picture field is empty when that picture did not change.
     */
    public final String coverPic;
    public final String profilePic;

    public BusProfilePicUpdatedEvent(String coverPic, String profilePic) {
        this.coverPic = coverPic;
        this.profilePic = profilePic;
    }
}
