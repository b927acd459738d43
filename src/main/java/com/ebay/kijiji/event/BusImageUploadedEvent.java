package com.ebay.kijiji.event;

import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.google.gson.JsonObject;

/**
 * Posted when a profile or cover picture upload has succeeded.
 */
public class BusImageUploadedEvent {
    /**
     * Tells subscribers whether the cover or the profile picture was uploaded.
     */
    public final EBayProfileManager.ProfilePicType imageType;
    public final String imagePath;
    /**
     * The server's reply to the upload, parsed as JSON.
     */
    public final JsonObject response;

    public BusImageUploadedEvent(EBayProfileManager.ProfilePicType imageType, String imagePath, JsonObject response) {
        this.imageType = imageType;
        this.imagePath = imagePath;
        this.response = response;
    }
}
