package com.ebay.kijiji.event;

import com.ebay.kijiji.model.profile.EBayProfile;

/**
 * Posted when the signed-in user follows (mFollow true) or unfollows mProfile.
 */
public class BusUpdateFollowUserEvent {
    public final EBayProfile mProfile;
    /**
     * False means unfollowed. mProfile is the followed user, not the signed-in one.
     */
    public final boolean mFollow;

    public BusUpdateFollowUserEvent(EBayProfile profile, boolean follow) {
        this.mProfile = profile;
        this.mFollow = follow;
    }
}
